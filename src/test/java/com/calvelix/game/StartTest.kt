package com.calvelix.game

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @Test fun startOpensTheLauncherAtTheResourceGate() {
        screen.onNodeWithText("Загрузка ресурсов игры").assertIsDisplayed()
    }
}
