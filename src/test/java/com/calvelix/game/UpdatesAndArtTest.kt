/*
 * Runs the art sync and the app updater under Robolectric against the hosts reached by URL. Art
 * from the manifest must land in a local store byte for byte as bundled. An update check must
 * report the installed release, refuse one signed with another key, and resume a partly downloaded
 * APK.
 */
package com.calvelix.game

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdatesAndArtTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun start() {
        StandIns.start()
        // Withdraws any held release, so the first check finds nothing newer than the installed
        // app.
        UpdateHostStandIn.withdraw()
    }

    @Test fun artSyncFetchesTheBundledArt() {
        val store = ArtStore(File(context.noBackupFilesDir, "art"))
        store.sync(ArtStore.readManifest(URL("https://art-host.example/api/client/art/manifest")), URL("https://art-host.example"))
        assertTrue(store.hasCompleteLocalSet())
        assertArrayEquals(File("src/main/res/drawable/bp_art_boar.png").readBytes(), store.local("drawable/bp_art_boar")!!.readBytes())
    }

    @Test fun updateCheckReadsTheHeldReleaseAndTheApkResumes() {
        fun check() = runBlocking { AppUpdater(context, this).also { it.check(manual = true) } }.status
        assertEquals("Установлена последняя версия.", check())

        val apk = ByteArray(5000) { it.toByte() }
        UpdateHostStandIn.publish(999_999_999, "9.9", apk, "ab".repeat(32))
        // A newer release signed with another key is read in full and refused before any download.
        assertTrue(check()!!.startsWith("Обновление подписано другим ключом"))

        val info = UpdateInfo.parse(URL("https://updates.example/api/client/update").readText())!!
        val directory = File(context.cacheDir, "bp_updates").apply { mkdirs() }
        // Saves the first 1000 of 5000 bytes as the partial file the download uses for this
        // release. fetch must then resume from there and still give all 5000.
        File(directory, "update-${info.code}-${info.sha256.take(12)}.apk.part").writeBytes(apk.copyOf(1000))
        assertArrayEquals(apk, UpdateDownload.fetch(URL("https://updates.example${info.path}"), directory, info).readBytes())
    }
}
