/*
 * Online, the client executes the pending command or reloads; offline, the command is applied
 * locally and the result saved.
 */
package com.calvelix.game

fun applyReceivedUpdate(
  online: OnlineClient?,
  next: GameState,
  store: GameStore,
  previous: GameState,
): GameState? {
  if (online != null) return next.command?.let(online::execute) ?: online.load()
  return (
    next.command?.let {
      // Replays the command against previous, not next.
      GameCommands.apply(previous, it, System.currentTimeMillis())
        ?: Regeneration.advance(next, System.currentTimeMillis())
    }
      ?: Regeneration.reconcile(next, System.currentTimeMillis())
    ).also(store::save)
}
