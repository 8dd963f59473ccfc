package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

// One row of the blocked-players list: the player's name and a button that unblocks them.
class ChatScreenItemContent(
    private val items: List<BlockedPlayer>,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val client: OnlineClient,
    private val busy: MutableState<Boolean>,
    private val blocked: MutableState<List<BlockedPlayer>>,
    private val lines: MutableState<List<ChatLine>>,
    private val self: MutableState<String>,
    private val mutedUntil: MutableState<Long?>,
    private val serverTime: MutableState<Long>,
    private val loaded: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val pending: MutableState<Boolean>,
    private val text: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be given items.size as its count.
        val player = items[index]
        itemScope.apply {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(player.name, Modifier.weight(1f).padding(top = 12.dp))
                // Keyed on the player, so a recycled row gets a fresh click lambda instead of
                // unblocking the previous player.
                TextButton(remember(scope, mutex, client, player) {
                    {
                        chatScreenAction(scope, busy, error, notice, mutex, client, pending, text) {
                            // Runs the server call off the main thread; false clears the block.
                            withContext(Dispatchers.IO) { client.chatBlock(player.id, false) }
                            // Reached only if chatBlock returns; if it throws, the player stays in
                            // the list.
                            blocked.value =
                                blocked.value.filter { it.id != player.id }
                            // Runs after the local removal, so the row disappears without waiting
                            // for it.
                            refresh(client, lines, self, mutedUntil, serverTime, loaded)
                        }
                    }
                }, enabled = !busy.value) { Text(Chat__Unblock) }
            }
        }
    }
}
