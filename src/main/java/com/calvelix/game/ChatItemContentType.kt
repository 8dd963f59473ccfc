package com.calvelix.game

/**
 * Maps a list position to the content type of the chat line stored there.
 */
class ChatItemContentType(
    private val contentType: (ChatLine) -> Any?,
    private val items: List<ChatLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
