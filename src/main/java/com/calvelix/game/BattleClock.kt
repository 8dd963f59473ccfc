package com.calvelix.game

/**
 * Авторитет времени боя — чистые функции.
 *
 * Состояние хранит `turnDeadline` (когда истечёт ход) и `enemyActsAt` (когда ударит враг).
 * `catchUp` доигрывает все события, наступившие к текущему моменту.
 */
object BattleClock {

    /** Срок одного хода. */
    const val TURN_MILLIS = 20_000L

    /** Момент ближайшего события: удар врага (если его черёд) или конец хода —
     * что раньше. */
    fun eventAt(b: Battle): Long = if (b.enemyTurn && b.enemyActsAt > 0L)
        /**
         * An enemyActsAt of 0 means no strike is scheduled.
         */
        minOf(b.enemyActsAt, b.turnDeadline) else b.turnDeadline

    /** Запускает часы хода, если бой активен и они ещё не запущены. */
    fun arm(state: GameState, now: Long): GameState {
        val b = state.battle ?: return state
        // A nonzero deadline means the clock is already running, so calling again changes nothing.
        if (b.status != BattleStatus.ACTIVE || b.turnDeadline != 0L) return state
        return state.copy(battle = b.copy(turnDeadline = now + TURN_MILLIS))
    }

    /** Действие по истечении времени: -3 в ход врага, иначе -2; момент — ближайшее событие боя. */
    private fun expireTurn(now: Long, state: GameState): GameState = BattleEngine.act(
        state,
        if (state.battle?.enemyTurn == true) -3 else -2,
        at = state.battle?.let { eventAt(it) } ?: now
    )

    /**
     * Доигрывает через [timeout] все события боя, наступившие к [now]. После каждого события
     * часы хода перезапускаются от его момента, а при поражении герой возвращается после боя.
     */
    fun catchUp(
        state: GameState,
        now: Long,
        timeout: (GameState) -> GameState = { expireTurn(now, it) },
    ): GameState {
        var s = state
        while (true) {
            val b = s.battle ?: break
            if (b.status != BattleStatus.ACTIVE || b.turnDeadline == 0L) break
            // Stop once the next event (enemy strike or turn end) is still in the future; every
            // overdue event is replayed in time order.
            if (now < eventAt(b)) break
            val at0 = eventAt(b)
            val turn = timeout(s)
            // An unchanged state means the timeout did nothing, so stop instead of looping
            // forever.
            if (turn == s) break
            val tb = turn.battle ?: return turn
            val tHero = turn.hero
            // The next deadline counts from the event moment, not from now. With deadline 20000
            // and now 65000, turns expire at 20000, 40000 and 60000, leaving deadline 80000.
            s = turn.copy(
                hero = tHero?.copy(doomAt = if (tb.status == BattleStatus.ACTIVE) 0L else at0),
                battle = tb.copy(
                    turnDeadline = if (tb.status == BattleStatus.ACTIVE) at0 + TURN_MILLIS else 0L
                )
            )
            if (tb.status == BattleStatus.DEFEAT) s = TravelEngine.returnAfterBattle(s, at0)
        }
        return s
    }

    fun act(state: GameState, index: Int, now: Long): GameState {
        // Indices below -1 are accepted only if they map to a potion action.
        if (index < -1 && Potions.byAction(index) == null) return state
        val caught = catchUp(state, now)
        // If any overdue event fired, the player's action is dropped and only the caught-up state
        // is returned.
        if (caught != state) return caught
        val after = BattleEngine.act(state, index, at = now)
        // A rejected action leaves the turn clock as it was.
        if (after == state) return state
        val b = after.battle ?: return after
        val hero = after.hero
        val timed = after.copy(
            hero = hero?.copy(
                doomAt = if (b.status == BattleStatus.ACTIVE) 0L else now
            ),
            battle = b.copy(
                turnDeadline = if (b.status == BattleStatus.ACTIVE) now + TURN_MILLIS else 0L
            )
        )
        return if (b.status == BattleStatus.DEFEAT) TravelEngine.returnAfterBattle(timed, now) else timed
    }
}
