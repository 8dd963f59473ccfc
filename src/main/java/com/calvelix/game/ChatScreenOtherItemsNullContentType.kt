/*
 * A content-type function that gives every online player the same null type.
 */
package com.calvelix.game

object ChatScreenOtherItemsNullContentType : Function1<OnlinePlayer, Nothing?> {
    override fun invoke(item: OnlinePlayer): Nothing? = null
}
