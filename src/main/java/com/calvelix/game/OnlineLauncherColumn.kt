/*
 * Draws the body of the account menu and chooses which linking controls match the current state.
 * Three flags drive it. linked picks between the link and relink paths. guestActive hides the
 * password field and drops the length rule. busy disables every button and shows a spinner. Clicks
 * only set holders or call linkGoogle, and ResetButton and hideLinkPromptIfIdle are small helpers
 * over the same holders.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Scrollable content of the launcher screen: update and report buttons, Google linking controls,
// progress indicator and status/error messages.
@Composable
internal fun OnlineLauncherColumn(
    updater: AppUpdater,
    scope: CoroutineScope,
    access: GuestAccess,
    context: Context,
    linked: MutableState<Boolean>,
    guestActive: MutableState<Boolean>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    client: MutableState<OnlineClient?>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    backedUp: MutableState<Boolean>,
    linkPending: MutableState<Boolean>,
    heroesShown: MutableState<Boolean>,
    linkPrompt: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The update and report buttons always come first, whatever the link state.
        UpdateButton(updater)
        ReportProblemButton()
        Text(
            if (isGoogleLinked(linked)) {
                "Google подключён. Вход через него вернёт тебя к этому герою."
            } else {
                "Привяжи Google к текущему герою, чтобы входить с другого устройства."
            },
        )
        // The password field appears only while Google is unlinked and no guest is active: a guest
        // links with its stored secret.
        if (!isGoogleLinked(linked) && !isGuestActive(guestActive)) {
            SecretField(
                value = currentPassword(password),
                onValueChange = { setPassword(password, it) },
                label = "Пароль игрового аккаунта",
                enabled = !isBusy(busy),
            )
        }
        // For a guest the length check is skipped; otherwise the password must be 10 to
        // 128 characters, so 9 keeps the button disabled and 10 enables it. Busy always disables
        // it.
        val canLinkGoogle = !isBusy(busy) && (isGuestActive(guestActive) || currentPassword(password).length in 10..128)
        // Once Google is linked this button is hidden, and the relink button further down takes
        // its place.
        if (!isGoogleLinked(linked)) {
            OutlinedButton(
                onClick = { linkGoogle(context, client, guestActive, access, password, linked, statusMessage, scope, busy, errorMessage, backedUp) },
                enabled = canLinkGoogle,
            ) { Text("Подключить Google") }
        }
        if (isGuestActive(guestActive)) {
            // Showing the heroes clears the pending link and any error; the launcher then closes the
            // menu.
            TextButton(onClick = {
                setLinkPending(linkPending, false)
                setHeroesShown(heroesShown, true)
                setErrorMessage(errorMessage, null)
            }, enabled = !isBusy(busy)) { Text("Показать героев") }
        }
        // This only raises linkPrompt; no linking starts from this click.
        if (isGoogleLinked(linked)) {
            TextButton(onClick = { setLinkPrompt(linkPrompt, true) }, enabled = !isBusy(busy)) { Text("Привязать другой Google") }
        }
        // The spinner sits below the buttons and shows whenever busy is true.
        if (isBusy(busy)) CircularProgressIndicator(Modifier.size(24.dp))
        // Each message line is drawn only when its getter returns a non-null value.
        currentStatus(statusMessage)?.let { Text(it, color = Color(0xFFB7D3AC)) }
        currentError(errorMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The click also clears linkPending, so any waiting link is dropped together with the typed
 * password.
 */
@Composable
private fun ResetButton(busy: MutableState<Boolean>, linkPending: MutableState<Boolean>, password: MutableState<String>, errorMessage: MutableState<String?>, statusMessage: MutableState<String?>) {
    // Clears the password to an empty string and both messages, which disables linking until a new
    // 10-character password is typed.
    TextButton(onClick = {
        setLinkPending(linkPending, false)
        setPassword(password, "")
        setErrorMessage(errorMessage, null)
        setStatusMessage(statusMessage, null)
    }, enabled = !isBusy(busy)) { Text("Ввести другой пароль") }
}

/**
 * The prompt stays open while an operation is running and closes only once idle.
 */
private fun hideLinkPromptIfIdle(busy: MutableState<Boolean>, linkPrompt: MutableState<Boolean>) {
    // With busy true a call does nothing and the prompt stays; the first call made while idle
    // closes it.
    if (!isBusy(busy)) setLinkPrompt(linkPrompt, false)
}
