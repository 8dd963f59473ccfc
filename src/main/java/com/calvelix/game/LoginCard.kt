/*
 * Draws the sign-in and registration form inside the caller's column. Every piece of screen state
 * is a MutableState owned by the caller and passed in. The card only reads those values to decide
 * what to show and what to enable. Each click or keystroke hands the relevant state holders to a
 * separate top-level function (showLogin, showRegister, onLoginChange, onPasswordChange, submit,
 * googleClick or guestClick), together with scope and access where that function takes them.
 * Reading the values in composition means any change to a holder, including the busy flag, redraws
 * this card and recomputes which buttons are enabled.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Card content of the sign-in screen: mode switch, login and password fields,
// the account, Google and guest buttons and the explanatory notes.
@Composable
internal fun ColumnScope.LoginCard(
    usernameValid: Boolean,
    scope: CoroutineScope,
    access: GuestAccess,
    context: Context,
    busy: MutableState<Boolean>,
    registering: MutableState<Boolean>,
    password: MutableState<String>,
    passwordRepeat: MutableState<String>,
    error: MutableState<String?>,
    loginInput: MutableState<String>,
    ready: MutableState<Boolean>,
    client: MutableState<OnlineClient?>,
    googleLinked: MutableState<Boolean>,
    guestActive: MutableState<Boolean>,
    notice: MutableState<String?>,
    hasGuest: MutableState<Boolean>
) {
    // Pads the inner column by 18dp and puts 12dp between each child that is present, so hiding
    // the registration-only block closes its gaps instead of leaving blank space.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // SpaceEvenly splits the spare width equally around the two mode buttons, and Top
        // alignment keeps them level if their labels end up different heights.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Both mode buttons receive password, passwordRepeat and error along with
            // registering, and are disabled while busy so the mode cannot change mid-request.
            TextButton(
                onClick = {

                    showLogin(
                        registering,
                        password,
                        passwordRepeat,
                        error
                    )
                },
                enabled = !busy.value
            ) {
                // The label gets the current registering flag, so it can show which mode is active
                // and it redraws when the mode flips.
                LoginLabel(
                    registering.value
                )
            }
            TextButton(
                onClick = {

                    showRegister(
                        registering,
                        password,
                        passwordRepeat,
                        error
                    )
                },
                enabled = !busy.value
            ) {
                // RegisterLabel reads the same flag as LoginLabel, so the two labels change
                // together.
                RegisterLabel(
                    registering.value
                )
            }
        }
        // Each keystroke goes through onLoginChange with the holder and the raw new text instead
        // of being assigned directly, so what the field shows is whatever that function stores.
        // The ASCII keyboard with autocorrect off is meant for entering a Latin login.
        OutlinedTextField(
            value = loginInput.value,
            onValueChange = { v ->

                onLoginChange(
                    loginInput,
                    v
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text("Логин") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                autoCorrectEnabled = false
            )
        )
        // onPasswordChange serves both this field and the repeat field. Only the holder it
        // receives differs.
        SecretField(
            value = password.value,
            onValueChange = { v ->

                onPasswordChange(
                    password,
                    v
                )
            },
            label = "Пароль",
            enabled = !busy.value
        )
        // The repeat field and the rules hint appear only in registration mode. Because
        // passwordRepeat belongs to the caller, its text survives switching to login and back.
        if (registering.value) {
            SecretField(
                value = passwordRepeat.value,
                onValueChange = { v ->

                    onPasswordChange(
                        passwordRepeat,
                        v
                    )
                },
                label = "Повтори пароль",
                enabled = !busy.value
            )
            // The 10–128 password limit in this hint matches the canSubmit check below. The login
            // rule is not checked here; it reaches the card only as the caller-computed
            // usernameValid.
            Text(
                "Логин: 3–24 латинские буквы, цифры или _. " +
                    "Пароль: 10–128 символов. Почта не требуется.",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        // Submit needs all of: ready, not busy, usernameValid true, a password of
        // 10 to 128 characters and, only while registering, a repeat equal to the password. A
        // 9-character password keeps the button disabled. At 10 it enables, provided the other
        // conditions hold.
        val canSubmit = ready.value &&
            !busy.value &&
            usernameValid &&
            run {
                // String.length counts UTF-16 units, so a character outside the Basic Multilingual
                // Plane counts as 2 toward the 10–128 range.
                val n = password.value.length
                // In login mode the repeat is never compared: with a 12-character password and an
                // empty repeat, !registering is true and the check passes. In registration mode,
                // the same pair fails because the two strings differ.
                n in 10..128 &&
                    (!registering.value ||
                        password.value ==
                        passwordRepeat.value)
            }
        // submit receives every holder it may need to read or update, plus the coroutine scope for
        // any asynchronous work. The minimum height of 50dp matches the other two full-width
        // buttons.
        Button(
            onClick = {

                submit(
                    loginInput,
                    password,
                    registering,
                    client,
                    passwordRepeat,
                    googleLinked,
                    guestActive,
                    scope,
                    busy,
                    error,
                    notice,
                    access,
                    hasGuest
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(12.dp)
        ) {
            // The submit label follows the mode, just like the mode-button labels.
            SubmitLabel(
                registering.value
            )
        }
        // The Google button ignores the login, password and usernameValid, and is
        // gated only by ready and busy.
        OutlinedButton(
            onClick = {

                googleClick(
                    context,
                    access,
                    client,
                    googleLinked,
                    password,
                    passwordRepeat,
                    guestActive,
                    scope,
                    busy,
                    error,
                    notice,
                    hasGuest
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = ready.value &&
                !busy.value
        ) {
            // This label stays the same in both modes.
            Text("Войти через Google")
        }
        // The hint reads hasGuest.value, so it appears or disappears as soon as the caller's flag
        // changes.
        if (hasGuest.value) {
            Text(
                "Есть гостевой герой? Нажми «Продолжить гостем» и привяжи Google через «Сохранить доступ».",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        // A faint divider, gold at 14% opacity, separates the account and Google sign-in above
        // from the guest option below.
        HorizontalDivider(color = gold.copy(alpha = 0.14f))
        // Like the Google button, the guest button depends only on ready and busy, so it works
        // with empty fields.
        OutlinedButton(
            onClick = {

                guestClick(
                    access,
                    client,
                    googleLinked,
                    loginInput,
                    password,
                    passwordRepeat,
                    guestActive,
                    scope,
                    busy,
                    error,
                    notice,
                    hasGuest
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = ready.value &&
                !busy.value,
            shape = RoundedCornerShape(12.dp)
        ) {
            // GuestLabel receives hasGuest, so the guest button's text can differ when a guest
            // hero already exists, which the note above relies on.
            GuestLabel(
                hasGuest.value
            )
        }
        // This reminder is always shown, whatever the mode or flags.
        Text(
            "Гость играет на сервере. Чтобы сохранить доступ при смене телефона или переустановке, " +
                "привяжи Google или задай логин и пароль в игре.",
            style = MaterialTheme.typography.bodySmall,
            color = muted
        )
    }
}
