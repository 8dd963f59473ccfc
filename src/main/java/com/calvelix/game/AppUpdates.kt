/*
 * Wires app self-updates and the game-resource download into Compose around one AppUpdater and the
 * ArtUpdates object. rememberAppUpdater creates the updater once per application context, reports
 * the lifecycle's resumed state to it, and runs its check. It then polls until checking and
 * downloading are both false, and only then starts ArtUpdates. Until ArtUpdates.ready is true, a
 * full-screen dialog that cannot be dismissed covers the app and shows resource progress.
 * UpdatePrompt offers the app update, and KeepUpdateScreenAwake keeps the display on while either
 * download runs.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.delay

// Reads the whole stream, refusing responses larger than 16 KiB.
internal fun InputStream.readBytesLimited(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(2048)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The size check runs before each write, so a stream of exactly 16384 bytes passes and one
        // more byte throws. For example, 15000 bytes already buffered plus a read of 2048 gives
        // 17048 and throws.
        if (output.size() + read > 16384) {
            throw IllegalArgumentException("Некорректный ответ сервера обновлений.")
        }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

@Composable
private fun KeepUpdateScreenAwake(active: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, active) {
        // The earlier flag is saved so dispose can restore it. The restore happens only when this
        // effect set the flag, so an inactive instance never changes the view's setting.
        val previous = view.keepScreenOn
        if (active) view.keepScreenOn = true
        onDispose { if (active) view.keepScreenOn = previous }
    }
}

@Composable
fun rememberAppUpdater(): AppUpdater {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Because remember is keyed on the context, initializeDiagnostics runs once per context,
    // before the updater is built. The stored true only lets remember hold a value.
    remember(context) { initializeDiagnostics(context); true }
    // The updater gets this composition's coroutine scope, so its work is tied to this call site
    // staying composed.
    val updater = remember(context) { AppUpdater(context, scope) }
    KeepUpdateScreenAwake(updater.downloading || ArtUpdates.running)

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, updater) {
        // The observer ignores the event kind and recomputes the resumed flag from the lifecycle's
        // current state on every event.
        val observer = LifecycleEventObserver { _, _ ->
            updater.resumed(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        // The current state is also pushed at once, so the updater has a value before any event
        // arrives.
        updater.resumed(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Resource downloads start only once the app update check/download is finished.
    LaunchedEffect(updater) {
        updater.check()
        // After check() returns, this waits 500 ms and then polls every 500 ms. ArtUpdates starts
        // only once a poll sees both flags false.
        delay(500)
        while (updater.checking || updater.downloading) delay(500)
        ArtUpdates.start(context, scope)
    }
    ResourceDownloadGate(updater)
    return updater
}

@Composable
fun UpdateButton(updater: AppUpdater) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    TextButton(onClick = { updater.check(true) }, enabled = !updater.checking) {
        Text(if (updater.checking) "Проверяем обновления…" else if (updater.downloading) "Скачивание обновления…" else "Проверить обновления")
    }
    updater.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    ArtUpdates.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // The button cancels a running resource download or starts a new one. It is disabled while the
    // app update is downloading.
    TextButton(onClick = { if (ArtUpdates.running) ArtUpdates.cancel() else ArtUpdates.start(context, scope) }, enabled = !updater.downloading) { Text("Обновить") }
}

@Composable
fun UpdatePrompt(updater: AppUpdater, allowed: Boolean) {
    // SideEffect runs after every successful composition, so the updater always holds the latest
    // allowed value.
    SideEffect { updater.uiAllowed(allowed) }
    // maybeInstall runs again whenever allowed or ready changes.
    LaunchedEffect(allowed, updater.ready) { updater.maybeInstall() }
    val offer = updater.offer
    if (!allowed || !updater.show || offer == null) return
    AlertDialog(
        onDismissRequest = { updater.dismiss() },
        confirmButton = {
            if (updater.downloading) {
                TextButton(onClick = { updater.cancel() }) { Text("Отмена") }
            } else {
                TextButton(onClick = { if (updater.ready) updater.install() else updater.download() }) {
                    Text(if (updater.ready) "Установить" else "Продолжить")
                }
            }
        },
        dismissButton = { TextButton(onClick = { updater.dismiss() }) { Text(if (updater.downloading) "Свернуть окно" else "Позже") } },
        title = { Text("Обновление ${offer.name}") },
        text = {
            KeepUpdateScreenAwake(updater.downloading || ArtUpdates.running)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(updater.status ?: "Новая версия доступна.")
                if (updater.downloading) {
                    Text("Пока игра открыта, экран не погаснет. Дождись завершения загрузки.")
                }
                if (updater.downloading) {
                    // The lambda is remembered per updater and offer and reads downloaded each
                    // time the bar draws. For example, 3 MiB of 12 MiB gives 0.25.
                    val progress = remember(updater, offer) {
                        { (updater.downloaded.toFloat() / offer.bytes).coerceIn(0f, 1f) }
                    }
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                    // The downloaded size rounds down, while the total rounds up to whole MiB. For
                    // example, 5,000,000 bytes shows as (5,000,000 + 1,048,575) / 1,048,576 = 5.
                    Text("${updater.downloaded / 1_048_576} / ${(offer.bytes + 1_048_575) / 1_048_576} МБ · ${(updater.downloaded * 100 / offer.bytes).coerceIn(0, 100)}%")
                }
                if (updater.ready) Text("Android попросит подтвердить установку. Аккаунт и персонажи сохранятся.")
            }
        }
    )
}

@Composable
private fun ResourceDownloadGate(updater: AppUpdater) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Once resources are ready, the gate renders nothing, so the app shows through.
    if (ArtUpdates.ready) return

    // The empty onDismissRequest, together with back press and outside clicks being disabled,
    // keeps this dialog open until ArtUpdates.ready becomes true.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        KeepUpdateScreenAwake(ArtUpdates.running || updater.downloading)
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text("Загрузка ресурсов игры", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(20.dp))
                Text("Подготавливаем изображения мира, предметов и героев. После загрузки игра откроется автоматически.")
                Spacer(Modifier.height(16.dp))
                // The bar is determinate only when the total is positive, which keeps the lambda
                // from dividing by zero. Otherwise an indeterminate bar is shown.
                if (ArtUpdates.total > 0L) {
                    // The lambda has no keys because it reads ArtUpdates' current values on every
                    // draw.
                    val progress = remember {
                        { (ArtUpdates.downloaded.toFloat() / ArtUpdates.total).coerceIn(0f, 1f) }
                    }
                    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
                    Text("${ArtUpdates.downloaded / 1_048_576} / ${(ArtUpdates.total + 1_048_575) / 1_048_576} МБ")
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(16.dp))
                Text(ArtUpdates.status ?: "Проверяем обновления игры…")
                if (ArtUpdates.running) {
                    Spacer(Modifier.height(12.dp))
                    Text("Пока игра открыта, экран не погаснет. При повторном запуске загрузка продолжится.")
                } else if (!updater.checking && !updater.downloading) {
                    TextButton(onClick = { ArtUpdates.start(context, scope) }) { Text("Запустить") }
                }
            }
        }
    }
}
