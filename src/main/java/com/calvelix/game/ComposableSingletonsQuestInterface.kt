/*
 * Holds ready-made Compose text lambdas for a prompt that offers to skip the warehouse tutorial: a
 * muted skip label, a confirmation title and body, and skip and stay button labels. Each value is
 * created once with the object, so every use shares one lambda instance.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsQuestInterface {
    /**
     * The RowScope receiver lets this lambda fill a Row-scoped slot, such as a button's content.
     */
    val skipWarehouseLabel: @Composable (RowScope.() -> Unit) = {
        Text("Пропустить обучение складу", color = muted)
    }
    val skipConfirmText: @Composable (() -> Unit) = {
        Text("Пропустить обучение?")
    }
    /**
     * The dialog body says the warehouse and trader stay open and that skipping this step gives no
     * reward.
     */
    val warehouseWarningText: @Composable (() -> Unit) = {
        Text("Склад и торговец останутся доступны. Варн предложит следующее задание. Награда за этот шаг не предусмотрена.")
    }
    val skipLabel: @Composable (RowScope.() -> Unit) = {
        Text("Пропустить")
    }
    val stayLabel: @Composable (RowScope.() -> Unit) = {
        Text("Остаться")
    }
}
