package com.ralmelin.arrowgo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part and no more. Launches MainActivity under Robolectric with the app's
 * own manifest, resources and Application, performs the steps given as -Dsteps="a;b;...":
 * `click:TEXT`, `tap:X,Y` (screen px), `back`, `wait:MS`; after the start and after each step it
 * saves target/play/NN.png and prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val out = File("target/play")

    @Test
    fun play() {
        out.deleteRecursively()
        out.mkdirs()
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "click" -> rule.onAllNodesWithText(arg)[0].performClick()
                "tap" -> {
                    val (x, y) = arg.split(',').map { it.trim().toFloat() }
                    rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(x, y)) }
                }
                "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> {
                    // Both clocks: Compose's frames and the main looper's (the view model's timers).
                    rule.mainClock.advanceTimeBy(arg.toLong())
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
                }
                else -> error("unknown step: $step")
            }
            show(i + 1, step)
        }
    }

    /** Lets background work (level generation, the DataStore) finish, then records the screen. */
    private fun show(n: Int, step: String) {
        repeat(8) {
            Thread.sleep(60)
            rule.waitForIdle()
        }
        val name = "%02d.png".format(n)
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        println("== $name after $step\n" + texts.joinToString(" | "))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
