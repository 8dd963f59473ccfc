/*
 * Reports a chat line with a reason on the IO dispatcher, and sets the confirmation notice only if
 * that call returns.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отправить жалобу в фоне и показать уведомление. */
suspend fun sendReport(
    client: OnlineClient,
    line: ChatLine,
    reason: String,
    notice: MutableState<String?>,
) {
    withContext(Dispatchers.IO) { reportMessage(client, line, reason) }
    notice.value = "Жалоба отправлена на рассмотрение"
}
