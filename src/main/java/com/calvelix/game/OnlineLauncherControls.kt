/*
 * Provides the tab labels and click handlers for the login card. Most handlers forward their
 * holders unchanged to connect, googleLogin, guest or openPrivacy. Each wrapper's argument order
 * differs from its target's, and the forwarding call has to map them correctly. Tab switches and
 * input handlers write holders directly. showLogin and showRegister reset the same three holders,
 * so input never carries across tabs.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope

// OnlineLauncher controls
@Composable internal fun LoginLabel(isRegistering: Boolean) = Text("Вход", color = if (!isRegistering) gold else muted, fontWeight = if (!isRegistering) FontWeight.Bold else FontWeight.Normal)
/**
 * Exactly one of the two tab labels is gold and bold, chosen by the same flag.
 */
@Composable internal fun RegisterLabel(isRegistering: Boolean) = Text("Регистрация", color = if (isRegistering) gold else muted, fontWeight = if (isRegistering) FontWeight.Bold else FontWeight.Normal)
/**
 * The submit label follows the same register flag as the two tab labels.
 */
@Composable internal fun SubmitLabel(isRegistering: Boolean) = Text(if (isRegistering) "Создать аккаунт" else "Войти в игру")
/**
 * The guest label switches wording on its own flag, which is independent of the register flag.
 */
@Composable internal fun GuestLabel(isGuest: Boolean) = Text(if (isGuest) "Продолжить гостем" else "Начать без регистрации")

internal fun showLogin(
    isRegistering: MutableState<Boolean>,
    loginField: MutableState<String>,
    passwordField: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Switching to login wipes both credentials and any error, so input or an error from the
    // register form does not carry over.
    isRegistering.value = false
    // Login and password go to the empty string and the error goes to null, matching the types of
    // their holders.
    loginField.value = ""
    passwordField.value = ""
    errorMessage.value = null
}

internal fun showRegister(
    isRegistering: MutableState<Boolean>,
    loginField: MutableState<String>,
    passwordField: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Same reset as showLogin with the flag reversed, so switching tabs in either direction always
    // starts from empty fields.
    isRegistering.value = true
    // These are the same three writes as in showLogin, so both tabs always open in the same empty
    // state.
    loginField.value = ""
    passwordField.value = ""
    errorMessage.value = null
}

private fun onNameChange(nameInput: MutableState<String>, value: String) {
    // Keeps at most the first 24 UTF-16 chars, so a 30-char paste is stored as its first 24, and
    // anything shorter is stored unchanged.
    nameInput.value = value.take(24)
}

internal fun onLoginChange(loginField: MutableState<String>, value: String) {
    // Unlike the name, login and password are stored as typed, with no length cap or trimming.
    loginField.value = value
}

/**
 * Like onLoginChange, this stores the password exactly as typed.
 */
internal fun onPasswordChange(passwordField: MutableState<String>, value: String) {
    passwordField.value = value
}

internal fun submit(
    loginField: MutableState<String>,
    passwordField: MutableState<String>,
    isRegistering: MutableState<Boolean>,
    client: MutableState<OnlineClient?>,
    repeatField: MutableState<String>,
    googleLinked: MutableState<Boolean>,
    guestActive: MutableState<Boolean>,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    noticeMessage: MutableState<String?>,
    guestAccess: GuestAccess,
    hasGuestProfile: MutableState<Boolean>
) {
    // All thirteen holders are forwarded to connect in matching order. repeatField is passed even
    // when logging in rather than registering.
    connect(loginField, passwordField, isRegistering, client, repeatField, googleLinked, guestActive, scope, isBusy, errorMessage, noticeMessage, guestAccess, hasGuestProfile)
}

internal fun googleClick(
    context: Context,
    guestAccess: GuestAccess,
    client: MutableState<OnlineClient?>,
    googleLinked: MutableState<Boolean>,
    passwordField: MutableState<String>,
    repeatField: MutableState<String>,
    guestActive: MutableState<Boolean>,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    noticeMessage: MutableState<String?>,
    hasGuestProfile: MutableState<Boolean>
) {
    // The call reorders the arguments: googleLinked and guestActive move ahead of the password
    // fields, and client moves after them.
    googleLogin(context, guestAccess, googleLinked, guestActive, passwordField, repeatField, client, scope, isBusy, errorMessage, noticeMessage, hasGuestProfile)
}

internal fun guestClick(
    guestAccess: GuestAccess,
    client: MutableState<OnlineClient?>,
    googleLinked: MutableState<Boolean>,
    loginField: MutableState<String>,
    passwordField: MutableState<String>,
    repeatField: MutableState<String>,
    guestActive: MutableState<Boolean>,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    infoMessage: MutableState<String?>,
    hasGuestProfile: MutableState<Boolean>
) {
    // guest receives the holders in its own order, with loginField placed after googleLinked and
    // guestActive.
    guest(guestAccess, googleLinked, guestActive, loginField, passwordField, repeatField, client, scope, isBusy, errorMessage, infoMessage, hasGuestProfile)
}

/**
 * Only passes through to openPrivacy, so a missing browser shows up as a notice rather than an
 * exception.
 */
internal fun openPrivacyClick(context: Context, notice: MutableState<String?>) {
    openPrivacy(context, notice)
}

private fun selectAccount(selectedMode: MutableState<String>) {
    // Mode is a plain string, so code that compares selectedMode must use exactly "account" or
    // "guest".
    selectedMode.value = "account"
}

private fun selectGuest(selectedMode: MutableState<String>) {
    // Writes the other of the two mode strings that selectAccount and selectGuest use.
    selectedMode.value = "guest"
}

private fun collapseIfExpanded(
    emailIsExpanded: MutableState<Boolean>,
    emailFormVisible: MutableState<Boolean>,
    emailText: MutableState<String>,
    errorMessage: MutableState<String?>,
    infoMessage: MutableState<String?>
) {
    // Acts only when emailIsExpanded is true: it hides the email form and clears its text and
    // both messages. When collapsed, nothing changes.
    if (emailIsExpanded.value) {
        emailFormVisible.value = false
        emailText.value = ""
        errorMessage.value = null
        // The info message is cleared along with the error, so neither is left over from the email
        // form.
        infoMessage.value = null
    }
}
