/*
 * Turns a per-item key function into an index-based key lookup over OnlinePlayer items.
 */
package com.calvelix.game

class ChatScreenOtherItemsKey(
    private val key: (Any) -> Any,
    private val items: List<OnlinePlayer>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
