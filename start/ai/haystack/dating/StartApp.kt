/*
 * Runner hands the test class through withGraphicsMode while it is constructed, so the graphics
 * property is set before the Robolectric runner is built. start() launches the manifest's launcher
 * activity, then runs the main looper's pending work. It then prints the visible view tree and,
 * with native graphics, draws the decor view to a PNG.
 */
package ai.haystack.dating

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import matchservice.MatchServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, under Robolectric: the Application, then the launcher activity
 * that the manifest names, with the match-service replacement on 127.0.0.1. Prints what the screen
 * shows and, where Robolectric's native graphics loads (Linux x86-64), writes target/start-screen.png.
 */
@RunWith(StartApp.Runner::class)
class StartApp {

    class Runner(testClass: Class<*>) : RobolectricTestRunner(withGraphicsMode(testClass))

    companion object {
        /**
         * JVMs report Linux x86-64 as "amd64" or "x86_64"; any other system keeps Robolectric's
         * default graphics mode.
         */
        val nativeGraphics = System.getProperty("os.name") == "Linux" && System.getProperty("os.arch") in listOf("amd64", "x86_64")

        fun withGraphicsMode(testClass: Class<*>): Class<*> {
            // Set before the runner's own constructor runs, since the call is made while building
            // its argument.
            if (nativeGraphics) System.setProperty("robolectric.graphicsMode", "NATIVE")
            return testClass
        }
    }

    @Test
    fun start() {
        MatchServer.start()
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null-pointer error if the manifest names no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Runs the work posted during startup, so the printout shows the screen after it.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        printViews(root, "")
        if (nativeGraphics) {
            // createBitmap throws if the decor view was laid out with a zero width or height.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            // PNG is lossless, so the quality of 100 is ignored.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: " + png.absolutePath)
        }
    }

    private fun printViews(view: View, indent: String) {
        // A view that is not visible is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id (View.NO_ID is -1) print no name, and so does an id whose resource
        // name lookup throws.
        val id = if (view.id > 0) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println(indent + view.javaClass.simpleName + id + text)
        // Each level of children is indented two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
