/*
 * Draws the game's vector emblems, title block, travel dialog and destination rows as Compose UI,
 * sharing the gold, paper, muted and background colours. GameGlyph paints every icon on a Canvas
 * from fractional coordinates, and BrandTitle reuses it for its emblem. JourneyDialog keeps its
 * own clock state, which a coroutine refreshes while a journey is shown, and derives a progress
 * fraction and a countdown from the journey's start and arrival times. PlaceRow turns a travel
 * duration into a subtitle and enables its card only while no journey, active battle or busy flag
 * blocks travel.
 */
package com.calvelix.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Paints a rounded dark tile with a faint border, then the figure for kind, all scaled to the
 * canvas. At the default 44 dp size, lines are about 1.5 dp thick, since 0.035 × 44 ≈ 1.54.
 */
@Composable
internal fun GameGlyph(kind: Glyph, modifier: Modifier = Modifier.size(44.dp), tint: Color = gold) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Maps fractions of the canvas to pixels, so (.5, .5) is the centre at any size. x scales
        // by width and y by height, but stroke widths follow width only, so a non-square modifier
        // stretches shapes without changing line thickness.
        fun p(x: Float, y: Float) = Offset(w * x, h * y)
        fun line(a: Float, b: Float, c: Float, d: Float) {
            drawLine(tint, p(a, b), p(c, d), w * 0.035f, StrokeCap.Round)
        }
        // Builds a polygon from fractional points, where the first point moves the pen and the
        // rest draw lines; close() joins the last point back to the first, so callers need not
        // repeat it.
        fun shape(vararg points: Pair<Float, Float>) {
            val path = Path()
            points.forEachIndexed { i, (x, y) ->
                if (i == 0) path.moveTo(w * x, h * y) else path.lineTo(w * x, h * y)
            }
            path.close()
            // The fill is drawn first at 15% alpha and the outline on top, so the outline stays
            // fully visible over the tinted interior.
            drawPath(path, tint.copy(alpha = 0.15f))
            drawPath(path, tint, style = Stroke(w * 0.027f))
        }

        val radius = w * 0.2f
        val border = w * 0.018f
        // The gradient is centred toward the upper left with a radius equal to the width,
        // lightening that corner of the tile; the corner radius is 20% of the width.
        drawRoundRect(
            brush = Brush.radialGradient(
                listOf(Color(0xff49372b), Color(0xff211d22)),
                center = p(.35f, .25f), radius = w
            ),
            cornerRadius = CornerRadius(radius)
        )
        // The border is drawn after the background so it sits on top, in the tint at 28% alpha.
        drawRoundRect(
            tint.copy(alpha = .28f), cornerRadius = CornerRadius(radius),
            style = Stroke(border)
        )
        when (kind) {
            Glyph.CHAT -> {
                shape(.24f to .23f, .64f to .23f, .64f to .75f, .24f to .75f)
                line(.19f, .23f, .29f, .23f); line(.19f, .75f, .29f, .75f)
                line(.31f, .39f, .48f, .39f); line(.31f, .51f, .43f, .51f)
                shape(.47f to .63f, .56f to .34f, .79f to .17f, .72f to .44f)
                line(.45f, .78f, .73f, .27f)
            }
            Glyph.PARTY -> {
                shape(.22f to .17f, .32f to .21f, .76f to .73f, .69f to .79f, .24f to .28f)
                shape(.78f to .17f, .68f to .21f, .24f to .73f, .31f to .79f, .76f to .28f)
                line(.19f, .68f, .35f, .82f); line(.65f, .82f, .81f, .68f)
                shape(.34f to .34f, .5f to .29f, .66f to .34f, .64f to .62f, .5f to .75f, .36f to .62f)
                line(.5f, .4f, .5f, .61f); line(.43f, .5f, .57f, .5f)
            }
            Glyph.WORLD -> {
                drawCircle(tint, w * .28f, p(.5f, .5f), style = Stroke(w * .025f))
                shape(.5f to .14f, .59f to .45f, .5f to .86f, .41f to .55f)
                line(.16f, .5f, .3f, .5f); line(.7f, .5f, .84f, .5f)
            }
            Glyph.HERO -> {
                shape(.23f to .28f, .5f to .16f, .77f to .28f, .72f to .66f, .5f to .86f, .28f to .66f)
                line(.5f, .28f, .5f, .68f); line(.36f, .44f, .64f, .44f)
            }
            Glyph.BAG -> {
                shape(.33f to .2f, .67f to .2f, .59f to .37f, .75f to .59f, .72f to .81f, .28f to .81f, .25f to .59f, .41f to .37f)
                line(.36f, .39f, .66f, .39f); line(.5f, .53f, .5f, .71f); line(.42f, .62f, .58f, .62f)
            }
            Glyph.QUEST -> {
                shape(.26f to .16f, .75f to .16f, .75f to .84f, .26f to .84f, .26f to .16f)
                line(.37f, .35f, .64f, .35f); line(.37f, .5f, .64f, .5f); line(.37f, .65f, .56f, .65f)
            }
            Glyph.SKILLS -> {
                shape(.58f to .12f, .31f to .54f, .48f to .54f, .39f to .87f, .72f to .42f, .55f to .42f)
                line(.19f, .28f, .25f, .34f); line(.77f, .67f, .84f, .74f)
            }
            Glyph.CITY -> {
                shape(.22f to .8f, .22f to .34f, .34f to .34f, .34f to .2f, .46f to .2f, .46f to .34f, .56f to .34f, .56f to .2f, .68f to .2f, .68f to .34f, .78f to .34f, .78f to .8f)
                shape(.41f to .8f, .41f to .59f, .5f to .5f, .59f to .59f, .59f to .8f)
            }
            Glyph.ROAD -> {
                shape(.27f to .83f, .42f to .18f, .57f to .18f, .73f to .83f)
                line(.5f, .27f, .5f, .39f); line(.5f, .52f, .5f, .68f); line(.17f, .36f, .31f, .36f); line(.72f, .58f, .86f, .58f)
            }
            Glyph.CHEST -> {
                shape(.2f to .43f, .3f to .25f, .7f to .25f, .8f to .43f, .8f to .77f, .2f to .77f)
                line(.2f, .47f, .8f, .47f); line(.32f, .29f, .32f, .74f); line(.68f, .29f, .68f, .74f)
                shape(.44f to .42f, .56f to .42f, .56f to .61f, .44f to .61f)
            }
            Glyph.COIN -> {
                // The coin is an outer ring, a thinner inner ring that reuses the tile border
                // width at 40% alpha, and a filled diamond in the middle.
                drawCircle(tint, w * .29f, p(.5f, .5f), style = Stroke(w * .035f))
                drawCircle(tint.copy(alpha = .4f), w * .22f, p(.5f, .5f), style = Stroke(border))
                shape(.5f to .32f, .61f to .5f, .5f to .68f, .39f to .5f)
            }
            Glyph.BEAST -> {
                shape(.24f to .19f, .43f to .33f, .57f to .33f, .76f to .19f, .72f to .67f, .5f to .84f, .28f to .67f)
                line(.34f, .48f, .43f, .53f); line(.57f, .53f, .66f, .48f)
                shape(.44f to .64f, .56f to .64f, .5f to .71f)
            }
            Glyph.INFO -> {
                drawCircle(tint, w * .28f, p(.5f, .5f), style = Stroke(w * .025f))
                drawCircle(tint, w * .027f, p(.5f, .34f))
                line(.5f, .48f, .5f, .68f)
            }
        }
    }
}

/**
 * Stacks the world glyph at 66 dp, the game title, a 180 dp ornament row and a small subtitle,
 * centred and spaced 10 dp apart.
 */
@Composable
internal fun BrandTitle() {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        GameGlyph(Glyph.WORLD, Modifier.size(66.dp))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Below 240 dp of available width the title drops to 30 sp with 1 sp letter spacing,
            // otherwise it is 34 sp with 2 sp, so the long title takes less room on narrow
            // screens.
            val short = maxWidth < 240.dp
            Text("ЧЁРНОЕ ПРОРОЧЕСТВО", textAlign = TextAlign.Center, color = paper,
                fontSize = if (short) 30.sp else 34.sp, fontWeight = FontWeight.Black,
                letterSpacing = if (short) 1.sp else 2.sp)
        }
        Row(Modifier.width(180.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both dividers take weight 1f, so they split evenly whatever remains of the 180 dp
            // after the diamond and the two 12 dp gaps, which keeps the diamond centred.
            HorizontalDivider(Modifier.weight(1f), color = gold.copy(alpha = .35f))
            Text("◆", color = gold, fontSize = 10.sp)
            HorizontalDivider(Modifier.weight(1f), color = gold.copy(alpha = .35f))
        }
        Text("ПРОРОЧЕСТВО ПЕПЛА", color = muted, fontSize = 10.sp, letterSpacing = 2.sp)
    }
}

/**
 * Shows the travel dialog with destination artwork, origin and target names, a progress bar and a
 * countdown; the retry button and the error text appear only when error is non-null.
 */
@Composable
internal fun JourneyDialog(journey: Journey, error: String?, onRetry: () -> Unit) {
    // The state is keyed by journey, so a new journey starts from a fresh reading rather than the
    // previous journey's time.
    val nowState = remember(journey) { mutableStateOf(DisplayClock.now()) }
    // Refreshes the time every 50 ms, recomposing the bar and countdown about 20 times a second;
    // the loop is cancelled when the dialog leaves composition and restarts when journey changes.
    LaunchedEffect(journey) {
        while (true) {
            nowState.value = DisplayClock.now()
            delay(50)
        }
    }
    val now = nowState.value
    // Progress is elapsed time over total time, clamped to 0..1, so the bar is empty before
    // departure and stays full after arrival. For example, startedAt 1000, arrivesAt 5000 and now
    // 2000 give 1000 / 4000 = 0.25.
    val total = journey.arrivesAt - journey.startedAt
    val progress = ((now - journey.startedAt).toFloat() / total).coerceIn(0f, 1f)
    // remaining time in tenths of a second, rounded up
    val remaining = (((journey.arrivesAt - now) + 99) / 100).coerceAtLeast(0L)
    // onDismissRequest does nothing, so back presses and outside taps leave the dialog open until
    // the caller stops showing it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (error != null) TextButton(onClick = onRetry) { Text("Повторить") }
        },
        icon = { LocationArtwork(journey.to, Modifier.fillMaxWidth().height(120.dp)) },
        title = { Text("В пути") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(journey.from.title, color = muted, fontSize = 13.sp)
                Text(journey.to.title, color = paper, fontSize = 19.sp)
                LinearProgressIndicator(progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(5.dp),
                    color = gold, trackColor = background)
                // remaining holds tenths, printed as whole seconds, a comma and one digit. With
                // 1234 left, (1234 + 99) / 100 = 13 gives "Осталось 1,3 с". With 1 left it shows
                // "0,1 с", and at 0 or below it shows "Прибытие…".
                Text(
                    if (remaining > 0L) {
                        "Осталось ${remaining / 10}," + "${remaining % 10} с"
                    } else {
                        "Прибытие…"
                    }, color = muted
                )
                error?.let { Text(it, color = Color(0xffffa398)) }
            }
        }
    )
}

/**
 * Builds a destination card labelled with the travel time from the current place; the same
 * onTravel serves both to open the current place and to travel elsewhere.
 */
@Composable
internal fun PlaceRow(place: Place, state: GameState, busy: Boolean, onTravel: () -> Unit) {
    // The formatting below treats this value as milliseconds, and zero marks the place the player
    // is already at.
    val cost = TravelEngine.duration(state.currentPlace, place)
    // Whole seconds drop the fraction, and other values show one truncated tenth: 3000 gives "3 с
    // в пути", and 2750 gives "2,7 с в пути" because (2750 % 1000) / 100 = 7.
    val subtitle = when {
        cost == 0L -> "Ты здесь"
        cost % 1_000L == 0L -> "${cost / 1_000} с в пути"
        else -> "${cost / 1_000},${(cost % 1_000) / 100} с в пути"
    }
    // enabled requires no busy flag, no journey in progress and no active battle. A null battle
    // yields a null status, which is not ACTIVE, so it does not block.
    DestinationCard(
        place = place,
        subtitle = subtitle,
        actionText = if (cost == 0L) "Открыть" else "Перейти",
        enabled = !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE,
        onOpen = onTravel
    )
}
