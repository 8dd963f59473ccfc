/*
 * Gets a Google ID token tied to a server-issued nonce for an online operation, and clears the
 * stored Credential Manager state. googleProof fetches a challenge on the IO dispatcher and checks
 * that the server's client ID matches the app's own. It then asks Credential Manager for a Sign in
 * with Google credential that carries the challenge nonce. It returns the token paired with that
 * nonce. User cancellation becomes GoogleCancelled, and other credential failures become
 * IllegalStateException with a message for the player.
 */
package com.calvelix.game

import android.content.Context
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

suspend fun googleProof(context: Context, client: OnlineClient, operation: String): Pair<String, String> {
 try {
 val challenge = withContext(Dispatchers.IO) { client.googleChallenge(operation) }
 val clientId = challenge.getString("clientId")
 // A mismatch fails here with IllegalStateException, before any Google prompt is shown.
 check(clientId == GOOGLE_WEB_CLIENT_ID) { "Настройки Google на сервере отличаются. Обнови игру." }
 val nonce = challenge.getString("nonce")
 val option = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID).setNonce(nonce).build()
 val response = CredentialManager.create(context).getCredential(
 MutableContextWrapper(context), GetCredentialRequest.Builder().addCredentialOption(option).build()
 )
 val credential = response.credential
 // Any other credential kind fails this check. That IllegalStateException is not caught by the
 // clauses below, because it is not a GetCredentialException.
 check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { "Google вернул неподходящий ответ." }
 // The nonce comes back with the token so the caller can send both together.
 return GoogleIdTokenCredential.createFrom(credential.data).idToken to nonce
 } catch (e: GetCredentialCancellationException) {
 throw GoogleCancelled()
 } catch (e: NoCredentialException) {
 throw IllegalStateException("Добавь аккаунт Google на устройстве и проверь наличие сервисов Google Play. Также доступен вход по логину или гостем.")
 } catch (e: GetCredentialException) {
 throw IllegalStateException("Не удалось открыть вход Google. Проверь интернет и сервисы Google Play, затем повтори попытку.")
 }
}

/**
 * Only ClearCredentialException is swallowed, and any other failure propagates.
 */
suspend fun clearGoogleSignIn(context: Context) {
 try {
 CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
 } catch (e: ClearCredentialException) {
 // Failing to clear the stored credential state is not fatal.
 }
}
