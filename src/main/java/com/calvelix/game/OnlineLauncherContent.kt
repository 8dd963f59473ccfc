package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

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
    Surface(modifier = Modifier.fillMaxSize(), color = Background) {}
    UpdatePrompt(updater, client == null || openMenu)
}
