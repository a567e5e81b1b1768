/*
 * Stand-in for the Godot engine's Android host: the plug-in base class, signal declarations and the
 * annotation that marks what a game's script may call. Signals go to what the host connected.
 */
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)

abstract class GodotPlugin(private val godot: Godot) {
    private val receivers = mutableMapOf<String, MutableList<(Array<out Any?>) -> Unit>>()

    protected val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainDestroy() {}

    fun runOnUiThread(action: Runnable) = activity?.runOnUiThread(action) ?: Unit

    fun runOnRenderThread(action: Runnable) = godot.runOnRenderThread(action)

    /** What a game's script does with connect(): the receiver gets each emission's arguments. */
    fun connectSignal(name: String, receiver: (Array<out Any?>) -> Unit) {
        receivers.getOrPut(name) { mutableListOf() }.add(receiver)
    }

    /** Hands a signal on only when getPluginSignals declares one of that name and argument types. */
    protected fun emitSignal(name: String, vararg args: Any?) {
        val declared = getPluginSignals().firstOrNull { it.name == name } ?: return
        if (declared.paramTypes.size != args.size ||
            declared.paramTypes.zip(args).any { (type, arg) -> !type.isInstance(arg) }) return
        receivers[name]?.forEach { it(args) }
    }
}
