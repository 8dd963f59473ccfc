package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Composable singleton lambdas for PartyScreenKt.
 */
object ComposableSingletonsPartyScreenKt {
    /**
     * Lambda-1: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val toChatLabel: @Composable RowScope.() -> Unit = {
        Text(text = "В чат")
    }

    /**
     * Lambda-2: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val createGroupLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Создать группу")
    }

    /**
     * lambda-3: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val makeLeaderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Назначить лидером", fontSize = 12.sp)
    }

    /**
     * Lambda-4: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val expelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Исключить", fontSize = 12.sp)
    }

    /**
     * Lambda-5: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val leaveGroupLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Выйти из группы")
    }

    /**
     * Lambda-6: LazyItemScope.() -> Unit
     * type: LazyItemScope.() -> Unit
     */
    internal val awaitingReplyTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Ожидаем ответа", color = Gold)
    }

    /**
     * Lambda-7: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val cancelInviteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отменить")
    }

    /**
     * Lambda-8: LazyItemScope.() -> Unit
     * type: LazyItemScope.() -> Unit
     */
    internal val invitationsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Приглашения", color = Gold)
    }

    /**
     * Lambda-9: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Принять")
    }

    /**
     * Lambda-10: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val declineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отклонить")
    }

    /**
     * Lambda-11: LazyItemScope.() -> Unit
     * type: LazyItemScope.() -> Unit
     */
    internal val joinAlliesHintText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Присоединяйся к союзникам через раздел «В бою» или нападай на другого противника. Здоровье здесь показано по последнему сохранённому состоянию.",
            color = Muted,
            fontSize = 12.sp
        )
    }

    /**
     * lambda-12: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val retryActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить действие")
    }

    /**
     * Lambda-13: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * lambda-14: RowScope.() -> Unit
     * type: RowScope.() -> Unit
     */
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подтвердить")
    }

    /**
     * lambda-15: () -> Unit
     * type: () -> Unit
     */
    internal val groupTitle: @Composable () -> Unit = {
        Text(text = "Группа")
    }
}
