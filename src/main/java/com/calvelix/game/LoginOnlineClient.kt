/*
 * Creates a client, logs in or registers according to the flag with a trimmed login, then calls
 * load.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

fun loginOnlineClient(
    login: MutableState<String>,
    password: MutableState<String>,
    registration: MutableState<Boolean>,
): OnlineClient =
    OnlineClient().apply {
        this.login(login.value.trim(), password.value, registration.value)
        load()
    }
