/*
 * Carries the HTTP status, 0 for network failures, with the server's message.
 */
package com.calvelix.game

class OnlineError(val status: Int, message: String) : Exception(message)
