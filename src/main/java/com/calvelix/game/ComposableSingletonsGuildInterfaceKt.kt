package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas (button labels and dialog titles) used by the guild screen.
internal object `ComposableSingletons$GuildInterfaceKt` {
  /**
   * Lambdas with a RowScope receiver fit slots that lay out their content in a row, such as button
   * content.
   */
  private var lambda711635042: @Composable RowScope.() -> Unit = {
    Text(text = "‹ К локациям")
  }

  private var lambdaNeg947007413: @Composable RowScope.() -> Unit = {
    Text(text = "Обновить")
  }

  private var lambda9907186: @Composable RowScope.() -> Unit = {
    Text(text = "Отклонить")
  }

  /**
   * Lambdas without a receiver fit plain slots such as a text field label or a dialog title.
   */
  private var lambda124321626: @Composable () -> Unit = {
    Text(text = "Название гильдии")
  }

  private var lambdaNeg1174048499: @Composable () -> Unit = {
    Text(text = "Точное имя персонажа")
  }

  private var lambdaNeg1995164015: @Composable RowScope.() -> Unit = {
    Text(text = "Отозвать")
  }

  private var lambda942033444: @Composable RowScope.() -> Unit = {
    Text(text = "Передать лидерство")
  }

  private var lambda1542862107: @Composable RowScope.() -> Unit = {
    Text(text = "Исключить")
  }

  /**
   * The color is read from MaterialTheme when the text is composed, so it follows the active color
   * scheme rather than a fixed color.
   */
  private var lambda1774300698: @Composable RowScope.() -> Unit = {
    Text(text = "Распустить гильдию", color = MaterialTheme.colorScheme.error)
  }

  private var lambdaNeg425245071: @Composable RowScope.() -> Unit = {
    Text(text = "Покинуть гильдию")
  }

  private var lambdaNeg1965423354: @Composable () -> Unit = {
    Text(text = "Сообщение гильдии")
  }

  private var lambda203205144: @Composable RowScope.() -> Unit = {
    Text(text = "Подтвердить")
  }

  private var lambdaNeg651334314: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  private var lambdaNeg952092431: @Composable () -> Unit = {
    Text(text = "Подтверждение")
  }

  /**
   * Each getter returns the same stored lambda on every call. None of the lambdas capture state,
   * so one instance serves every caller.
   */
  internal fun `getLambda$711635042`(): @Composable RowScope.() -> Unit = lambda711635042

  internal fun `getLambda$_947007413`(): @Composable RowScope.() -> Unit = lambdaNeg947007413

  internal fun `getLambda$9907186`(): @Composable RowScope.() -> Unit = lambda9907186

  internal fun `getLambda$124321626`(): @Composable () -> Unit = lambda124321626

  internal fun `getLambda$_1174048499`(): @Composable () -> Unit = lambdaNeg1174048499

  internal fun `getLambda$_1995164015`(): @Composable RowScope.() -> Unit = lambdaNeg1995164015

  internal fun `getLambda$942033444`(): @Composable RowScope.() -> Unit = lambda942033444

  internal fun `getLambda$1542862107`(): @Composable RowScope.() -> Unit = lambda1542862107

  internal fun `getLambda$1774300698`(): @Composable RowScope.() -> Unit = lambda1774300698

  internal fun `getLambda$_425245071`(): @Composable RowScope.() -> Unit = lambdaNeg425245071

  internal fun `getLambda$_1965423354`(): @Composable () -> Unit = lambdaNeg1965423354

  internal fun `getLambda$203205144`(): @Composable RowScope.() -> Unit = lambda203205144

  internal fun `getLambda$_651334314`(): @Composable RowScope.() -> Unit = lambdaNeg651334314

  internal fun `getLambda$_952092431`(): @Composable () -> Unit = lambdaNeg952092431
}
