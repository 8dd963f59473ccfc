/*
 * Turns failures into Russian text for the user and runs launcher actions as coroutines that share
 * one busy flag. job wraps each action. It checks and sets busy on the calling thread and clears
 * the error and status text. It then launches the action in the given scope and sends any ordinary
 * exception through message into error. Before busy is released it always refreshes guestSaved.
 * connect is one such job: it logs in and then writes the new login state into the caller's
 * MutableState holders.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// An OnlineError with status 404 is shown as a feature not yet enabled on the server rather
// than as a login failure. IOException always maps to the no-connection text.
fun message(exception: Exception): String {
    // The 404 check comes first, so every other OnlineError status falls through to the
    // exception's own message or to the generic login failure text.
    if (exception is OnlineError) {
        if (exception.status == 404) {
            return "Эта функция ещё не включена на сервере. Попробуй позже."
        }
        return exception.message ?: "Не удалось войти."
    }
    if (exception is IOException) {
        return "Нет связи с миром CalveLix. Проверь интернет и повтори попытку."
    }
    return exception.message ?: "Не удалось выполнить действие. Попробуй снова."
}

// Only one job runs at a time. A call made while busy is dropped, not queued. Error and status
// text are cleared before the action starts.
fun job(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    statusText: MutableState<String?>,
    access: GuestAccess,
    guestSaved: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    // The check and the set both happen on the caller's thread before launch, so a second tap made
    // before the coroutine starts already finds busy true.
    if (busy.value) return
    busy.value = true
    error.value = null
    statusText.value = null
    scope.launch {
        try {
            action()
        } catch (cancelled: GoogleCancelled) {
            // The user closed the Google sign-in; there is nothing to report.
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting an
            // error.
            throw cancelled
        } catch (exception: Exception) {
            // Every other ordinary exception, including OnlineError and IOException, reaches the
            // user only as the text that message picks.
            error.value = message(exception)
        } finally {
            // The guest saved flag is re-read from the store after every job. Busy is cleared
            // only after this read, so no new job can start before it finishes.
            guestSaved.value = withContext(Dispatchers.IO) { guestSavedCheck(access, guestSaved) }
            busy.value = false
        }
    }
}

// Password fields are cleared only after a successful request, so a failed attempt keeps them
// for a retry.
fun connect(
    login: MutableState<String>,
    password: MutableState<String>,
    registration: MutableState<Boolean>,
    account: MutableState<OnlineClient?>,
    repeatPassword: MutableState<String>,
    googleLinked: MutableState<Boolean>,
    guestActive: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    statusText: MutableState<String?>,
    access: GuestAccess,
    guestSaved: MutableState<Boolean>,
) = job(scope, busy, error, statusText, access, guestSaved) {
    val result = withContext(Dispatchers.IO) { loginOnlineClient(login, password, registration) }
    // isGoogleLinked is a separate call on the new client. If it throws, the job stops here,
    // account stays unset and the password fields keep their text.
    googleLinked.value = withContext(Dispatchers.IO) { isGoogleLinked(result) }
    password.value = ""
    repeatPassword.value = ""
    guestActive.value = false
    // The account is set last, so the account effect starts loading with guestActive and
    // googleLinked already updated.
    account.value = result
}
