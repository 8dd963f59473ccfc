package com.calvelix.game

import android.content.Context
import java.security.SecureRandom

/**
 * The guest record kept on this device: the generated login and secret, whether the server has
 * confirmed the guest, the pinned account id and the credentials of a bind whose answer is pending.
 */
class GuestVault(context: Context) {
    data class Rec(
        val login: String,
        val secret: String,
        val confirmed: Boolean,
        val accountId: String,
        val pendingLogin: String,
        val pendingPassword: String,
    )

    private val preferences = context.getSharedPreferences("bp_guest", Context.MODE_PRIVATE)

    fun read(): Rec? {
        val login = preferences.getString("login", null) ?: return null
        return Rec(
            login,
            preferences.getString("secret", "").orEmpty(),
            preferences.getBoolean("confirmed", false),
            preferences.getString("accountId", "").orEmpty(),
            preferences.getString("pendingLogin", "").orEmpty(),
            preferences.getString("pendingPassword", "").orEmpty(),
        )
    }

    // A new guest gets a login that passes the server's login rule and a 32-character secret.
    fun getOrCreate(): Rec = read() ?: Rec("guest_" + random(12), random(32), false, "", "", "").also { write(it) }

    fun write(record: Rec) {
        preferences.edit()
            .putString("login", record.login)
            .putString("secret", record.secret)
            .putBoolean("confirmed", record.confirmed)
            .putString("accountId", record.accountId)
            .putString("pendingLogin", record.pendingLogin)
            .putString("pendingPassword", record.pendingPassword)
            .commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    private fun random(length: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }
}

/** The client a guest connect ends with, whether it is still a guest, and the login it uses. */
class GuestConnection(val client: OnlineClient, val isGuest: Boolean, val login: String)
