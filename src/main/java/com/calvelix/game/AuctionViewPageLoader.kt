/*
 * Fetches one auction page from OnlineClient, given the page number plainly or held in a
 * MutableState.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

/**
 * Reads page.value once, at call time.
 */
internal suspend fun loadAuctionPage(client: OnlineClient, page: MutableState<Int>) =
    client.auction(page.value)

/** AuctionView passes the page number itself. */
internal suspend fun loadAuctionPage(client: OnlineClient, page: Int) = client.auction(page)
