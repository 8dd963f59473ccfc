package com.calvelix.game

fun linkGoogleSecret(access: GuestAccess): String {
    // access.secret() becomes the String result, and an exception from secret() reaches the
    // caller.
    return access.secret()
}
