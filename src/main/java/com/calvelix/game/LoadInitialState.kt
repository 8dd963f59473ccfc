/*
 * Loads the starting state online or from the store; offline it is armed, reconciled and saved
 * only when changed.
 */
package com.calvelix.game

import kotlin.jvm.internal.Ref

fun loadInitialState(
  online: OnlineClient?,
  store: GameStore,
  resumedPlace: Ref.ObjectRef<String?>,
): GameState? {
  val loaded = online?.load() ?: store.load()
  val prepared = if (online == null) Regeneration.reconcile(
    BattleClock.arm(loaded, System.currentTimeMillis()),
    System.currentTimeMillis(),
  ) else loaded
  // Records the screen to resume when reconciling finished a journey.
  if (loaded.journey != null && prepared.journey == null) resumedPlace.element = prepared.currentPlace.screen
  if (online == null && prepared != loaded) store.save(prepared)
  return prepared
}
