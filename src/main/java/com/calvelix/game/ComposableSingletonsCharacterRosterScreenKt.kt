package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Shared label lambdas for the buttons and the new-character dialog of the character roster screen.
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
internal object `ComposableSingletons$CharacterRosterScreenKt` {
  /**
   * The key is repeated in traceEventStart below, so keep the two equal. Tracking is off because
   * the label reads no state.
   */
  internal val `lambda$746098113` = composableLambdaInstance(746098113, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C55@3084L14:CharacterRosterScreen.kt#ng5lqg")
    // The body is skipped only when bit 4 of changed is set and bit 0 is clear. For example,
    // changed = 16 skips, while 17 or 0 runs the body. Bit 0 is also passed on separately.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        // Both trace calls sit under the same check, so an event is opened and closed only while
        // tracing is active.
        traceEventStart(746098113, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$746098113.<anonymous> (CharacterRosterScreen.kt:55)")
      }
      Text("Играть")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // A skip must still step over the whole group so the Text from the last run stays in place.
      composer.skipToGroupEnd()
    }
    // The block must end with Unit to match the Function3 cast.
    Unit
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-711731383` = composableLambdaInstance(-711731383, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C63@3668L23:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-711731383, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$-711731383.<anonymous> (CharacterRosterScreen.kt:63)")
      }
      Text("Обновить список")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-223797070` = composableLambdaInstance(-223797070, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C64@3748L25:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-223797070, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$-223797070.<anonymous> (CharacterRosterScreen.kt:64)")
      }
      Text("Выйти из аккаунта")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * This lambda has no RowScope, so the mask is 3. For example, changed = 2 skips and 3 runs the
   * body.
   */
  internal val `lambda$-444102767` = composableLambdaInstance(-444102767, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C67@3870L22:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-444102767, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$-444102767.<anonymous> (CharacterRosterScreen.kt:67)")
      }
      Text("Новый персонаж")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1187277730` = composableLambdaInstance(1187277730, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C69@4056L11:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1187277730, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$1187277730.<anonymous> (CharacterRosterScreen.kt:69)")
      }
      Text("Имя")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function2<Composer, Int, Unit>

  /**
   * This lambda shares its source position with the next one, and the distinct keys keep the two
   * apart.
   */
  internal val `lambda$-1267985270` = composableLambdaInstance(-1267985270, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C83@4949L15:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1267985270, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$-1267985270.<anonymous> (CharacterRosterScreen.kt:83)")
      }
      Text("Создать")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-882122868` = composableLambdaInstance(-882122868, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C83@5033L14:CharacterRosterScreen.kt#ng5lqg")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-882122868, changed, -1, "com.calvelix.game.ComposableSingletons\$CharacterRosterScreenKt.lambda\$-882122868.<anonymous> (CharacterRosterScreen.kt:83)")
      }
      Text("Отмена")
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
    Unit
  } as Function3<RowScope, Composer, Int, Unit>
}
