/*
 * Stores the game state as one UTF-8 encoded file through AtomicFile, with a separate file when
 * the second flag is set. load returns the current save, or migrates the newest older file, or for
 * the main slot rebuilds a hero from shared preferences, then writes the result with save. One
 * companion lock serialises loads and saves across all instances.
 */
package com.calvelix.game

import android.content.Context
import android.util.AtomicFile
import java.io.File

class GameStore(context: Context, private val second: Boolean = false) {
    private val appContext = context.applicationContext
    private val file = AtomicFile(
        File(appContext.filesDir, if (second) "calvelix_second_v18.json" else "calvelix_save_v18.json")
    )

    fun load(): GameState = synchronized(lock) {
        // The ".bak" check counts AtomicFile's backup as a save, so an interrupted write does not
        // trigger migration.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            // Migrate the newest save left by an older version, if any.
            val legacyVersions = if (second) listOf(17, 16, 15, 14, 13, 12, 11) else (17 downTo 4).toList()
            // Candidates are tried newest first, so only the first existing file is migrated.
            val legacy = legacyVersions
                .map { version -> AtomicFile(File(appContext.filesDir, "${if (second) "calvelix_second_v" else "calvelix_save_v"}$version.json")) }
                .firstOrNull { candidate -> candidate.baseFile.exists() || File(candidate.baseFile.path + ".bak").exists() }
            if (legacy != null) {
                val state = SaveCodec.decode(legacy.openRead().use { String(it.readBytes(), Charsets.UTF_8) })
                // Calling save here re-enters the same lock, which JVM monitors allow.
                save(state)
                return@synchronized state
            }
            if (second) return@synchronized GameState()
            // Fall back to the hero stored in shared preferences by the earliest versions.
            val prefs = appContext.getSharedPreferences("com.calvelix.game.hero", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("created", false)) return@synchronized GameState()
            val name = prefs.getString("name", "") ?: ""
            val heroClass = HeroClass.valueOf(prefs.getString("class", HeroClass.WARRIOR.name) ?: HeroClass.WARRIOR.name)
            // An invalid stored name makes load throw rather than return a state.
            require(isValidHeroName(name)) { "Некорректное имя в старом сохранении" }
            val experience = prefs.getInt("experience", 0).toLong().coerceAtLeast(0L)
            val gold = prefs.getInt("gold", 0).toLong().coerceAtLeast(0L)
            // Every attribute gets the same value: the first component of progression(experience)
            // minus one.
            val allocated = Attribute.entries.associateWith { progression(experience).first - 1 }
            val hero = Hero(name, heroClass, experience, gold, attributes = allocated).withStarter()
            val state = GameState(hero)
            save(state)
            return@synchronized state
        }
        SaveCodec.decode(file.openRead().use { String(it.readBytes(), Charsets.UTF_8) })
    }

    fun save(state: GameState) = synchronized(lock) {
        val encoded = SaveCodec.encode(state).toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        try {
            output.write(encoded)
            file.finishWrite(output)
        } catch (error: Exception) {
            // Failed writes are discarded so the previous file stays readable, then the error is
            // rethrown.
            file.failWrite(output)
            throw error
        }
    }

    companion object {
        private val lock = Any()
    }
}
