/*
 * Reports whether a guest exists, as decided by GuestAccess.exists.
 */
package com.calvelix.game

fun guestExists(access: GuestAccess): Boolean = access.exists()
