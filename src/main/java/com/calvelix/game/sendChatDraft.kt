/*
 * Stores the draft text on the client and sends it on the IO dispatcher, then copies the client's
 * draft and pending flag back into UI state and reloads the chat.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправить черновик сообщения в фоне и обновить ленту. */
suspend fun sendChatDraft(
    client: OnlineClient,
    text: MutableState<String>,
    pending: MutableState<Boolean>,
    notice: MutableState<String?>,
    lines: MutableState<List<ChatLine>>,
    self: MutableState<String>,
    mutedUntil: MutableState<Long>,
    serverTime: MutableState<Long>,
    loaded: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        client.chatDraft = text.value
        client.chatSend(text.value)
    }
    // The draft is read back from the client rather than cleared here, so the field shows whatever
    // the client keeps after sending.
    text.value = client.chatDraft
    pending.value = client.chatPending()
    notice.value = "Отправлено"
    refreshChat(client, lines, self, mutedUntil, serverTime, loaded)
}
