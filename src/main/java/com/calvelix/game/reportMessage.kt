package com.calvelix.game

/** Отправить жалобу на выбранное сообщение. */
fun reportMessage(client: OnlineClient, line: ChatLine, reason: String) {
    // Reports a single message by its id, not the author.
    client.chatReport(line.id, reason)
}
