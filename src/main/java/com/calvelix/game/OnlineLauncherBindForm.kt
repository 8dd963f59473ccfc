/*
 * Builds the parts of the guest-binding dialog: a form for login, password and repeat, a register
 * button that checks those fields, a Google-unlink button and a cancel button. Every part receives
 * the same holders from its caller, so what the form writes is what the register button reads when
 * clicked. Clicks go through remembered lambdas into registerClicked or deleteGoogle, both of
 * which run their work through job with the shared loading and error holders. While loading is
 * true, every control here is disabled.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The enabled flag is recomputed on each recomposition from the current holder values. A login of
 * " ab" trims to 2 characters and fails, "abc" passes, and a 9-character password keeps the button
 * off.
 */
@Composable
internal fun RegisterButton(
    scope: CoroutineScope,
    backedUp: MutableState<Boolean>,
    notice: MutableState<String?>,
    login: MutableState<String>,
    password: MutableState<String>,
    repeat: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    access: GuestAccess?,
    guestActive: MutableState<Boolean>,
    accountMenu: MutableState<Boolean>,
    linked: MutableState<Boolean>,
    client: MutableState<OnlineClient?>
) {
    // Login: 3–24 of [A-Za-z0-9_] after trimming; password: 10–128 chars, repeated exactly.
    val enabled = !isLoading(loading) &&
        loginValue(login).trim().matches(Regex("[A-Za-z0-9_]{3,24}")) &&
        passwordValue(password).length in 10..128 &&
        (passwordValue(password) == repeatValue(repeat))
    // Keyed only on scope and access. The other arguments are state holders that registerClicked
    // reads when clicked, so it sees current field values without rebuilding the lambda on every
    // keystroke.
    val onClick = remember(scope, access) {
        {
            // Arguments are passed by name because registerClicked takes them in a different order
            // from this composable's parameters.
            registerClicked(
                accountMenu = accountMenu,
                access = access,
                login = login,
                password = password,
                linked = linked,
                backedUp = backedUp,
                guestActive = guestActive,
                repeat = repeat,
                scope = scope,
                loading = loading,
                notice = notice,
                errorMessage = errorMessage,
                client = client
            )
        }
    }
    TextButton(onClick = onClick, enabled = enabled) { RegisterLabel() }
}

/**
 * The confirmation holder is passed on to deleteGoogle, which closes it before doing anything
 * else.
 */
@Composable
internal fun DeleteGoogleButton(
    context: Context,
    confirmOpen: MutableState<Boolean>,
    client: MutableState<OnlineClient?>,
    accountMenu: MutableState<Boolean>,
    googleLinked: MutableState<Boolean>,
    guestMode: MutableState<Boolean>,
    googlePassword: MutableState<String>,
    password: MutableState<String>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    access: GuestAccess,
    backedUp: MutableState<Boolean>
) {
    // Unlike registration, this button needs no filled fields. It is blocked only while a request
    // runs, so it cannot be started twice.
    val enabled = !isLoading(loading)
    // The keys are scope, access and context, the only arguments that are not state holders. The
    // holders are read when the job runs.
    val onClick = remember(scope, access, context) {
        {
            deleteGoogle(context, confirmOpen, client, accountMenu, googleLinked, guestMode, googlePassword, password, notice, scope, loading, errorMessage, access, backedUp)
        }
    }
    TextButton(onClick = onClick, enabled = enabled) { DeleteGoogleLabel() }
}

/**
 * The button is disabled while loading, so it cannot close the dialog in the middle of a request.
 */
@Composable
internal fun DismissButton(loading: MutableState<Boolean>, closing: MutableState<Boolean>) {
    // remember has no keys, so the lambda keeps the closing holder from the first composition.
    TextButton(onClick = remember { { setDialogOpen(closing, false) } }, enabled = !isLoading(loading)) { CancelLabel() }
}

// Leaves the registration form and clears the entered passwords and the error, unless a request is running.
private fun leaveRegisterForm(
    loading: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
    password: MutableState<String>,
    repeat: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // The form is not cleared while a request is in flight, so its fields stay as they were sent.
    if (!isLoading(loading)) {
        // Leaving the form also drops the typed passwords, so returning to it starts with empty
        // secret fields.
        setRegisterMode(registerMode, false)
        setPassword(password, "")
        setRepeat(repeat, "")
        setErrorMessage(errorMessage, null)
    }
}

/**
 * Lays out the binding fields in a scrolling column. Every field is disabled while loading, and
 * the spinner and error line appear below only when there is something to show.
 */
@Composable
internal fun LoginForm(
    login: MutableState<String>,
    password: MutableState<String>,
    repeat: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Задай логин и пароль. Твой герой и весь прогресс останутся с тобой.")
        // Login input is cut to 24 characters as it is typed, matching the upper bound in
        // RegisterButton. The two password fields have no cap, so a 129-character password is kept
        // but leaves the button disabled.
        OutlinedTextField(
            value = loginValue(login),
            onValueChange = remember { { value: String -> setLogin(login, value.take(24)) } },
            label = { LoginFieldLabel() },
            singleLine = true,
            enabled = !isLoading(loading),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, autoCorrectEnabled = false)
        )
        SecretField(
            value = passwordValue(password),
            onValueChange = remember { { value: String -> setPassword(password, value) } },
            label = "Пароль",
            enabled = !isLoading(loading)
        )
        SecretField(
            value = repeatValue(repeat),
            onValueChange = remember { { value: String -> setRepeat(repeat, value) } },
            label = "Повтори пароль",
            enabled = !isLoading(loading)
        )
        // This hint has to stay in step with the enabled check in RegisterButton, or users will be
        // told rules the button does not apply.
        Text(
            "Логин: 3–24 латинские буквы, цифры или _. Пароль: 10–128 символов.",
            style = MaterialTheme.typography.bodySmall
        )
        // The spinner takes a fixed 24 dp and is shown only while loading is true.
        if (isLoading(loading)) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        // The error line is omitted entirely when the message is null.
        errorValue(errorMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Places the single-letter mark before the label text, vertically centred and 8 dp apart.
 */
@Composable
private fun DeleteGoogleLabel() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("G", color = Color(0xFF4285F4), fontWeight = FontWeight.Black)
        Text("Удалить привязку")
    }
}

@Composable
private fun RegisterLabel() = Text("Зарегистрировать и сохранить")

@Composable
private fun LoginFieldLabel() = Text("Логин")

@Composable
private fun CancelLabel() = Text("Отмена")

// Saves the guest under the typed login and password; the form closes once the server has bound it.
internal fun registerClicked(
    accountMenu: MutableState<Boolean>,
    access: GuestAccess?,
    login: MutableState<String>,
    password: MutableState<String>,
    linked: MutableState<Boolean>,
    backedUp: MutableState<Boolean>,
    guestActive: MutableState<Boolean>,
    repeat: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    notice: MutableState<String?>,
    errorMessage: MutableState<String?>,
    client: MutableState<OnlineClient?>
) {
    // A null access ends the call before job is reached, so a click without access touches no
    // holder.
    if (access == null) return
    // The binding runs inside job together with the shared loading, error and notice holders. The
    // form values go in as holders, so bindGuestAccount reads them at the moment it runs.
    job(scope, loading, errorMessage, notice, access, backedUp) {
        bindGuestAccount(client, access, login, password, login, guestActive, accountMenu, repeat)
    }
}
