/*
 * A Compose DisposableEffect result that removes the given observer from its lifecycle when the
 * effect is disposed.
 */
package com.calvelix.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() = lifecycle.removeObserver(observer)
}
