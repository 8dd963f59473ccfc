/*
 * Deletes the account on the IO dispatcher, then clears the password fields and posts a notice.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAccountAndNotify(
    isGuest: Boolean,
    access: GuestAccess,
    login: MutableState<String>,
    password: MutableState<String>,
    repeatPassword: MutableState<String>,
    notice: MutableState<String>,
) {
    withContext(Dispatchers.IO) { runAccountDeletion(isGuest, access, login, password) }
    // Skipped if deletion throws, so the typed passwords remain.
    password.value = ""
    repeatPassword.value = ""
    notice.value = "Аккаунт и серверный прогресс удалены."
}
