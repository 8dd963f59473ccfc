/*
 * Deletes a guest through GuestAccess, or otherwise signs in a fresh client to delete the account.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

fun runAccountDeletion(
    isGuest: Boolean,
    access: GuestAccess,
    login: MutableState<String>,
    password: MutableState<String>,
) {
    if (isGuest) access.delete() else {
        val client = OnlineClient().apply { this.login(login.value.trim(), password.value, false) }
        // Logout follows every deletion attempt, and its own failure is ignored.
        try { client.deleteAccount(password.value) } finally { runCatching { client.logout() } }
    }
}
