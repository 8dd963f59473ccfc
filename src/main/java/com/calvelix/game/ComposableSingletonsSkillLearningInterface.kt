/*
 * Holds fixed Compose text lambdas for a skill-learning screen: button labels for confirm, cancel,
 * learn, back, free-slot and close, plus a redistribution question and a learning-cost notice.
 * Lambdas with a RowScope receiver fit Row-scoped button content, and the plain ones fit text
 * slots such as dialog titles and bodies.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSkillLearningInterface {
    val confirmLabel: @Composable (RowScope.() -> Unit) = {
        Text("Подтвердить")
    }
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отмена")
    }
    val redistributeQuestionText: @Composable (() -> Unit) = {
        Text("Перераспределить навыки?")
    }
    val learnLabel: @Composable (RowScope.() -> Unit) = {
        Text("Изучить")
    }
    /**
     * The costs shown here (one skill point to learn, 200 gold to redistribute at the mentor) are
     * display text only, and nothing in this object enforces them.
     */
    val learnCostText: @Composable (() -> Unit) = {
        Text("Будет потрачено 1 очко навыка. После изучения поставь приём в боевой слот. Перераспределить очки можно у наставника за 200 золота.")
    }
    val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Назад")
    }
    val freeSlotLabel: @Composable (RowScope.() -> Unit) = {
        Text("Освободить слот")
    }
    val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Закрыть")
    }
}
