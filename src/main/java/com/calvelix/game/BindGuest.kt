/*
 * Binds the guest to the given client with a trimmed login and an untrimmed password.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

fun bindGuest(
    access: GuestAccess,
    target: OnlineClient,
    bindLogin: MutableState<String>,
    bindPassword: MutableState<String>,
) = access.bind(target, bindLogin.value.trim(), bindPassword.value)
