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
private fun ColumnScope.onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109(
    checkedByUserCannotChange: Boolean,
    scope: CoroutineScope,
    access: GuestAccess,
    context: Context,
    busy: MutableState<Boolean>,
    registering: MutableState<Boolean>,
    password: MutableState<String>,
    passwordRepeat: MutableState<String>,
    message: MutableState<Boolean>,
    loginInput: MutableState<String>,
    valid: MutableState<Boolean>,
    authResult: MutableState<String>,
    signedIn: MutableState<Boolean>,
    displayName: MutableState<Boolean>,
    showPass: MutableState<Boolean>,
    hasGuest: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Both mode buttons receive password, passwordRepeat and message along with
            // registering, and are disabled while busy so the mode cannot change mid-request.
            TextButton(
                onClick = {

                    onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda93Lambda88Lambda87(
                        registering,
                        password,
                        passwordRepeat,
                        message
                    )
                },
                enabled = !onlineLauncherLambda38(busy)
            ) {
                // The label depends on registering, letting the button reflect the current mode.
                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda93Lambda89(
                    registering,
                    this
                )
            }
            TextButton(
                onClick = {

                    onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda93Lambda91Lambda90(
                        registering,
                        password,
                        passwordRepeat,
                        message
                    )
                },
                enabled = !onlineLauncherLambda38(busy)
            ) {
                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda93Lambda92(
                    registering,
                    this
                )
            }
        }
        // Autocorrect is off and the keyboard is ASCII, so the keyboard does not rewrite the typed
        // login.
        OutlinedTextField(
            value = onlineLauncherLambda29(loginInput),
            onValueChange = { v ->

                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda95Lambda94(
                    loginInput,
                    v
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !onlineLauncherLambda38(busy),
            label = { Text("Логин") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                autoCorrectEnabled = false
            )
        )
        SecretField(
            value = onlineLauncherLambda32(password),
            onValueChange = { v ->

                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda97Lambda96(
                    password,
                    v
                )
            },
            label = "Пароль",
            enabled = !onlineLauncherLambda38(busy)
        )
        // The repeat field and the format hint exist only in registration mode, and the repeat
        // check in canSubmit applies only then too.
        if (onlineLauncherLambda26(registering)) {
            SecretField(
                value = onlineLauncherLambda35(passwordRepeat),
                onValueChange = { v ->

                    onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda99Lambda98(
                        passwordRepeat,
                        v
                    )
                },
                label = "Повтори пароль",
                enabled = !onlineLauncherLambda38(busy)
            )
            Text(
                "Логин: 3–24 латинские буквы, цифры или _. " +
                    "Пароль: 10–128 символов. Почта не требуется.",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        // Submit needs all of: valid set, not busy, checkedByUserCannotChange true, a password of
        // 10 to 128 characters and, only while registering, a repeat equal to the password. A
        // 9-character password keeps the button disabled. At 10 it enables, provided the other
        // conditions hold.
        val canSubmit = onlineLauncherLambda23(valid) &&
            !onlineLauncherLambda38(busy) &&
            checkedByUserCannotChange &&
            run {
                // String.length counts UTF-16 code units, so a character outside the Basic
                // Multilingual Plane, such as many emoji, adds 2 toward the 10..128 range.
                val n = onlineLauncherLambda32(password).length
                // This range must match the 10–128 stated in the registration hint shown to the
                // user.
                n in 10..128 &&
                    (!onlineLauncherLambda26(registering) ||
                        onlineLauncherLambda32(password) ==
                        onlineLauncherLambda35(passwordRepeat))
            }
        Button(
            onClick = {

                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda101Lambda100(
                    loginInput,
                    password,
                    registering,
                    authResult,
                    passwordRepeat,
                    signedIn,
                    displayName,
                    scope,
                    busy,
                    message,
                    showPass,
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
            // The submit label depends on registering, so one button serves both sign-in and
            // registration.
            onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda102(
                registering,
                this@Button
            )
        }
        // The Google button ignores the login, password and checkedByUserCannotChange, and is
        // gated only by valid and busy.
        OutlinedButton(
            onClick = {

                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda104Lambda103(
                    context,
                    access,
                    authResult,
                    signedIn,
                    password,
                    passwordRepeat,
                    displayName,
                    scope,
                    busy,
                    message,
                    showPass,
                    hasGuest
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = onlineLauncherLambda23(valid) &&
                !onlineLauncherLambda38(busy)
        ) {
            Text("Войти через Google")
        }
        // The hint about linking Google to a guest hero appears only when hasGuest is true.
        if (onlineLauncherLambda8(hasGuest)) {
            Text(
                "Есть гостевой герой? Нажми «Продолжить гостем» и привяжи Google через «Сохранить доступ».",
                style = MaterialTheme.typography.bodySmall,
                color = muted
            )
        }
        HorizontalDivider(color = gold.copy(alpha = 0.14f))
        // Like the Google button, the guest button depends only on valid and busy, so it works
        // with empty fields.
        OutlinedButton(
            onClick = {

                onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda106Lambda105(
                    access,
                    authResult,
                    signedIn,
                    loginInput,
                    password,
                    passwordRepeat,
                    displayName,
                    scope,
                    busy,
                    message,
                    showPass,
                    hasGuest
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            enabled = onlineLauncherLambda23(valid) &&
                !onlineLauncherLambda38(busy),
            shape = RoundedCornerShape(12.dp)
        ) {
            // The guest button label depends on hasGuest.
            onlineLauncherLambda174Lambda173Lambda120Lambda119Lambda109Lambda108Lambda107(
                hasGuest,
                this@OutlinedButton
            )
        }
        Text(
            "Гость играет на сервере. Чтобы сохранить доступ при смене телефона или переустановке, " +
                "привяжи Google или задай логин и пароль в игре.",
            style = MaterialTheme.typography.bodySmall,
            color = muted
        )
    }
}
