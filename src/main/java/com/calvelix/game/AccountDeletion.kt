package com.calvelix.game

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Deletes the guest of this device, or an account by its login and password, from the login screen.
@Composable
fun AccountDeletion(access: GuestAccess, backedUp: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val loginState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    var login by loginState
    var password by passwordState
    // "guest" for the guest profile, any other non-empty value for a full account; empty hides the dialog.
    var deleting by remember { mutableStateOf("") }
    val passwordRepeat = remember { mutableStateOf("") }
    // Only the login is checked here; password length is checked separately where it matters.
    val canSignIn = login.isNotBlank()

    // Runs a network step in the background, marking the screen busy and keeping the failure text.
    fun job(block: suspend () -> Unit) {
        scope.launch {
            // While busy, every field and button is disabled and neither dialog can be dismissed.
            busy = true
            error = null
            // Any failure is kept as text; an exception with no message leaves `error` null, so
            // nothing is shown.
            runCatching { block() }
                .onFailure { error = it.message }
            // Also runs after a failure, because `runCatching` keeps the exception from leaving
            // the block. The login card's guest flag is read anew, as after the launcher's own jobs.
            backedUp.value = withContext(Dispatchers.IO) { guestSavedCheck(access, backedUp) }
            busy = false
        }
    }

    Surface {
        Column(modifier = Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Логин") },
                singleLine = true,
            )
            // `SecretField` cuts input to 128 characters, the same upper bound the account
            // deletion check uses.
            SecretField(password, { password = it }, "Пароль", !busy)
            error?.let { Text(it) }
            notice.value.takeIf { it.isNotEmpty() }?.let { Text(it) }
            TextButton(onClick = { deleting = "guest" }, enabled = !busy) { Text("Удалить гостя") }
            TextButton(onClick = { deleting = "account" }, enabled = !busy) { Text("Удалить аккаунт") }

            if (deleting.isNotEmpty()) {
                // Guest deletion needs no credentials; account deletion is enabled only with a
                // non-blank login and a 10–128 character password.
                AlertDialog(
                    onDismissRequest = { if (!busy) deleting = "" },
                    title = {
                        Text(if (deleting == "guest") "Удалить гостя?" else "Удалить аккаунт?")
                    },
                    text = {
                        Text(
                            if (deleting == "guest") "Все герои гостевого аккаунта и их прогресс будут удалены навсегда."
                            else "Для удаления введи логин и пароль в форме входа. Будут удалены все персонажи, их прогресс и сеансы этого аккаунта. Отменить действие нельзя."
                        )
                    },
                    confirmButton = {
                        val canDelete = !busy && (deleting == "guest" || (canSignIn && password.length in 10..128))
                        TextButton(
                            onClick = {
                                val deletingGuest = deleting == "guest"
                                deleting = ""
                                job {
                                    // The guest flag was captured before `deleting` was cleared,
                                    // because this block runs later, when `deleting` is already
                                    // empty.
                                    // A failed deletion keeps the typed password.
                                    deleteAccountAndNotify(deletingGuest, access, loginState, passwordState, passwordRepeat, notice)
                                }
                            },
                            enabled = canDelete,
                        ) { Text(stringResource(R.string.game_delete_ok)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { deleting = "" }, enabled = !busy) {
                            Text(stringResource(R.string.game_cancel))
                        }
                    },
                )
            }
        }
    }
}

// Password-style input; typed text is cut to 128 characters.
@Composable
internal fun SecretField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean) =
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(128)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
