/*
 * Adapts a per-item content-type function into an index lookup over a fixed BlockedPlayer list.
 */
package com.calvelix.game

class ChatScreenItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BlockedPlayer>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
