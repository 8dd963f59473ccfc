/*
 * Exception type without a message or cause.
 */
package com.calvelix.game

class GoogleCancelled : Exception()
