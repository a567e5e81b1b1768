/*
 * A short example that plays the game's part under Robolectric: it loads the plug-in as Godot does,
 * prints both signals, and makes the calls of the file named by -Dcalls, one JSON array of strings a
 * line, running one frame after each. Run: mvn -q test -Dtest=ExampleGame -Dcalls=FILE
 */
package ir.garvezo.joftino.billing

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    companion object {
        /** Creates each plug-in that the application's meta-data names, through its Godot constructor. */
        fun loadPlugins(godot: Godot): List<GodotPlugin> {
            val activity = godot.activity
            val meta = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
            return meta.keySet().filter { it.startsWith("org.godotengine.plugin.v2.") }.map {
                Class.forName(meta.getString(it)).getConstructor(Godot::class.java).newInstance(godot) as GodotPlugin
            }
        }

        /** Calls the plug-in's @UsedByGodot method of that name, as a GDScript call does. */
        fun call(plugin: GodotPlugin, name: String, vararg args: String): Any? = plugin.javaClass.methods.single {
            it.name == name && it.parameterCount == args.size && it.isAnnotationPresent(UsedByGodot::class.java)
        }.invoke(plugin, *args)

        fun frame(godot: Godot) {
            shadowOf(Looper.getMainLooper()).idle()
            godot.drawFrame()
        }
    }

    @Test
    fun play() {
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        val godot = Godot(game.get())
        val plugin = loadPlugins(godot).single()
        plugin.getPluginSignals().forEach { signal -> plugin.connectSignal(signal.name) { println("${signal.name} ${it.single()}") } }
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val words = JSONArray(line)
            call(plugin, words.getString(0), *Array(words.length() - 1) { words.getString(it + 1) })?.let(::println)
            frame(godot)
        }
        game.destroy()
        plugin.onMainDestroy()
    }
}
