package com.calvelix.game

import androidx.compose.runtime.MutableState

// Falls back to the remembered state when the check fails.
fun guestSavedCheck(access: GuestAccess, guestSaved: MutableState<Boolean>): Boolean =
    runCatching { access.exists() }.getOrElse {
        // This only reads guestSaved and never writes it. runCatching catches every Throwable,
        // including a CancellationException thrown from exists, so such a throw also yields
        // the remembered value.
        guestSaved.value
    }
