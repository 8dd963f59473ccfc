/*
 * Turns the guest session into a named account by binding on the IO dispatcher, then moves the UI
 * state to the new login.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindGuestAccount(
    clientState: MutableState<OnlineClient?>,
    access: GuestAccess,
    bindLogin: MutableState<String>,
    bindPassword: MutableState<String>,
    login: MutableState<String>,
    guestActive: MutableState<Boolean>,
    accountMenu: MutableState<Boolean>,
    bindRepeat: MutableState<String>,
) {
    // Throws before any binding if no client is signed in.
    val client = checkNotNull(clientState.value)
    withContext(Dispatchers.IO) { bindGuest(access, client, bindLogin, bindPassword) }
    login.value = bindLogin.value.trim()
    // Reached only if binding did not throw.
    guestActive.value = false
    accountMenu.value = false
    bindPassword.value = ""
    bindRepeat.value = ""
}
