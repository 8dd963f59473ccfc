/*
 * Builds a bug report and lets the tester share it. A Compose button collects the app version,
 * device and Android details and a snapshot of DiagnosticLog, then opens a dialog. In the dialog
 * the tester adds a description, can preview the full text, and can copy it to the clipboard or
 * pass it to the system share chooser. The button calls initializeDiagnostics right before taking
 * the snapshot. All UI state lives in remembered Compose variables.
 */
package com.calvelix.game

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import java.util.Date
import java.util.UUID

/**
 * Attaches DiagnosticLog to a private SharedPreferences store. It passes the version code, the
 * stored "events" text (empty when the key is absent) and a callback that writes saved text back
 * asynchronously through apply(). Any exception before attach is swallowed by runCatching, and
 * then attach is never called.
 */
fun initializeDiagnostics(context: Context) {
    val appContext = context.applicationContext
    runCatching {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode exists only from API 28 (P), so older devices fall back to the int
        // versionCode widened to Long.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        val preferences = appContext.getSharedPreferences("bp_diagnostics", Context.MODE_PRIVATE)
        DiagnosticLog.attach(version, preferences.getString("events", "").orEmpty()) { saved ->
            preferences.edit().putString("events", saved).apply()
        }
    }
}

/**
 * The six remembered values survive recomposition but reset once this composable leaves the
 * composition.
 */
@Composable
fun ReportProblemButton() {
    val context = LocalContext.current
    var visible by remember { mutableStateOf(false) }
    var testerProblem by remember { mutableStateOf("") }
    var report by remember { mutableStateOf("") }
    var reportId by remember { mutableStateOf("") }
    var detailsVisible by remember { mutableStateOf(false) }
    var sendStatus by remember { mutableStateOf("") }

    TextButton(
        onClick = {
            initializeDiagnostics(context)
            reportId = UUID.randomUUID().toString().take(8).uppercase()
            val version = runCatching {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
                "${info.versionName} ($code)"
            }.getOrDefault("не определена")
            report = buildString {
                appendLine("CalveLix: отчёт #$reportId")
                appendLine("Версия: $version")
                appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("Android: ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}")
                appendLine("Время: ${Date()}")
                appendLine()
                append(DiagnosticLog.snapshot())
            }
            sendStatus = ""
            detailsVisible = false
            visible = true
        },
        content = {
            Text(
                text = "Сообщить о баге",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    )

    if (visible) {
        // This is rebuilt on each recomposition, so the preview, copy and send always use the
        // current description. A blank or whitespace-only description becomes "Не указано".
        val completeReport = buildString {
            append(report)
            appendLine()
            appendLine()
            appendLine("Описание тестера:")
            append(testerProblem.trim().ifEmpty { "Не указано" })
        }
        AlertDialog(
            onDismissRequest = { visible = false },
            title = { Text("Сообщить о проблеме") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Что ты делал, что ожидал и что произошло? Укажи, как повторить проблему.")
                    OutlinedTextField(
                        value = testerProblem,
                        onValueChange = { testerProblem = it.take(3000) },
                        label = { Text("Описание проблемы") },
                        maxLines = 7,
                        minLines = 3
                    )
                    Text("Отчёт содержит версию, модель телефона и последние технические действия. Пароли, токены, имена персонажей и чаты автоматически не добавляются. Не вводи пароль в описание.")
                    TextButton(onClick = { detailsVisible = !detailsVisible }) {
                        Text(if (detailsVisible) "Скрыть отчёт" else "Посмотреть отчёт")
                    }
                    // The preview shows the same completeReport text that copy and send use.
                    if (detailsVisible) Text(completeReport)
                    TextButton(
                        onClick = {
                            runCatching {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("CalveLix #$reportId", completeReport))
                            }.onSuccess { sendStatus = "Отчёт скопирован." }
                             .onFailure { sendStatus = "Не удалось скопировать отчёт." }
                        },
                        content = {
                            Text(
                                text = "Скопировать отчёт",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    )
                    Text("Выбери разработчика в мессенджере. Скриншот можно прикрепить там же. Ничего не отправляется автоматически.")
                    // Status appears only after a copy or send attempt, because each new report
                    // opening clears it.
                    if (sendStatus.isNotEmpty()) Text(sendStatus)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching {
                            // If no app accepts the plain-text share or startActivity throws,
                            // onFailure asks the tester to copy the report instead.
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, "CalveLix #$reportId")
                                putExtra(Intent.EXTRA_TEXT, completeReport)
                            }
                            context.startActivity(Intent.createChooser(intent, "Отправить отчёт"))
                        }.onSuccess { sendStatus = "Выбери получателя и отправь отчёт в выбранном приложении." }
                         .onFailure { sendStatus = "Не удалось открыть отправку. Скопируй отчёт." }
                    },
                    content = { Text("Отправить") }
                )
            },
            dismissButton = { TextButton(onClick = { visible = false }, content = { Text("Закрыть") }) }
        )
    }
}
