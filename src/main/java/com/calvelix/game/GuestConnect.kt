package com.calvelix.game

fun guestConnect(access: GuestAccess): GuestConnection {
    // The GuestConnection from connect becomes the result. There is no retry or
    // fallback here, so a failure from connect reaches the caller.
    return access.connect()
}
