/*
 * Renders the auction screen for the current hero, with a tab for buying other players' lots, a
 * tab for the hero's own lots and a tab for listing items from the bag. A polling effect fetches
 * lot data as JSON off the main thread and keeps it in remembered state. The buy and own-lots tabs
 * read the "market" and "mine" arrays from that data. Every action (list, buy, cancel, claim) is
 * passed to GameCommands.request with the current state, and the result goes to onUpdate. Three
 * nullable state values each open one dialog, and cancelling a lot reuses the buy dialog by
 * tagging a copy of the lot.
 */
package com.calvelix.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.RowScope

@Composable
fun AuctionView(
    state: GameState,
    client: OnlineClient,
    busy: Boolean,
    foreground: Boolean,
    onUpdate: (GameState) -> Unit,
    onBack: () -> Unit
) {
    // With no hero the function returns before the effect is registered, so nothing is drawn and
    // no polling runs.
    val hero = state.hero ?: return
    var tab by remember { mutableStateOf(0) }
    // Zero-based market page; the screen shows it as page + 1.
    var page by remember { mutableStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Only the refresh button bumps this counter. Because it is an effect key, each bump restarts
    // the polling loop and loads at once instead of waiting out the delay.
    var reload by remember { mutableStateOf(0) }
    var detail by remember { mutableStateOf<Item?>(null) }
    var sellFor by remember { mutableStateOf<Item?>(null) }
    var buyLot by remember { mutableStateOf<JSONObject?>(null) }
    var countText by remember { mutableStateOf("1") }
    var priceText by remember { mutableStateOf("") }
    var sellFilter by remember { mutableStateOf("") }
    // Used both to stop polling and to hide everything below the back button, so lots are only
    // shown in the city with no journey, active battle or dungeon.
    val available = state.area == Area.CITY && state.journey == null &&
        state.battle?.status != BattleStatus.ACTIVE && state.dungeon == null

    // Poll the lot list every 5 seconds while the screen is in front and usable.
    LaunchedEffect(client, page, reload, busy, foreground, available) {
        // Any change to a key cancels the running loop and starts a new one. While the screen is
        // hidden, busy or unavailable, nothing loads and the last data stays.
        if (!foreground || busy || !available) return@LaunchedEffect
        while (true) {
            try {
                // The request runs on the IO dispatcher. The assignment happens after withContext
                // returns, back in the effect's own context.
                data = withContext(Dispatchers.IO) { loadAuctionPage(client, page) }
                loadError = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the screen ends the
                // loop, rather than being shown as a load error.
                throw e
            } catch (e: Exception) {
                // On failure the previous data is kept, the message is shown, and the loop tries
                // again after the delay.
                loadError = e.message ?: "Не удалось загрузить лоты."
            }
            delay(5_000)
        }
    }

    SectionTitle("Аукцион")
    Text(
        "Золото: ${hero.gold} · Вес: ${weightText(hero.carriedWeight)} / " +
            "${weightText(hero.carryingCapacity)}",
        color = gold
    )
    MainButton("В убежище", !busy, onBack)
    // Returning here also skips the dialogs below, so any dialog state that is set stays hidden
    // until the screen is available again.
    if (!available) {
        Text("Вернись в убежище и заверши бой или переход.", color = muted)
        return
    }
    Text(
        "Цена за весь лот. Срок — 24 часа. Комиссия с продажи — 5%, " +
            "с округлением вниз. Выставление бесплатно.",
        color = muted
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        listOf("Купить", "Мои лоты", "Продать").forEachIndexed { index, label ->
            TextButton(
                onClick = {
                    tab = index
                    sellFilter = ""
                },
                enabled = !busy
            ) {
                // The selected tab is marked with a bullet and drawn in gold.
                Text(if (tab == index) "• $label" else label, color = if (tab == index) gold else muted)
            }
        }
    }
    loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    TextButton(onClick = { reload += 1 }, enabled = !busy) { Text("Обновить", color = gold) }
    if (tab == 2) {
        Text(
            "Опознанные и надетые экземпляры выставлять нельзя. Лот хранится на аукционе " +
                "и не занимает вес сумки. До 10 неполученных лотов на героя.",
            color = muted
        )
        // Input is cut to 64 characters; an empty filter matches every title.
        OutlinedTextField(
            sellFilter,
            { sellFilter = it.take(64) },
            Modifier.fillMaxWidth(),
            label = { Text("Поиск") },
            singleLine = true
        )
        // Free count is the bag count minus the equipment slots holding the same id. For example,
        // 3 in the bag with one equipped gives 2. Items unknown to Items.find, items not eligible
        // for auction, and items with no free copies are dropped, then the rest are sorted by
        // title.
        val entries = hero.inventory.mapNotNull { (id, count) ->
            Items.find(id)?.let { item -> item to (count - hero.equipment.values.count { it == id }) }
        }.filter { (item, free) ->
            free > 0 && item.auctionEligible && item.title.contains(sellFilter, ignoreCase = true)
        }.sortedBy { it.first.title }
        if (entries.isEmpty()) Text("Нет подходящих предметов.", color = muted)
        entries.forEach { (item, free) ->
            InfoPanel {
                AuctionItem(item, free) { detail = item }
                // Each opening resets the dialog fields to count 1 and an empty price.
                MainButton("Выставить", !busy) {
                    sellFor = item
                    countText = "1"
                    priceText = ""
                }
            }
        }
    } else {
        // The loading text shows only while there is neither data nor an error.
        if (data == null && loadError == null) Text("Загрузка лотов…", color = muted)
        // If the key is missing or not an array, lots is null, so neither rows nor the empty
        // message appear.
        val lots = data?.optJSONArray(if (tab == 0) "market" else "mine")
        if (lots != null && lots.length() == 0) {
            Text(
                if (tab == 0) "Здесь пока нет лотов других игроков." else "У этого героя пока нет лотов.",
                color = muted
            )
        }
        // At most 20 market rows or 10 own rows are drawn. A 21st market lot is only used to
        // enable the next-page button.
        for (index in 0 until minOf(lots?.length() ?: 0, if (tab == 0) 20 else 10)) {
            val lot = lots!!.getJSONObject(index)
            // Lots whose item id is unknown are skipped silently but still count toward the row
            // cap.
            val item = Items.find(lot.getString("item")) ?: continue
            val status = lot.getString("status")
            val price = lot.getLong("price")
            InfoPanel {
                AuctionItem(item, lot.getInt("count")) { detail = item }
                Text("Цена за лот: $price золота", color = gold)
                if (status == "ACTIVE") {
                    // Minutes are rounded up: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2,
                    // and exactly 60 000 ms gives 1. Times past expiry are clamped to 0.
                    val left = maxOf(0L, (lot.getLong("expiresAt") - DisplayClock.now() + 59_999) / 60_000)
                    Text("Осталось: $left мин.", color = muted)
                }
                if (tab == 0) {
                    // Only the button is disabled when gold is short; the price check shown here
                    // is local to the UI.
                    MainButton("Купить за $price", !busy && hero.gold >= price) {
                        buyLot = lot
                    }
                } else when (status) {
                    "SOLD" -> {
                        Text("Продано. Выручка: ${lot.getLong("proceeds")} золота", color = gold)
                        MainButton("Получить золото", !busy) {
                            // Sold and cancelled or expired lots all send "auctionClaim" with the
                            // lot id; only the wording differs.
                            onUpdate(GameCommands.request(state, "auctionClaim", "id" to lot.getString("id")))
                        }
                    }
                    "ACTIVE" -> MainButton("Снять с продажи", !busy) {
                        // The lot is copied through its string form so the "operation" tag is not
                        // written into the object held inside data.
                        buyLot = JSONObject(lot.toString()).put("operation", "auctionCancel")
                    }
                    "CANCELLED", "EXPIRED" -> {
                        Text(if (status == "EXPIRED") "Срок продажи истёк" else "Снято с продажи", color = muted)
                        MainButton("Забрать предмет", !busy) {
                            onUpdate(GameCommands.request(state, "auctionClaim", "id" to lot.getString("id")))
                        }
                    }
                }
            }
        }
        if (tab == 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Clearing data shows the loading text until the new page arrives. The page key
                // change restarts polling for that page.
                TextButton(onClick = { page -= 1; data = null }, enabled = !busy && page > 0) {
                    Text("Назад", color = gold)
                }
                // Besides needing more than 20 lots, the next button is also disabled once the
                // page index reaches 10 000.
                Text("Страница ${page + 1}", color = muted)
                // More than 20 lots returned means a further page exists.
                TextButton(
                    onClick = { page += 1; data = null },
                    enabled = !busy &&
                        (lots?.length() ?: 0) > 20 &&
                        page < 10_000
                ) { Text("Вперёд", color = gold) }
            }
        }
    }

    // Opened by tapping any item row on any tab; it shows the full card of the item.
    detail?.let { item ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = { TextButton(onClick = { detail = null }) { Text("Закрыть") } },
            title = { Text(item.title) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ItemArtwork(item, Modifier.size(180.dp))
                    Text("${item.quality.title} · ${item.slot.title} · Уровень ${item.requiredLevel}", color = gold)
                    Text(item.description)
                    Text(item.bonuses, color = gold)
                    Text(LootAffixes.description(item), color = gold)
                    Text("Вес: ${weightText(item.weightGrams)}")
                }
            }
        )
    }

    // Free count is recomputed on each recomposition, so the limit follows inventory changes while
    // the dialog is open.
    sellFor?.let { item ->
        val free = (hero.inventory[item.id] ?: 0) - hero.equipment.values.count { it == item.id }
        // Empty or non-numeric text becomes 0, which keeps the confirm button disabled.
        val count = countText.toIntOrNull() ?: 0
        val price = priceText.toLongOrNull() ?: 0
        // Confirm needs count in 1..min(1000, free), which is an empty range when free is 0, and a
        // price in 1..1 000 000 000. The dialog closes before the command is sent.
        AlertDialog(
            onDismissRequest = { sellFor = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        sellFor = null
                        onUpdate(GameCommands.request(state, "auctionList", "item" to item.id, "count" to count, "price" to price))
                    },
                    enabled = !busy && count in 1..minOf(1000, free) &&
                        price in 1..1_000_000_000L
                ) { Text("Выставить") }
            },
            dismissButton = { TextButton(onClick = { sellFor = null }) { Text("Отмена") } },
            title = { Text("Выставить на аукцион") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(item.title, color = gold)
                    Text("Свободно: $free шт.")
                    // The field accepts up to 4 digits (so up to 9999), but the confirm check
                    // still caps the count at 1000.
                    OutlinedTextField(countText, { text -> if (text.length <= 4 && text.all { it.isDigit() }) countText = text }, label = { Text("Количество") }, singleLine = true)
                    // Ten digits fit in a Long, and the range check rejects anything above 1 000
                    // 000 000. For proceeds, a price of 1000 loses 1000 / 20 = 50 and yields 950,
                    // while a price of 19 loses 19 / 20 = 0 and yields the full 19.
                    OutlinedTextField(priceText, { text -> if (text.length <= 10 && text.all { it.isDigit() }) priceText = text }, label = { Text("Цена") }, singleLine = true)
                    // The seller gets the price minus the 5% fee, rounded down.
                    Text("Цена: от 1 до 1 000 000 000. После продажи получишь ${price - price / 20} золота.")
                }
            }
        )
    }

    // A single dialog serves both buying and cancelling. The confirm button sends "auctionCancel"
    // or "auctionBuy" with the lot id, depending on the tag.
    buyLot?.let { lot ->
        val cancel = lot.optString("operation") == "auctionCancel"
        AlertDialog(
            onDismissRequest = { buyLot = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        buyLot = null
                        onUpdate(
                            GameCommands.request(
                                state,
                                if (cancel) "auctionCancel" else "auctionBuy",
                                "id" to lot.getString("id")
                            )
                        )
                    },
                    enabled = !busy
                ) { Text(if (cancel) "Снять" else "Купить") }
            },
            dismissButton = { TextButton(onClick = { buyLot = null }) { Text("Отмена") } },
            title = { Text(if (cancel) "Снять лот?" else "Купить лот?") },
            text = {
                Text(
                    if (cancel)
                        "Лот исчезнет из продажи. Затем нажми «Забрать предмет» в своих лотах."
                    else
                        "${Items.get(lot.getString("item")).title} × ${lot.getInt("count")}\n" +
                            "Всего: ${lot.getLong("price")} золота. Предметы попадут в сумку."
                )
            }
        )
    }
}

/**
 * Clickable row showing the item artwork and "title × count" in the quality colour; tapping it
 * calls onClick, which the screen uses to open the detail dialog.
 */
@Composable
private fun AuctionItem(item: Item, count: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        ItemArtwork(item, Modifier.size(56.dp))
        Column {
            Text("${item.title} × $count", color = qualityColor(item.quality))
            Text("Описание ›", color = muted)
        }
    }
}

private val refreshLotsLabel: @Composable RowScope.() -> Unit = { Text("Обновить лоты") }

private val findInBagLabel: @Composable () -> Unit = { Text("Найти в сумке") }

private val backLabel: @Composable RowScope.() -> Unit = { Text("Назад") }

private val nextLabel: @Composable RowScope.() -> Unit = { Text("Далее") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

private val placeFor24HoursLabel: @Composable () -> Unit = { Text("Выставить на 24 часа") }

private val quantityLabel: @Composable () -> Unit = { Text("Количество (до 1000)") }

private val goldForWholeLotLabel: @Composable () -> Unit = { Text("Золото за ВЕСЬ лот") }

private val placeLabel: @Composable RowScope.() -> Unit = { Text("Выставить") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

private val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
