/*
 * Three sign-in flows for the launcher. Each runs through job, so they share one busy flag, one
 * error slot and one notice slot, and only one of them can run at a time. guest and googleLogin
 * fetch or build a client and put it into clientState as their final step. linkGoogle works on the
 * client that is already there. Network calls run on Dispatchers.IO, while the Google proof is
 * asked for on the scope's own dispatcher.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Signs in with the stored guest access; a guest that already has Google linked is treated as a full account.
internal fun guest(
    access: GuestAccess,
    googleLinkedState: MutableState<Boolean>,
    guestActiveState: MutableState<Boolean>,
    loginState: MutableState<String>,
    passwordState: MutableState<String>,
    repeatPasswordState: MutableState<String>,
    clientState: MutableState<OnlineClient?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    guestSavedState: MutableState<Boolean>
) {
    job(scope, busyState, errorState, noticeState, access, guestSavedState) {
        // guestConnect returns the client along with isGuest and login, which set the flags and
        // the login field below.
        val result = withContext(Dispatchers.IO) { guestConnect(access) }
        val profile = withContext(Dispatchers.IO) { guestProfile(result) }
        // optBoolean gives false when the profile has no googleLinked key, so such a profile is
        // treated as a plain guest.
        googleLinkedState.value = profile.optBoolean("googleLinked")
        if (googleLinkedState.value) {
            // Only a linked profile is written back into the guest access; an unlinked guest
            // leaves it as it was.
            withContext(Dispatchers.IO) { access.applyProfile(profile) }
        }
        // A guest with Google linked counts as a full account, so the guest flag stays off.
        guestActiveState.value = result.isGuest && !googleLinkedState.value
        // A guest result leaves loginState as it was, so only a real account login is shown.
        if (!result.isGuest) {
            loginState.value = result.login
        }
        passwordState.value = ""
        repeatPasswordState.value = ""
        // The client is published last, after the profile flags and cleared fields are already
        // set.
        clientState.value = result.client
    }
}

/**
 * Signs in with a Google proof on a new client. On success it marks the account as Google-linked
 * and not a guest, clears both password fields and then replaces clientState.
 */
internal fun googleLogin(
    context: Context,
    access: GuestAccess,
    googleLinkedState: MutableState<Boolean>,
    guestActiveState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    repeatPasswordState: MutableState<String>,
    clientState: MutableState<OnlineClient?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    guestSavedState: MutableState<Boolean>
) {
    job(scope, busyState, errorState, noticeState, access, guestSavedState) {
        // A fresh client is used so the current one in clientState stays in place until
        // loginGoogle succeeds. If it throws, the lines below never run.
        val onlineClient = OnlineClient()
        // googleProof gets the new client and the purpose login, and returns the token and nonce
        // that loginGoogle sends.
        val (idToken, nonce) = googleProof(context, onlineClient, "login")
        withContext(Dispatchers.IO) { onlineClient.loginGoogle(idToken, nonce, access) }
        googleLinkedState.value = true
        guestActiveState.value = false
        passwordState.value = ""
        repeatPasswordState.value = ""
        clientState.value = onlineClient
    }
}

// Links Google to the current account; a guest account proves itself with its stored secret instead of a password.
internal fun linkGoogle(
    context: Context,
    clientState: MutableState<OnlineClient?>,
    guestActiveState: MutableState<Boolean>,
    access: GuestAccess,
    googlePasswordState: MutableState<String>,
    googleLinkedState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    guestSavedState: MutableState<Boolean>
) {
    job(scope, busyState, errorState, noticeState, access, guestSavedState) {
        // This throws if no client is signed in, so linking needs an earlier login.
        val onlineClient = checkNotNull(clientState.value)
        // The guest flag is read before the Google proof, which picks the stored secret or the
        // typed password.
        val secret = if (guestActiveState.value) {
            // A guest has no password of its own, so the secret comes from linkGoogleSecret, read
            // on the IO dispatcher.
            withContext(Dispatchers.IO) { linkGoogleSecret(access) }
        } else {
            // A full account sends whatever text is in the password field.
            googlePasswordState.value
        }
        // The same proof as in googleLogin, but with the purpose link and the client that is
        // already signed in.
        val (idToken, nonce) = googleProof(context, onlineClient, "link")
        withContext(Dispatchers.IO) { onlineClient.linkGoogle(idToken, nonce, secret, access) }
        googleLinkedState.value = true
        guestActiveState.value = false
        // The password is cleared only after the link succeeds, so a failed attempt keeps it for a
        // retry.
        googlePasswordState.value = ""
        // The notice is set last, once the link has succeeded; job cleared it when the action
        // started.
        noticeState.value = "Google привязан. Герой и прогресс сохранены."
    }
}
