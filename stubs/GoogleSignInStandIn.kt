// Stand-in for Google sign-in on the phone (GoogleSignIn.kt calls androidx.credentials, which on API 34+
// goes to the platform's android.credentials.CredentialManager): a Robolectric shadow of that platform class,
// registered in src/test/resources/robolectric.properties. getCredential answers with a Google ID token
// credential built from the request (its server client id and nonce) for the account that
// GoogleSignInStandIn holds; a cancel or a missing account come as the platform's exceptions.
// clearCredentialState completes. The ID token is an unsigned JWT that GameServerStandIn decodes.
package com.calvelix.game

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Build
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The Google account on the phone and what its user does in the account picker. */
object GoogleSignInStandIn {
    class Account(val id: String, val email: String, val name: String)

    private val player = Account("100000000000000000001", "player@example.com", "Stand-in Player")

    /** The account on the phone; null = none. */
    @Volatile var account: Account? = player
    /** true = the user closes the account picker. */
    @Volatile var userCancels = false

    fun reset() {
        account = player
        userCancels = false
    }

    /** An unsigned JWT for the request's client id and nonce. */
    fun credential(clientId: String, nonce: String?, account: Account): GoogleIdTokenCredential {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("azp", clientId)
            .put("sub", account.id).put("email", account.email).put("email_verified", true).put("name", account.name)
            .put("iat", now).put("exp", now + 3600)
        if (nonce != null) claims.put("nonce", nonce)
        val base64 = Base64.getUrlEncoder().withoutPadding()
        // The header says alg none and the signature part is left empty, so nothing can verify
        // this token, unlike a real Google ID token, which Google signs.
        val token = base64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            base64.encodeToString(claims.toString().toByteArray()) + "."
        return GoogleIdTokenCredential.Builder().setId(account.email).setIdToken(token).setDisplayName(account.name).build()
    }
}

@Implements(value = CredentialManager::class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class ShadowCredentialManagerStandIn {
    /**
     * Here context and cancellationSignal are ignored and no account picker appears, unlike the
     * platform, where cancelling the signal stops the request. Only the first Google ID token
     * option is answered; a request without one fails with TYPE_NO_CREDENTIAL even if it holds
     * other option types.
     */
    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val account = GoogleSignInStandIn.account
        val cancels = GoogleSignInStandIn.userCancels
        executor.execute {
            when {
                cancels -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user closed the account picker."))
                option == null || account == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on the device."))
                else -> {
                    val google = GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData)
                    val credential = GoogleSignInStandIn.credential(google.serverClientId, google.nonce, account)
                    callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
        }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<Void?, ClearCredentialStateException>,
    ) {
        // The request is ignored and the call always succeeds, unlike the platform, which asks the
        // providers to clear their state and can fail with ClearCredentialStateException.
        executor.execute { callback.onResult(null) }
    }
}
