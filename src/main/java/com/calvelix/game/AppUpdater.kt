/*
 * Checks a remote endpoint for a newer build of the game, downloads the APK into the cache,
 * verifies it, and hands it to the Android package installer, publishing progress and messages
 * through Compose state. check fetches and parses the update info, compares its version code and
 * certificate with the installed package, then calls download. download streams the file through
 * UpdateDownload.fetch and re-checks the package name, version and signers before marking it
 * ready. Installation happens only when ready, installWhenReady, foreground and allowed all hold.
 * resumed and uiAllowed supply the last two from the host UI, and resumed retries after the user
 * returns from the install-permission settings screen.
 */
package com.calvelix.game

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdater(private val context: Context, private val scope: CoroutineScope) {
    var checking by mutableStateOf(false); private set
    var offer by mutableStateOf<UpdateInfo?>(null); private set
    var show by mutableStateOf(false); private set
    var downloading by mutableStateOf(false); private set
    /**
     * Bytes received so far; it is set to info.bytes once the downloaded file passes verification.
     */
    var downloaded by mutableStateOf(0L); internal set
    var ready by mutableStateOf(false); private set
    var status by mutableStateOf<String?>(null); private set
    var waitingPermission by mutableStateOf(false); private set
    internal val pm = context.packageManager
    /**
     * These flags make PackageInfo carry signing data on both newer and older API levels, so
     * certificates() has input for the installed package and for downloaded archives.
     */
    internal val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    private val pkg = pm.getPackageInfo(context.packageName, flags)
    val installedName: String = pkg.versionName ?: "?"
    /**
     * API 28+ returns the full long version code; older levels widen the int code, so the
     * comparisons in check and download use one numeric scale.
     */
    internal fun version(p: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    // SHA-256 fingerprints of the signing certificates, as lowercase hex
    internal fun certificates(p: PackageInfo): Set<String> = ((if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") p.signatures) ?: emptyArray()).map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) } }.toSet()
    /**
     * Computed once from the installed package. download compares whole sets, so an APK with an
     * extra or missing signer is rejected.
     */
    private val ownCertificates = certificates(pkg)
    // Installs from an app store are updated by that store, not by this updater
    private val fromStore = runCatching { val installer = if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(context.packageName).installingPackageName else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName); installer in setOf("ru.vk.store", "com.android.vending") }.getOrDefault(false)
    private var downloadJob: Job? = null
    /**
     * Stays false until the host calls resumed(true), so no install starts before the screen is in
     * the foreground.
     */
    private var foreground = false
    private var allowed = true
    /**
     * Arms automatic installation. download sets it and dismiss, cancel, failures and maybeInstall
     * clear it.
     */
    private var installWhenReady = false
    private var readyFile: File? = null
    /**
     * Only hides the dialog; a running download continues, but it will not install on its own.
     */
    fun dismiss() { show = false; installWhenReady = false }
    /**
     * Cancelling the job makes download's finally block reset downloading and downloadJob.
     */
    fun cancel() { downloadJob?.cancel(); installWhenReady = false; status = "Загрузка приостановлена. Полученная часть сохранена." }
    fun uiAllowed(value: Boolean) { allowed = value }
    /**
     * On return from the permission screen, a granted permission re-arms installWhenReady.
     * maybeInstall then runs on every call, so a ready update installs as soon as the app is
     * foregrounded.
     */
    fun resumed(value: Boolean) { foreground = value; if (value && waitingPermission) { waitingPermission = false; if (pm.canRequestPackageInstalls()) installWhenReady = true else status = "Разрешение не выдано. Нажми «Установить», когда будешь готов." }; maybeInstall() }
    /**
     * The flag is cleared before install() so that repeated resume events do not reopen the
     * installer.
     */
    fun maybeInstall() { if (ready && installWhenReady && foreground && allowed) { installWhenReady = false; install() } }
    fun check(manual: Boolean = false) {
        if (checking) return
        if (downloading) { show = true; return }
        // Store installs get a message only on a manual check; automatic checks return quietly.
        if (fromStore) { if (manual) status = "Эта версия установлена из магазина приложений. Обнови её через этот магазин."; return }
        checking = true
        scope.launch {
            try {
                // Redirects are off and any code other than 200, including 3xx, fails the require.
                // Its message then becomes the status through the catch below.
                val info = withContext(Dispatchers.IO) { val connection = URL("https://updates.example/api/client/update").openConnection() as HttpURLConnection; try { connection.connectTimeout = 10_000; connection.readTimeout = 10_000; connection.instanceFollowRedirects = false; connection.setRequestProperty("Accept", "application/json"); require(connection.responseCode == 200) { "Сервер обновлений недоступен." }; UpdateInfo.parse(connection.inputStream.use { it.readBytesLimited() }.toString(Charsets.UTF_8)) } finally { connection.disconnect() } }
                // No newer version: drop any previously downloaded update files
                if (info == null || info.code <= version(pkg)) { if (manual) status = "Установлена последняя версия."; offer = null; ready = false; readyFile = null; withContext(Dispatchers.IO) { File(context.cacheDir, "bp_updates").listFiles()?.filter(File::isFile)?.forEach(File::delete) }; return@launch }
                // Rejects an offer whose declared certificate is not one of the installed signers,
                // before anything is downloaded.
                if (info.certificate !in ownCertificates) throw IllegalArgumentException("Обновление подписано другим ключом. Не удаляй игру; сообщи разработчику.")
                // download starts automatically, so a successful check leads straight into
                // fetching.
                offer = info; show = true; status = null; download()
            } catch (error: CancellationException) { throw error } catch (error: Exception) { DiagnosticLog.record("update_check", "LOCAL_ERROR", 0, "UPDATE_CHECK_FAILED"); status = error.message ?: "Не удалось проверить обновления. Нажми «Проверить обновления»." }
            finally { checking = false }
        }
    }
    fun download() {
        if (downloading) return
        val info = offer ?: return
        // Every run starts from zero progress with no ready file. installWhenReady is set so that
        // a finished download installs without another tap.
        downloading = true; downloaded = 0L; ready = false; readyFile = null; status = "Скачиваем обновление…"; show = true; installWhenReady = true
        downloadJob = scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // Captured so the check lambda passed to fetch throws CancellationException
                    // once cancel() cancels this job.
                    val jobContext = coroutineContext
                    // downloaded is Compose state, so each progress value is posted to the main
                    // dispatcher rather than written from the IO thread.
                    var lastProgress = 0L
                    // Progress is published at most every 200 ms, and always on completion
                    UpdateDownload.fetch(URL("https://updates.example${info.path}"), File(context.cacheDir, "bp_updates"), info, { jobContext.ensureActive() }) { given -> val now = System.nanoTime(); if (now - lastProgress > 200_000_000L || given == info.bytes) { lastProgress = now; scope.launch(Dispatchers.Main.immediate) { downloaded = given } } }.also { downloadedFile ->
                        // The APK must be this game, the offered version, and signed with the installed game's keys
                        try { val archive = pm.getPackageArchiveInfo(downloadedFile.absolutePath, flags) ?: throw IllegalStateException("Android не распознал APK. Нужна новая сборка от разработчика."); if (archive.packageName != context.packageName || version(archive) != info.code) throw IllegalArgumentException("В APK другая игра или версия. Установка отменена."); val certs = certificates(archive); if (certs != ownCertificates || info.certificate !in certs) throw IllegalArgumentException("Подпись APK не совпадает с установленной игрой. Установка отменена.") } catch (error: Exception) { downloadedFile.delete(); throw error }
                    }
                }
                // The file is verified at this point. maybeInstall installs immediately only if
                // the user has not dismissed or cancelled and the app is in the foreground.
                readyFile = file; ready = true; downloaded = info.bytes; status = "Обновление проверено и готово к установке."; maybeInstall()
            } catch (error: CancellationException) { throw error } catch (error: Exception) { DiagnosticLog.record("update_download", "LOCAL_ERROR", 0, "UPDATE_DOWNLOAD_FAILED"); installWhenReady = false; status = error.message ?: "Загрузка не завершена. Повтори попытку." }
            finally { downloading = false; downloadJob = null }
        }
    }
    fun install() {
        val file = readyFile ?: return
        // The cache can be cleared by the system between download and install, so the file's
        // presence is rechecked.
        if (!file.isFile) { ready = false; status = "Файл обновления удалён системой. Скачай его повторно."; return }
        try {
            // waitingPermission lets resumed() retry the install after the user returns from the
            // settings screen.
            if (!pm.canRequestPackageInstalls()) { waitingPermission = true; status = "Разреши установку обновлений из CalveLix, затем вернись в игру."; context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
            // The authority must match a FileProvider configured with this package-derived name;
            // otherwise getUriForFile throws and the catch below reports it.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
            // The read grant together with clipData lets the installer read the cached file
            // through the content URI.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION).also { intent -> intent.clipData = ClipData.newRawUri("CalveLix update", uri) })
            status = "Подтверди обновление в системном окне Android. После установки открой игру."
        } catch (error: Exception) { DiagnosticLog.record("update_install", "LOCAL_ERROR", 0, "INSTALLER_OPEN_FAILED"); waitingPermission = false; status = "Не удалось открыть установщик Android. ${error.message ?: "Попробуй ещё раз."}" }
    }
}
