/*
 * Holds the launcher's top-level composable and the account actions it triggers: deleting the
 * Google-linked account, logging out and opening the privacy page. OnlineLauncherContent creates
 * the shared holders and shows the login card while client is null. With a client it shows the
 * roster or the game screens, with the account dialog on top while the menu flag is set.
 * deleteGoogle and logout clear the same sign-in holders and reset DisplayClock. deleteGoogle does
 * so only after the server call returns; logout does so at once, before its server call starts.
 */
package com.calvelix.game

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The whole body is a job block. Any exception, including a failed checkNotNull, skips the steps
 * that follow it, and job's result is what deleteGoogle returns.
 */
internal fun deleteGoogle(
    context: Context,
    showGoogleDeleteConfirmState: MutableState<Boolean>,
    clientState: MutableState<OnlineClient?>,
    accountMenuState: MutableState<Boolean>,
    googleLinkedState: MutableState<Boolean>,
    guestModeState: MutableState<Boolean>,
    googlePasswordState: MutableState<String>,
    passwordState: MutableState<String>,
    noticeState: MutableState<String?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    access: GuestAccess,
    guestSavedState: MutableState<Boolean>
) = job(scope, loadingState, errorState, noticeState, access, guestSavedState) {
    // The confirmation is closed first, so it stays closed even when the deletion fails.
    showGoogleDeleteConfirmState.value = false
    // Deletion requires an open session; without a client the job stops here, before any Google
    // proof is requested.
    val client = checkNotNull(clientState.value)
    // The proof is requested for the delete action, and its two parts are passed separately to the
    // server call.
    val token = googleProof(context, client, "delete")
    // Only the network call runs on the IO dispatcher. withContext then returns, so the state
    // writes below happen back on the job's own context.
    withContext(Dispatchers.IO) { deleteGoogleLink(client, token.first, token.second) }
    // Local sign-in state is cleared only after the server deletion returns; if deleteGoogle
    // throws, the steps below never run and the user stays signed in.
    clientState.value = null
    accountMenuState.value = false
    googleLinkedState.value = false
    guestModeState.value = false
    // The offset is reset so nothing from the closed account carries over to the next session.
    DisplayClock.setOffset(0)
    // Both password holders are emptied, so neither keeps a value from the deleted account.
    googlePasswordState.value = ""
    passwordState.value = ""
    noticeState.value = "Игровой аккаунт и все персонажи удалены."
    // Google sign-in is cleared last, after the notice has been set.
    clearGoogleSignIn(context)
}

internal fun logout(
    clientState: MutableState<OnlineClient?>,
    guestModeState: MutableState<Boolean>,
    googleLinkedState: MutableState<Boolean>,
    accountMenuState: MutableState<Boolean>,
    googlePasswordState: MutableState<String>,
    menuOpenState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    access: GuestAccess,
    guestSavedState: MutableState<Boolean>
) {
    // The client is captured before clientState is cleared so its server session can still be
    // closed below.
    val client = clientState.value
    // All local clearing happens synchronously in the click, before any background work is
    // started.
    clientState.value = null
    guestModeState.value = false
    googleLinkedState.value = false
    accountMenuState.value = false
    googlePasswordState.value = ""
    // The menu tab is closed here too, a holder that deleteGoogle never touches.
    menuOpenState.value = false
    // logout clears the notice, whereas deleteGoogle sets one.
    noticeState.value = null
    DisplayClock.setOffset(0)
    // The screen leaves the account at once; client.logout failures are swallowed by runCatching
    // and never reach the user.
    if (client != null) job(scope, loadingState, errorState, noticeState, access, guestSavedState) {
        // Сначала закрываем сессию на сервере, затем сбрасываем вход Google.
        // Всё это выполняется в фоне и не блокирует выход.
        withContext(Dispatchers.IO) { logoutResult(client) }
        clearGoogleSignIn(context)
    }
}

/**
 * The try expression is the whole body. Only ActivityNotFoundException is caught and turned into a
 * notice; any other exception reaches the caller.
 */
internal fun openPrivacy(
    context: Context,
    noticeState: MutableState<String?>
) = try {
    // Страница политики открывается во внешнем браузере.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy")))
} catch (_: ActivityNotFoundException) {
    noticeState.value = "На устройстве нет браузера для открытия политики."
}

/**
 * The update prompt is placed after the Surface, not inside it. It is allowed on the login screen,
 * where client is null, or while the account menu is open.
 */
@Composable
private fun OnlineLauncherFrame(
    updater: AppUpdater,
    client: OnlineClient?,
    accountMenu: Boolean,
    content: @Composable () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = Background) {
        content()
    }
    // Вне экрана входа предложение обновиться показывается только в меню аккаунта.
    UpdatePrompt(updater, client == null || accountMenu)
}

// Joins the launcher's parts: the login card while no client is signed in, then the roster with
// the account menu. Values that come in as snapshots seed the states the parts write.
@Composable
fun OnlineLauncherContent(
    updater: AppUpdater,
    client: OnlineClient?,
    loginTyped: Boolean,
    busy: Boolean,
    reveal: Boolean,
    create: Boolean,
    report: String?,
    handled: String?,
    backup: Boolean,
    clientEpoch: Int,
    scope: CoroutineScope,
    access: GuestAccess,
    context: Context,
    clientState: MutableState<OnlineClient?>,
    backupPassword: String,
    privacyPane: Boolean,
    backedUp: MutableState<Boolean>,
    menuTabOpen: Boolean,
    joinCode: String,
    joinToken: String,
    usernameValid: Boolean,
    username: MutableState<String>,
    contextReady: Boolean,
    serverInput: String,
    openMenu: Boolean,
    restoreInput: String,
    restorePassword: String,
    signIn: String,
) {
    // These holders are created once, so later changes to busy, menuTabOpen or openMenu do not
    // reach them. error and ready, by contrast, are recreated whenever report or contextReady
    // changes.
    val working = remember { mutableStateOf(busy) }
    val error = remember(report) { mutableStateOf(report) }
    val notice = remember { mutableStateOf<String?>(null) }
    val ready = remember(contextReady) { mutableStateOf(contextReady) }
    val registering = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    val guestActive = remember { mutableStateOf(false) }
    val googleLinked = remember { mutableStateOf(false) }
    val googlePassword = remember { mutableStateOf("") }
    val accountMenu = remember { mutableStateOf(openMenu) }
    val menuOpen = remember { mutableStateOf(menuTabOpen) }
    val attempts = remember { mutableStateOf(0) }
    val bindLogin = remember { mutableStateOf("") }
    val bindPassword = remember { mutableStateOf("") }
    val bindRepeat = remember { mutableStateOf("") }
    val linkPending = remember { mutableStateOf(false) }
    val heroesShown = remember { mutableStateOf(false) }
    val linkPrompt = remember { mutableStateOf(false) }
    val deleteConfirm = remember { mutableStateOf(false) }
    // entered is keyed on client, so each new client starts on the roster rather than inside the
    // game screens.
    val entered = remember(client) { mutableStateOf(false) }
    // A heroes request from the menu is consumed at once and the menu is closed. Because the write
    // happens during composition, it triggers another pass.
    if (heroesShown.value) {
        heroesShown.value = false
        onAccountDismiss(accountMenu)
    }
    OnlineLauncherFrame(updater, client, accountMenu.value) {
        // With no client the login card is shown; with a client, entered picks between the game
        // screens and the roster.
        if (client == null) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Card(colors = CardDefaults.cardColors(containerColor = Panel, contentColor = Paper)) {
                    LoginCard(usernameValid, scope, access, context, working, registering, password, repeat, error, username, ready, clientState, googleLinked, guestActive, notice, backedUp)
                }
                notice.value?.let { Text(it, color = Color(0xFFB7D3AC)) }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = { openPrivacyClick(context, notice) }) { Text("Политика конфиденциальности") }
                AccountDeletion(access, backedUp)
            }
        } else if (entered.value) {
            // Exiting the game screens only resets entered, which returns to the roster with the
            // same client.
            GameScreens(client, onExit = { entered.value = false }) { screen, state, go -> SocialScreens(client, screen, state, go) }
        } else {
            Column {
                // Each tap bumps attempts and opens the menu, and the button is disabled while
                // working is true.
                TextButton(onClick = { reopenAccountDialog(attempts, accountMenu) }, enabled = !working.value) { AccountButtonLabel(guestActive) }
                CharacterRosterScreen(client, onEnter = { entered.value = true }, onLogout = {
                    onLogoutClick(clientState, guestActive, googleLinked, accountMenu, googlePassword, menuOpen, notice, context, scope, working, error, access, backedUp)
                })
            }
        }
    }
    // The dialog needs both a client and the menu flag, so clearing either one, as logout does,
    // removes it.
    if (client != null && accountMenu.value) {
        AlertDialog(
            onDismissRequest = { onAccountDismiss(accountMenu) },
            title = { Text(if (guestActive.value) "Сохранить доступ" else "Аккаунт") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The menu scrolls within the room the buttons below leave it.
                    Box(Modifier.weight(1f, fill = false)) {
                        OnlineLauncherColumn(updater, scope, access, context, googleLinked, guestActive, googlePassword, working, clientState, notice, error, backedUp, linkPending, heroesShown, linkPrompt)
                    }
                    // The unlink button appears only while linked; the bind form and the register
                    // button appear only for a guest.
                    if (googleLinked.value) {
                        DeleteGoogleButton(context, deleteConfirm, clientState, accountMenu, googleLinked, guestActive, googlePassword, password, notice, scope, working, error, access, backedUp)
                    }
                    if (guestActive.value) LoginForm(bindLogin, bindPassword, bindRepeat, working, error)
                }
            },
            confirmButton = {
                if (guestActive.value) {
                    RegisterButton(scope, backedUp, notice, bindLogin, bindPassword, bindRepeat, working, error, access, guestActive, accountMenu, googleLinked, clientState)
                }
            },
            dismissButton = { DismissButton(working, accountMenu) }
        )
    }
}
