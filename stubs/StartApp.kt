/*
 * The README's start command, the host's part only: starts MainActivity under Robolectric (the
 * phone's stand-in) with the ELM327 stand-in paired and BLUETOOTH_CONNECT granted, does the
 * user's steps, and after each one prints the texts and content descriptions on screen and any
 * new toast, and saves a picture of the screen as target/screen-N.png.
 *
 *   mvn test -Dtest=StartApp -Dsteps='tap:Connect to OBD2;tap:OBDII;wait:3'
 *
 * Steps, split by ';': tap:TEXT (what shows that text or content description), wait:SECONDS,
 * restart (the app closes and starts again, with the same stored data), drop (the adapter goes
 * out of range).
 * Settings: -Dtemperature=83 and -Dvoltage=12.6 (the adapter's readings), -Drefuse=true (the
 * adapter refuses connections), -Dpermission=denied, -Dlandscape=true.
 */
package com.example.temprature.stubs

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.example.temprature.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * Lets [millis] pass both on Robolectric's main-looper clock and in real time (the app polls the
 * adapter on real threads), or less once [done] holds; returns [done]'s last answer.
 */
fun advance(millis: Long, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    return done()
}

/** Launches the app as the launcher does, from the manifest's launcher intent. */
fun launchApp(): ActivityScenario<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private var toastsShown = 0

    @Test
    fun start() {
        if (System.getProperty("landscape") == "true") RuntimeEnvironment.setQualifiers("+land")
        val adapter = Elm327StandIn()
        System.getProperty("temperature")?.let { adapter.coolantTemperature = it.toInt() }
        System.getProperty("voltage")?.let { adapter.batteryVoltage = it.toDouble() }
        val granted = System.getProperty("permission") != "denied"
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val listen = { if (granted) adapter.listen(refuse = System.getProperty("refuse") == "true") }
        listen()
        var scenario = launchApp()
        show(0, "start")
        System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, step ->
            val argument = step.substringAfter(':')
            when {
                step.startsWith("tap:") ->
                    compose.onAllNodes(hasText(argument) or hasContentDescription(argument)).onFirst().performClick()
                step.startsWith("wait:") -> advance((argument.toDouble() * 1000).toLong())
                step == "restart" -> {
                    scenario.close()
                    listen()
                    scenario = launchApp()
                }
                step == "drop" -> adapter.drop()
                else -> error("Unknown step: $step")
            }
            // The system destroys an activity that finished; Robolectric leaves that to the host.
            var finishing = false
            if (scenario.state != Lifecycle.State.DESTROYED) scenario.onActivity { finishing = it.isFinishing }
            if (finishing) scenario.close()
            show(i + 1, step)
        }
        scenario.close()
    }

    private fun show(number: Int, step: String) {
        println("== $number: $step")
        val roots = try {
            compose.waitForIdle()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        } catch (e: IllegalStateException) {
            emptyList()
        }
        if (roots.isEmpty()) println("(the app is closed)")
        roots.forEach(::printNode)
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsShown).forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract<Any>(it), "text")) }
        toastsShown = toasts.size
        savePicture(File("target/screen-$number.png"))
    }

    private fun printNode(node: SemanticsNode) {
        val shown = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" })
        if (shown.isNotEmpty()) {
            println(shown.joinToString(" ") + if (SemanticsProperties.Disabled in node.config) " (disabled)" else "")
        }
        node.children.forEach(::printNode)
    }

    /** Draws every window of the app, the activity's and each dialog's, in order. */
    private fun savePicture(file: File) {
        val global = WindowManagerGlobal.getInstance()
        val views = global.viewRootNames.map { global.getRootView(it) }.filter { it.width > 0 }
        if (views.isEmpty()) return
        val bitmap = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) {
            canvas.save()
            // A dialog's window is centred on the screen.
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $file")
    }
}
