/*
 * Refreshes party data under a mutex so that refreshes run one at a time. The error is cleared
 * only after refresh returns.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun partyRefresh(mutex: Mutex, client: OnlineClient, data: MutableState<JSONObject?>, error: MutableState<String?>) {
    try {
        mutex.withLock {
            refresh(client, data)
            error.value = null
        }
    } catch (e: CancellationException) {
        // отмена корутины не считается ошибкой обновления
        throw e
    } catch (e: Exception) {
        // Failures are stored for display, with a fixed message when the exception has none.
        error.value = e.message ?: "Не удалось обновить группу."
    }
}
