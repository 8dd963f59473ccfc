/*
 * Wraps previous.logout() so that a failure comes back as a failed Result rather than being
 * thrown.
 */
package com.calvelix.game

fun logoutResult(previous: OnlineClient): Result<Unit> {
    return runCatching { previous.logout() }
}
