package com.calvelix.game

import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login dialog for online play. All form and session state lives in this composition, and
 * dismissing the dialog only clears connect.
 */
@Composable
fun OnlineLauncher(
    status: MutableState<String?>,
    access: GuestAccess,
    account: MutableState<OnlineClient?>,
    connect: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val guestActive = remember { mutableStateOf(access.active) }
    val login = remember { mutableStateOf(OnlineStore.loginHint()) }
    val password = remember { mutableStateOf("") }
    val registration = remember { mutableStateOf(false) }
    val googleLinked = remember { mutableStateOf(false) }
    val repeatPassword = remember { mutableStateOf("") }
    val guestCode = remember { mutableStateOf("") }
    val statistics = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    val formalAccount = remember { mutableStateOf(false) }
    val googleBusy = remember { mutableStateOf(false) }
    val googleError = remember { mutableStateOf<String?>(null) }
    val recoverAccount = remember { mutableStateOf(false) }
    val savedRecoveryCode = remember { mutableStateOf("") }
    val rememberPassword = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf<OnlineProfile?>(null) }
    val savedCharacters = remember { mutableStateOf<List<OnlineSavedCharacter>>(emptyList()) }
    val globalStatistics = remember { mutableStateOf<OnlineLeaderboard?>(null) }
    val statisticsLoading = remember { mutableStateOf(false) }
    val statisticsError = remember { mutableStateOf<String?>(null) }
    val characterDialog = remember { mutableStateOf(false) }
    val characterDialogAlreadyRegistered = remember { mutableStateOf(false) }
    val characterAlias = remember { mutableStateOf("") }
    val characterDialogError = remember { mutableStateOf<String?>(null) }
    val deletingCharacterId = remember { mutableStateOf<Long?>(null) }
    val confirm = remember { mutableStateOf<OnlineSavedCharacter?>(null) }
    val allow = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val statusText = remember { mutableStateOf<String?>(null) }
    val guest = remember { mutableStateOf(access) }
    val guestBusy = remember { mutableStateOf(false) }
    val guestSaved = remember { mutableStateOf(true) }

    // An OnlineError with status 404 is shown as a feature not yet enabled on the server rather
    // than as a login failure. IOException always maps to the no-connection text.
    fun message(exception: Exception): String {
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
    fun job(action: suspend () -> Unit) {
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
                error.value = message(exception)
            } finally {
                // The guest saved flag is re-read from the store after every job. Busy is cleared
                // only after this read, so no new job can start before it finishes. With a blank
                // access id the current flag is kept.
                guestSaved.value = withContext(Dispatchers.IO) {
                    if (access.id.isBlank()) guestSaved.value else OnlineStore.guest() != null
                }
                busy.value = false
            }
        }
    }

    // Password fields are cleared only after a successful request, so a failed attempt keeps them
    // for a retry.
    fun connect() = job {
        val result = withContext(Dispatchers.IO) { connectRequest(login.value, password.value, registration.value) }
        googleLinked.value = withContext(Dispatchers.IO) { linkGoogle(result) }
        password.value = ""
        repeatPassword.value = ""
        guestActive.value = false
        // The account is set last, so the account effect starts loading with guestActive and
        // googleLinked already updated.
        account.value = result
    }

    // Does nothing when there is no account or allow is false.
    val loadCharacters: () -> Unit = {
        val current = account.value?.takeIf { allow.value }
        if (current == null) Unit else scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { current.load() }
                profile.value = loaded
                savedCharacters.value = loaded.characters
                error.value = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A 401 means the session was rejected. All session state and the stored login are
                // wiped, and the account becomes null, so the account effect loads nothing.
                if (exception is OnlineError && exception.status == 401) {
                    login.value = ""
                    password.value = ""
                    repeatPassword.value = ""
                    registration.value = false
                    googleLinked.value = false
                    guestCode.value = ""
                    statistics.value = false
                    resetting.value = false
                    profile.value = null
                    savedCharacters.value = emptyList()
                    globalStatistics.value = null
                    statisticsLoading.value = false
                    statisticsError.value = null
                    characterDialog.value = false
                    characterDialogAlreadyRegistered.value = false
                    characterAlias.value = ""
                    characterDialogError.value = null
                    deletingCharacterId.value = null
                    confirm.value = null
                    OnlineStore.clear(null)
                    account.value = null
                    return@launch
                }
                error.value = message(exception)
            }
        }
    }
    // Loads only while the statistics panel is open, no reset is in progress and loading is
    // allowed.
    val loadGlobalStatistics: () -> Unit = {
        if (statistics.value) {
            if (!resetting.value && allow.value) {
                val current = account.value
                if (current == null) Unit else {
                    scope.launch {
                        try {
                            val loaded = withContext(Dispatchers.IO) { current.loadStatistics() }
                            globalStatistics.value = loaded
                            statisticsError.value = null
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (exception: Exception) {
                            if (exception is OnlineError && exception.status == 401) {
                                // On a 401 the profile is reloaded. If that load also gets a 401,
                                // it performs the full session reset.
                                loadCharacters()
                                return@launch
                            }
                            statisticsError.value = message(exception)
                        } finally {
                            statisticsLoading.value = false
                        }
                    }
                }
            }
        }
    }
    // Re-runs whenever a job finishes or connect changes.
    androidx.compose.runtime.LaunchedEffect(busy.value, connect.value) {
        // Skipped while a job runs, and also when a connect is requested for an active guest with
        // an id.
        if (!busy.value && !(connect.value && access.active && access.id.isNotBlank())) {
            if (connect.value) {
                try {
                    // A restored session keeps connect true. Without one, connect is reset to
                    // false.
                    val restored = withContext(Dispatchers.IO) { OnlineStore.restore() }
                    if (restored != null) {
                        account.value = restored
                        return@LaunchedEffect
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: Exception) {
                    throw exception
                }
            }
            connect.value = false
        }
    }
    androidx.compose.runtime.LaunchedEffect(connect.value, access.active) {
        // && binds tighter than ||, so the last term reads as: guest inactive and Google linked.
        if (connect.value || access.active || !guest.value.active && googleLinked.value) {
            // If the store has no guest, the current guest value is kept.
            guest.value = withContext(Dispatchers.IO) { OnlineStore.guest() } ?: guest.value
            guestSaved.value = true
        }
    }
    // Keyed on the account, so a change cancels any load still running for the previous client
    // before the new one starts.
    androidx.compose.runtime.LaunchedEffect(account.value) {
        val current = account.value?.takeIf { allow.value }
        if (current != null) {
            error.value = null
            guestCode.value = ""
            // Marks loading for the duration of the profile fetch. The finally block always clears
            // it.
            statisticsLoading.value = true
            try {
                val loaded = withContext(Dispatchers.IO) { current.load() }
                profile.value = loaded
                savedCharacters.value = loaded.characters
                error.value = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                if (exception is OnlineError && exception.status == 401) {
                    login.value = ""
                    password.value = ""
                    repeatPassword.value = ""
                    registration.value = false
                    googleLinked.value = false
                    guestCode.value = ""
                    statistics.value = false
                    resetting.value = false
                    profile.value = null
                    savedCharacters.value = emptyList()
                    globalStatistics.value = null
                    statisticsLoading.value = false
                    statisticsError.value = null
                    characterDialog.value = false
                    characterDialogAlreadyRegistered.value = false
                    characterAlias.value = ""
                    characterDialogError.value = null
                    deletingCharacterId.value = null
                    confirm.value = null
                    OnlineStore.clear(null)
                    account.value = null
                    return@LaunchedEffect
                }
                error.value = message(exception)
            } finally {
                statisticsLoading.value = false
            }
        }
    }
    // Toggling the panel or switching accounts fetches the statistics again.
    androidx.compose.runtime.LaunchedEffect(statistics.value, account.value) {
        loadGlobalStatistics()
    }
    androidx.compose.ui.window.Dialog(onDismissRequest = { connect.value = false }) {
        androidx.compose.material3.Card(modifier = androidx.compose.ui.Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState()), colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color(0xFF1B120E), contentColor = androidx.compose.ui.graphics.Color(0xFFE7B76A))) {
            // On submit in guest mode without a client, a guest session is created and persisted
            // through saveGuest. Otherwise a normal login or registration runs.
            OnlineLoginScreen(login.value, password.value, registration.value, googleLinked.value, repeatPassword.value, busy.value, error.value, status = statusText.value, guestAvailable = guest.value.id.isNotBlank(), guestId = guest.value.guestId(), guestBusy = guestBusy.value, guestSaved = guestSaved.value, guestRecoveryCode = guestCode.value, onLogin = { login.value = it }, onPassword = { password.value = it }, onRepeatPassword = { repeatPassword.value = it }, onRegisteringChange = { registration.value = it }, onSubmit = {
                val guestAction = guestActive.value
                val guestClient = account.value?.takeIf { guestAction }
                if (guestAction && guestClient == null) {
                    job {
                        val linked = withContext(Dispatchers.IO) { guestSession(guest.value) { OnlineStore.saveGuest(it) } }
                        guest.value = linked
                        // Must be read before googleLinked is reset a few lines below.
                        formalAccount.value = googleLinked.value
                        login.value = ""
                        password.value = ""
                        repeatPassword.value = ""
                        guestCode.value = ""
                        registration.value = false
                        googleLinked.value = false
                        // Assigned last, so the account effect loads the profile for the new guest
                        // client.
                        account.value = OnlineClient(linked)
                    }
                    return@OnlineLoginScreen
                }
                connect()
            }, onGoogle = {
                val googleClient = account.value
                if (resetting.value || googleClient == null) Unit else {
                    // Does nothing during a reset or without an account. An existing Google link
                    // is removed before the new token is linked.
                    scope.launch {
                        try {
                            googleBusy.value = true
                            googleError.value = null
                            val granted = withContext(Dispatchers.IO) { googleToken(status) }
                            withContext(Dispatchers.IO) { googleClient.unlinkGoogle() }
                            val linked = withContext(Dispatchers.IO) { googleClient.linkGoogle(granted.id, granted.name, granted.email, granted.token) }
                            profile.value = linked
                            savedCharacters.value = linked.characters
                            googleLinked.value = true
                            status.value = null
                        } catch (cancelled: CancellationException) {
                            status.value = null
                            throw cancelled
                        } catch (exception: GoogleCancelled) {
                            status.value = null
                        } catch (exception: Exception) {
                            // A 401 resets the whole session, the same way as in profile loading.
                            // Any other failure is shown in googleError.
                            googleError.value = if (exception is OnlineError && exception.status == 401) {
                                login.value = ""
                                password.value = ""
                                repeatPassword.value = ""
                                registration.value = false
                                googleLinked.value = false
                                guestCode.value = ""
                                statistics.value = false
                                resetting.value = false
                                profile.value = null
                                savedCharacters.value = emptyList()
                                globalStatistics.value = null
                                statisticsLoading.value = false
                                statisticsError.value = null
                                characterDialog.value = false
                                characterDialogAlreadyRegistered.value = false
                                characterAlias.value = ""
                                characterDialogError.value = null
                                deletingCharacterId.value = null
                                confirm.value = null
                                OnlineStore.clear(null)
                                account.value = null
                                status.value = null
                                googleBusy.value = false
                                return@launch
                            } else exception.message ?: "Не удалось подключить Google"
                            status.value = null
                        } finally {
                            googleBusy.value = false
                        }
                    }
                }
            }, onSkip = {
                if (access.id.isNotBlank()) {
                    // A stored guest is preferred. Otherwise the given access is used with its
                    // token and status dropped.
                    val guestSession = OnlineStore.guest() ?: access.copy(guestToken = null, status = null)
                    // The saved flag is captured before the guest switch and written back
                    // unchanged.
                    val currentGuest = guestSaved.value
                    guest.value = guestSession
                    guestSaved.value = currentGuest
                    account.value = OnlineClient(guestSession)
                    connect.value = false
                    return@OnlineLoginScreen
                }
                scope.launch { saveGuestAccess(access, guestSaved) }
                connect.value = false
            }, onCancel = { connect.value = false }, onRecoverChange = { recoverAccount.value = it }, recoveryCode = savedRecoveryCode.value, onRecoveryCode = { savedRecoveryCode.value = it }, onRememberChange = { rememberPassword.value = it }, rememberPassword = rememberPassword.value, formalAccount = formalAccount.value, googleAvailable = true, googleLinked = googleLinked.value, googleBusy = googleBusy.value, googleError = googleError.value)
        }
    }
}
