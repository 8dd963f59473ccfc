/*
 * Sends a party invite to a message's author in the background, then confirms it with a notice.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправить приглашение автору сообщения в текущую группу. */
suspend fun sendInvite(client: OnlineClient, line: ChatLine, notice: MutableState<String?>) {
    // Errors propagate, so the notice is not set.
    withContext(Dispatchers.IO) { inviteToParty(client, line) }
    notice.value = "Приглашение отправлено на 2 минуты"
}
