/*
 * Holds composable label lambdas created once: the RowScope ones fill row content slots such as
 * button bodies, and the LazyItemScope ones are emitted as lazy-list items.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCoopInterfaceKt {

	/**
	 * Being object fields, these lambdas keep one instance across recompositions.
	 */
	internal val battleLootLabel: @Composable RowScope.() -> Unit = {
		Text("В бою · Добыча на локации")
	}

	internal val openInventoryLabel: @Composable RowScope.() -> Unit = {
		Text("Открыть инвентарь · освободить место")
	}

	internal val pickUpLabel: @Composable RowScope.() -> Unit = {
		Text("Подобрать")
	}

	internal val backToBattleLabel: @Composable RowScope.() -> Unit = {
		Text("‹ В бою")
	}

	internal val retreatLabel: @Composable RowScope.() -> Unit = {
		Text("Отступить")
	}

	internal val supportTargetHintText: @Composable LazyItemScope.() -> Unit = {
		Text(
			"Цель поддержки: нажми на участника",
			color = gold,
			fontSize = 12.sp,
		)
	}

	/**
	 * The divider comes first so the log title is set apart from the items above it.
	 */
	internal val battleLogTitle: @Composable LazyItemScope.() -> Unit = {
		HorizontalDivider()
		Text("Журнал боя", color = gold)
	}

}
