package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda captures nothing, so one shared instance serves every call site and recomposition
 * reuses it instead of allocating anew.
 */
internal object ComposableSingletonsCoopInterfaceKt {

	internal val `lambda$948246234`: @Composable RowScope.() -> Unit = {
		Text("В бою · Добыча на локации")
	}

	internal val `lambda$-970610364`: @Composable RowScope.() -> Unit = {
		Text("Открыть инвентарь · освободить место")
	}

	internal val `lambda$603069109`: @Composable RowScope.() -> Unit = {
		Text("Подобрать")
	}

	internal val `lambda$-538303749`: @Composable RowScope.() -> Unit = {
		Text("‹ В бою")
	}

	internal val `lambda$1765645796`: @Composable RowScope.() -> Unit = {
		Text("Отступить")
	}

	internal val `lambda$-896969337`: @Composable LazyItemScope.() -> Unit = {
		Text(
			"Цель поддержки: нажми на участника",
			color = gold,
			fontSize = 12.sp,
		)
	}

	/**
	 * Divider and heading form one lazy item, so they always scroll and appear together.
	 */
	internal val `lambda$-1272630288`: @Composable LazyItemScope.() -> Unit = {
		HorizontalDivider()
		Text("Журнал боя", color = gold)
	}

}
