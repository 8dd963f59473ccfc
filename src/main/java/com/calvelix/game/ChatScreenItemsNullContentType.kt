/*
 * A content-type function that gives every blocked player the same null type.
 */
package com.calvelix.game

object ChatScreenItemsNullContentType : Function1<BlockedPlayer, Nothing?> {
    override fun invoke(item: BlockedPlayer): Nothing? = null
}
