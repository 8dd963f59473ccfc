// Device stand-in: plays the phone's screen (1000 dp tall, so that a shared battle's skills fit) and
// fingers for the app under Robolectric, its host, and the phone around it (Phone below: Robolectric's own
// shadows do that work). Not part of the app. It starts MainActivity, follows a plain-text script (one step a
// line) and prints the texts on screen after each step, and each activity the app opened since the step before
// as `opened: ACTION DATA TYPE`:
//   tap <text>              tap the node showing exactly this text; a text that is not clickable taps the
//                           control it labels, the clickable node just before it in its row
//   tap? <text>             the same, if such a node is shown; else go on
//   type <label> = <text>   type text into the field with this label
//   wait <seconds>          let the app run for that long
//   shot <file.png>         save a screenshot
//   publish <code> <name>   put a release of the game on the update host
//   allow installs          the user allows installs from the game in the settings screen
//   return                  the user leaves the app and comes back to it
// Lines starting with # are comments. Run: mvn -o test -Dtest=DeviceStandIn [-Dscript=FILE]
package com.calvelix.game

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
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
import androidx.lifecycle.Lifecycle
import java.io.File
import java.security.KeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class DeviceStandIn {
    // The game server, update and art hosts and Google sign-in stand in before the app starts, and the
    // installed game carries its signing certificate.
    init { StandIns.start(); Phone.install() }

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
                "publish" -> Phone.publish(rest.substringBefore(' ').toLong(), rest.substringAfter(' ').trim())
                "allow" -> Phone.allowInstalls()
                "return" -> screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                else -> error("unknown step: $line")
            }
            settle(0.5)
            show(line)
        }
    }

    // A node in an open dialog is tapped before one behind it, as a finger would find it. A text that is not
    // clickable labels the control just before it in its row (a radio button's text), and that is tapped.
    private fun tap(text: String) {
        val onTop = screen.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()))
        val found = (if (onTop.fetchSemanticsNodes().isNotEmpty()) onTop else screen.onAllNodes(hasText(text))).onFirst()
        val node = found.fetchSemanticsNode()
        val row = node.parent?.children.orEmpty().takeWhile { it.id != node.id }
        val control = row.lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?.takeIf { node.config.getOrNull(SemanticsActions.OnClick) == null && node.boundsInRoot.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        (if (control != null) screen.onNode(SemanticsMatcher("node ${control.id}") { it.id == control.id }) else found)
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
        Phone.opened().forEach { println("opened: $it") }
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

/**
 * The phone around the app, played by Robolectric's own shadows: the installed game's signing certificate (the
 * stand-in key's, which the build makes), a release's APK as the phone's package parser reads it, the user's
 * «install unknown apps» setting, and the activities the app opens (Robolectric records them; none runs).
 */
object Phone {
    private val context get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(context.packageManager)

    private val certificate by lazy {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream()
            .use { keys.load(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
        Signature(keys.getCertificate("stand-in").encoded)
    }

    private fun signed(info: PackageInfo) = info.apply { signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(certificate)) } }

    /** The installed game carries its signing certificate, as an installed APK does. */
    fun install() {
        signed(packages.getInternalMutablePackageInfo(context.packageName))
    }

    /** Puts a release on the update host, and lets the package parser read the file the app downloads for it as that release. */
    fun publish(versionCode: Long, versionName: String) {
        UpdateHostStandIn.publish(versionCode, versionName, ByteArray(256 * 1024) { (it * 31 + versionCode).toByte() }, sha256(certificate.toByteArray()))
        val apk = File(File(context.cacheDir, "bp_updates"), "update-$versionCode-${UpdateHostStandIn.release!!.sha256.take(12)}.apk")
        // The parsed info is set for the path before any file is there, and it comes back whatever
        // bytes the download writes. Android's getPackageArchiveInfo instead parses the file and
        // gives null for one that is not a valid APK.
        packages.setPackageArchiveInfo(apk.absolutePath, signed(PackageInfo().also {
            it.packageName = context.packageName
            it.longVersionCode = versionCode
            it.versionName = versionName
        }))
    }

    fun allowInstalls() = packages.setCanRequestPackageInstalls(true)

    /** The activities the app opened since the last call, as ACTION DATA TYPE, a chooser with the intent it wraps. */
    fun opened(): List<String> = generateSequence { shadowOf(context).nextStartedActivity }.map(::describe).toList()

    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString, intent.type).joinToString(" ") +
        (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " wrapping " + describe(it) } ?: "")
}
