// Device stand-in: plays the phone's screen (1000 dp tall, so that a shared battle's skills fit) and
// fingers for the app under Robolectric, its host. Not part of the app. It starts MainActivity, follows a
// plain-text script (one step a line) and prints the texts on screen after each step:
//   tap <text>              tap the node showing exactly this text
//   tap? <text>             the same, if such a node is shown; else go on
//   type <label> = <text>   type text into the field with this label
//   wait <seconds>          let the app run for that long
//   shot <file.png>         save a screenshot
// Lines starting with # are comments. Run: mvn -o test -Dtest=DeviceStandIn [-Dscript=FILE]
package com.calvelix.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class DeviceStandIn {
    // The game server, update and art hosts and Google sign-in stand in before the app starts.
    init { StandIns.start() }

    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }
        settle(2.0)
        show("start")
        if (script == null) { shot("target/screen.png"); return }
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (verb) {
                "tap" -> tap(rest)
                "tap?" -> if (screen.onAllNodes(hasText(rest)).fetchSemanticsNodes().isNotEmpty()) tap(rest)
                "type" -> screen.onAllNodes(hasSetTextAction() and hasText(rest.substringBefore('=').trim())).onFirst()
                    .also { runCatching { it.performScrollTo() } }.performTextReplacement(rest.substringAfter('=').trim())
                "wait" -> settle(rest.toDouble())
                "shot" -> shot(rest)
                else -> error("unknown step: $line")
            }
            settle(0.5)
            show(line)
        }
    }

    // A node in an open dialog is tapped before one behind it, as a finger would find it.
    private fun tap(text: String) {
        val onTop = screen.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))
        (if (onTop.fetchSemanticsNodes().isNotEmpty()) onTop else screen.onAllNodes(hasText(text))).onFirst()
            .also { runCatching { it.performScrollTo() } }.performClick()
    }

    // Lets the app's own threads and the main looper run for the given time; the compose clock (the app's
    // delays) goes along with it.
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            screen.mainClock.advanceTimeBy(50)
            screen.waitForIdle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        screen.waitForIdle()
    }

    private fun show(step: String) {
        println("=== $step")
        for (root in screen.onAllNodes(isRoot()).fetchSemanticsNodes()) print(root, "")
    }

    // Buttons print as [text], fields as «label: value», other texts as they are.
    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val line = when {
            edit != null -> "«$texts: $edit»"
            texts.isNotEmpty() && node.config.getOrNull(SemanticsActions.OnClick) != null ->
                "[" + texts + "]" + if (node.config.getOrNull(SemanticsProperties.Disabled) != null) " (off)" else ""
            else -> texts
        }
        val next = if (line.isEmpty()) indent else { println(indent + line); "$indent  " }
        node.children.forEach { print(it, next) }
    }

    // Draws every window of the app, the activity's first and dialogs above it, into one picture.
    private fun shot(name: String) {
        screen.waitForIdle()
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val base = views.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in views) view.draw(canvas)
        val file = File(name)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
