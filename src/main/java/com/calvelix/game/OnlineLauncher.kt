/*
 * Builds the online launcher screen by keeping all of its UI state here and passing it to
 * OnlineLauncherContent inside a dark Material theme. Each state holder is created with remember,
 * so it survives recomposition. On first composition a background call to guest.save() stores its
 * result in backedUp, puts any exception's message into report, and then marks the context as
 * ready. Most state is passed down as current values, while client, backedUp and username are
 * passed as MutableState so the content can write to them.
 */
package com.calvelix.game

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun OnlineLauncher() {
    val appContext = LocalContext.current
    val updater = rememberAppUpdater()
    // GuestVault receives the application context rather than the possibly Activity-scoped one
    // from LocalContext, and remember keeps one GuestAccess across recompositions.
    val guest = remember { GuestAccess(GuestVault(appContext.applicationContext)) }
    val scope = rememberCoroutineScope()
    val client = remember { mutableStateOf<OnlineClient?>(null) }
    val busy = remember { mutableStateOf(false) }
    val backedUp = remember { mutableStateOf(false) }
    val reveal = remember { mutableStateOf(false) }
    val backup = remember { mutableStateOf(false) }
    val backupPw = remember { mutableStateOf("") }
    val contextReady = remember { mutableStateOf(false) }
    val openMenu = remember { mutableStateOf(false) }
    val menuTabOpen = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val joinCode = remember { mutableStateOf("") }
    val joinToken = remember { mutableStateOf("") }
    val create = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<String?>(null) }
    val handled = remember { mutableStateOf<String?>(null) }
    val serverInput = remember { mutableStateOf("") }
    val privacyPane = remember { mutableStateOf(false) }
    val signIn = remember { mutableStateOf("") }
    val restoreInput = remember { mutableStateOf("") }
    val restorePw = remember { mutableStateOf("") }
    // A Unit key runs this block once when the composable enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            backedUp.value = withContext(Dispatchers.IO) { guest.save() }
        } catch (e: Exception) {
            report.value = message(e)
        } finally {
            // Set in finally so readiness is signalled on success and on failure alike.
            contextReady.value = true
        }
    }
    // Recomputed on every recomposition. For example, " ab_12 " trims to five allowed characters
    // and passes, while "ab" is too short and "a-b" has a disallowed hyphen.
    val usernameValid = username.value.trim().matches(Regex("[A-Za-z0-9_]{3,24}"))
    val activeClient = client.value
    // Both reset whenever the active client changes.
    val loginTyped = remember(activeClient) { mutableStateOf(false) }
    val clientEpoch = remember(activeClient) { mutableStateOf(0) }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Background,
            background = Background,
            onBackground = Paper,
            surface = Panel,
            surfaceVariant = Color(0xFF2B2930),
            onSurface = Paper,
            onSurfaceVariant = Muted,
            outline = Color(0xFF655B58),
            error = Color(0xFFFFACA5),
            onError = Background
        ),
        typography = MaterialTheme.typography
    ) {
        // Arguments are positional, so their order must match OnlineLauncherContent's parameter
        // list exactly. Reading each .value here makes this composable recompose whenever that
        // state changes.
        OnlineLauncherContent(
            updater,
            activeClient,
            loginTyped.value,
            busy.value,
            reveal.value,
            create.value,
            report.value,
            handled.value,
            backup.value,
            clientEpoch.value,
            scope,
            guest,
            appContext,
            client,
            backupPw.value,
            privacyPane.value,
            backedUp,
            menuTabOpen.value,
            joinCode.value,
            joinToken.value,
            usernameValid,
            username,
            contextReady.value,
            serverInput.value,
            openMenu.value,
            restoreInput.value,
            restorePw.value,
            signIn.value,
        )
    }
}
