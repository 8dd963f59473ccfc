/*
 * Downloads and keeps a local set of art resources up to date, and publishes its progress as
 * Compose state. start() opens a shared ArtStore and restores it from disk on the IO dispatcher.
 * It then fetches a manifest and syncs the files against it, trying up to four times with longer
 * waits between tries. The Compose state fields are written on the main dispatcher. Each launch
 * clears running and job in its finally block, so a later start() can run again.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object ArtUpdates {
    /**
     * Volatile because other threads may read it, while it is only assigned inside start().
     */
    @Volatile var store: ArtStore? = null
        private set
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate puts the
     * state writes in the launch body on the main thread.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    var running by mutableStateOf(false); internal set
    var ready by mutableStateOf(false); internal set
    var downloaded by mutableStateOf(0L); internal set
    var total by mutableStateOf(0L); internal set
    var status by mutableStateOf<String?>(null); internal set
    var generation by mutableStateOf(0); internal set

    /**
     * Cancels through the saved handle and sets the status message even when no job is running.
     */
    fun cancel(){ job?.cancel(); status = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430. \u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u0430\u044f \u0447\u0430\u0441\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430." }

    fun start(context: Context, scope: CoroutineScope) {
        // Stops a second concurrent run while the flag is set; the finally block below clears it.
        if (running) return
        // Builds the store once under noBackupFilesDir and reuses it on every later call.
        val st = store ?: ArtStore(File(context.applicationContext.noBackupFilesDir, "bp_art_v1")).also { store = it }
        running = true
        status = "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0440\u0435\u0441\u0443\u0440\u0441\u044b\u2026"
        job = worker.launch {
            try {
                try {
                    // ready reports whether the restored local set is already complete, before any
                    // network access. generation is bumped so observers see that the store
                    // contents may have changed.
                    ready = withContext(Dispatchers.IO) { st.restore(); st.hasCompleteLocalSet() }
                    generation++
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // If restore fails, the network phase is skipped, but finally still resets
                    // running.
                    status = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0440\u0435\u0441\u0443\u0440\u0441\u044b. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443."; return@launch
                }
                // Attempts 0 to 3 give four tries. Failures wait 5, 10 and 15 seconds, so 30
                // seconds in total, and the last failure ends the loop without waiting.
                for (attempt in 0..3) {
                    try {
                        val manifest = withContext(Dispatchers.IO) { ArtStore.readManifest(URL("https://art-host.example/api/client/art/manifest")) }
                        // Captured because the progress and cancel callbacks are not suspend
                        // functions. ensureActive on this context throws once the launch is
                        // cancelled.
                        val jobContext = coroutineContext
                        // Entries that share a hash count once. For example, two 10-byte entries
                        // with the same hash plus a 5-byte entry give a total of 15.
                        total = manifest.entries.distinctBy { it.hash }.sumOf { it.bytes }
                        var lastReport = 0L
                        withContext(Dispatchers.IO) {
                            st.sync(manifest, URL("https://art-host.example"), { jobContext.ensureActive() }) { bytes, totalBytes ->
                                // Throttle progress updates to every 250 ms, but always report completion.
                                val now = System.nanoTime()
                                if (now - lastReport > 250_000_000L || bytes == totalBytes) {
                                    lastReport = now
                                    // The callback runs on an IO thread, so it blocks until the
                                    // main thread has written the Compose state.
                                    runBlocking {
                                        withContext(Dispatchers.Main.immediate) {
                                            downloaded = bytes; total = totalBytes
                                            // Downloaded bytes round down and the total rounds up.
                                            // 3,000,000 of 3,000,000 bytes shows as 2 / 3 MB.
                                            status = "\u0420\u0435\u0441\u0443\u0440\u0441\u044b: ${bytes / 1_048_576L} / ${(totalBytes + 1_048_575L) / 1_048_576L} \u041c\u0411"
                                        }
                                    }
                                }
                            }
                        }
                        generation++; ready = true; downloaded = total; status = "\u0420\u0435\u0441\u0443\u0440\u0441\u044b \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b."
                        break
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        DiagnosticLog.record("art_update", "LOCAL_ERROR", 0, "ART_DOWNLOAD_FAILED", 0)
                        if (attempt == 3) {
                            status = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0440\u0435\u0441\u0443\u0440\u0441\u044b. \u041f\u0440\u043e\u0432\u0435\u0440\u044c \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e, \u0437\u0430\u0442\u0435\u043c \u043d\u0430\u0436\u043c\u0438 \u00ab\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443\u00bb. \u0421\u043a\u0430\u0447\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e."
                            break
                        }
                        val wait = (attempt + 1) * 5
                        status = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043f\u0440\u0435\u0440\u0432\u0430\u043b\u0430\u0441\u044c. \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f \u043f\u043e\u043f\u044b\u0442\u043a\u0430 \u0447\u0435\u0440\u0435\u0437 $wait \u0441\u0435\u043a. \u0421\u043a\u0430\u0447\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e."
                        delay(wait * 1000L)
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike.
                running = false
                job = null
            }
        }
    }
}
