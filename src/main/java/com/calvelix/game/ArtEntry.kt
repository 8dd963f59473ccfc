/*
 * One art manifest record: resource key, SHA-256 hex digest and byte size.
 */
package com.calvelix.game

data class ArtEntry(val key: String, val hash: String, val bytes: Long)
