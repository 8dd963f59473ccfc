/*
 * Shows one blocked player as a name beside an unblock button in a lazy list. Pressing the button
 * asks the server to unblock, then updates the shared blocked list and chat states the caller
 * passed in.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// One row of the blocked-players list: the player's name and a button that unblocks them.
// action runs the unblock the way ChatScreen runs its actions (one at a time, failures shown).
@Composable
fun LazyItemScope.ChatScreenItemContent(
    player: BlockedPlayer,
    client: OnlineClient,
    busy: MutableState<Boolean>,
    blocked: MutableState<List<BlockedPlayer>>,
    lines: MutableState<List<ChatLine>>,
    self: MutableState<String>,
    mutedUntil: MutableState<Long>,
    serverTime: MutableState<Long>,
    loaded: MutableState<Boolean>,
    action: (suspend () -> Unit) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the name all the width the button leaves. The top padding lowers it
        // toward the button text, since the row aligns to the top.
        Text(player.name, Modifier.weight(1f).padding(top = 12.dp))
        // The click lambda is remembered per client and player, so recomposition, such as busy
        // toggling, reuses it instead of building a new one.
        TextButton(remember(client, player) {
            {
                action {
                    // The server call runs on the IO dispatcher. If it throws, the removal and
                    // refresh below are skipped and the player stays listed.
                    withContext(Dispatchers.IO) { client.chatBlock(player.id, false) }
                    blocked.value =
                        blocked.value.filter { it.id != player.id }
                    refreshChat(client, lines, self, mutedUntil, serverTime, loaded)
                }
            }
        }, enabled = !busy.value, content = restoreLabel)
    }
}
