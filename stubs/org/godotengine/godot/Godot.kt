/*
 * Stand-in for the Godot engine's Android host: not the engine, only what the plug-in uses. It holds
 * the game's Activity and a render queue that runs, in order, when the host draws a frame.
 */
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity) {
    private val renderQueue = ArrayDeque<Runnable>()

    fun runOnRenderThread(action: Runnable) = synchronized(renderQueue) { renderQueue.addLast(action) }

    /** Runs what was queued for the render thread, including what those actions queue. */
    fun drawFrame() {
        while (true) {
            val action = synchronized(renderQueue) { renderQueue.removeFirstOrNull() } ?: return
            action.run()
        }
    }
}
