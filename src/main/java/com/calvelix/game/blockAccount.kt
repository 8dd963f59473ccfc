package com.calvelix.game

/** Заблокировать аккаунт автора сообщения. */
fun blockAccount(client: OnlineClient, line: ChatLine) {
    // Blocks the author's account, not just this message's character.
    client.chatBlock(line.account, true)
}
