package com.calvelix.game

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun deleteGoogle(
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
    workingState: MutableState<Boolean>
) = job(scope, loadingState, errorState, noticeState, access, workingState) {
    // The confirmation is closed first, so it stays closed even when the deletion fails.
    showGoogleDeleteConfirmState.value = false
    // Deletion requires an open session; without a client the job stops here, before any Google
    // proof is requested.
    val client = clientState.value ?: error("Required value was null.")
    val token = googleProof(context, client, "delete")
    withContext(Dispatchers.IO) { client.deleteGoogle(token.first, token.second) }
    // Local sign-in state is cleared only after the server deletion returns; if deleteGoogle
    // throws, the steps below never run and the user stays signed in.
    clientState.value = null
    accountMenuState.value = false
    googleLinkedState.value = false
    guestModeState.value = false
    // The offset is reset so nothing from the closed account carries over to the next session.
    DisplayClock.setOffset(0)
    googlePasswordState.value = ""
    passwordState.value = ""
    noticeState.value = "Игровой аккаунт и все персонажи удалены."
    clearGoogleSignIn(context)
}

private fun logout(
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
    workingState: MutableState<Boolean>
) {
    // The client is captured before clientState is cleared so its server session can still be
    // closed below.
    val client = clientState.value
    clientState.value = null
    guestModeState.value = false
    googleLinkedState.value = false
    accountMenuState.value = false
    googlePasswordState.value = ""
    menuOpenState.value = false
    noticeState.value = null
    DisplayClock.setOffset(0)
    // The screen leaves the account at once; client.logout failures are swallowed by runCatching
    // and never reach the user.
    if (client != null) job(scope, loadingState, noticeState, errorState, access, workingState) {
        // Сначала закрываем сессию на сервере, затем сбрасываем вход Google.
        // Всё это выполняется в фоне и не блокирует выход.
        withContext(Dispatchers.IO) { runCatching { client.logout() } }
        clearGoogleSignIn(context)
    }
}

private fun openPrivacyPage(
    context: Context,
    noticeState: MutableState<String?>
) = try {
    // Страница политики открывается во внешнем браузере.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/privacy")))
} catch (_: ActivityNotFoundException) {
    noticeState.value = "На устройстве нет браузера для открытия политики."
}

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
