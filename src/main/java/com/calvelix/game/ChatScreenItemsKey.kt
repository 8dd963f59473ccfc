/*
 * Turns a per-item key function into an index-based key lookup over BlockedPlayer items.
 */
package com.calvelix.game

class ChatScreenItemsKey(
    private val key: (Any) -> Any,
    private val items: List<BlockedPlayer>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
