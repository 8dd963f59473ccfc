/*
 * Blocks a message's author on the IO dispatcher, removes every loaded line from that account,
 * shows a notice and reloads the chat state.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Заблокировать автора и убрать его сообщения из уже загруженной ленты. */
suspend fun hideCharacterMessages(
    client: OnlineClient,
    line: ChatLine,
    lines: MutableState<List<ChatLine>>,
    notice: MutableState<String?>,
    self: MutableState<String>,
    mutedUntil: MutableState<Long>,
    serverTime: MutableState<Long>,
    loaded: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { blockAccount(client, line) }
    // This runs only after the block call returns, so an error thrown there leaves the feed and
    // notice unchanged.
    lines.value = lines.value.filter { it.account != line.account }
    notice.value = "Сообщения персонажа скрыты"
    refreshChat(client, lines, self, mutedUntil, serverTime, loaded)
}
