/*
 * Wraps Compose MutableState holders in named getters and setters, and builds the account-menu
 * click handlers and the crescent badge drawing on top of them. Each getter returns state.value
 * and each setter assigns it. A handler therefore only writes into holders its caller owns, and
 * Compose recomposes whatever reads them. Handlers such as startSaveAccess and reopenAccountDialog
 * write several holders in a fixed sequence. onLogoutClick hands its arguments straight to logout
 * without changing them.
 */
package com.calvelix.game

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Click handlers and drawing for the account screen of the online launcher.
// The launcher's state accessors are declared below; logout is in OnlineLauncherContent.kt.

internal fun <T> isBusy(state: MutableState<T>) = state.value
/**
 * Like isBusy above, this and the following getters return state.value unchanged. The type
 * parameter lets one shape serve Boolean, String and nullable holders alike.
 */
internal fun <T> isLoading(state: MutableState<T>) = state.value
internal fun <T> isGuestActive(state: MutableState<T>) = state.value
internal fun <T> isAccountSaveMode(state: MutableState<T>) = state.value
/**
 * Unlike its neighbours this getter is not generic, so it accepts only a Boolean holder.
 */
internal fun isGoogleLinked(state: MutableState<Boolean>) = state.value
internal fun <T> currentPassword(state: MutableState<T>) = state.value
internal fun <T> currentStatus(state: MutableState<T>) = state.value
internal fun <T> currentError(state: MutableState<T>) = state.value
internal fun <T> loginValue(state: MutableState<T>) = state.value
internal fun <T> passwordValue(state: MutableState<T>) = state.value
internal fun <T> repeatValue(state: MutableState<T>) = state.value
internal fun <T> errorValue(state: MutableState<T>) = state.value
internal fun <T> getAttempts(state: MutableState<T>) = state.value
/**
 * The setters assign and return nothing. Because T is shared between holder and value, the value
 * must fit the holder's type: setEmail on a MutableState<String?> accepts null, while setPassword
 * on a MutableState<String> does not.
 */
internal fun <T> setPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setStatusMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setLinkPending(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setHeroesShown(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setLinkPrompt(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDialogOpen(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setEmail(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAccountSaveMode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAttempts(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFormVisible(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setUserName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRegisterMode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRepeat(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setLogin(state: MutableState<T>, value: T) { state.value = value }

/**
 * Only the dialog flag changes; attempts, save mode and any typed values keep what they held.
 */
internal fun onAccountDismiss(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, false)
}

// Clears email and code, then switches to save mode.
internal fun startSaveAccess(
    email: MutableState<String?>, code: MutableState<String?>, saveMode: MutableState<Boolean>
) {
    // Both holders are nullable, so they are reset to null rather than to an empty string.
    setEmail(email, null)
    setCode(code, null)
    // Save mode is switched on only after both fields have been cleared.
    setAccountSaveMode(saveMode, true)
}

/**
 * The text follows the save-mode flag: true gives the save-access wording and false the plain
 * account wording. As a RowScope extension it is meant for a button's content slot.
 */
@Composable
internal fun RowScope.AccountButtonLabel(saveMode: MutableState<Boolean>) {
    Text(if (isAccountSaveMode(saveMode)) "Сохранить доступ" else "Аккаунт")
}

/**
 * Has the same effect as onAccountDismiss: only the dialog flag is cleared.
 */
internal fun onAccountCancel(dialogOpen: MutableState<Boolean>) {
    setDialogOpen(dialogOpen, false)
}

// Counts one more attempt and reopens the dialog.
internal fun reopenAccountDialog(attempts: MutableState<Int>, dialogOpen: MutableState<Boolean>) {
    // The count grows by one on every reopen with no cap.
    setAttempts(attempts, getAttempts(attempts) + 1)
    // The flag is set to true even if the dialog is already open. For example, with attempts at 2
    // a call leaves it at 3 and the dialog shown.
    setDialogOpen(dialogOpen, true)
}

/**
 * Passes all thirteen arguments to logout in the same order and adds nothing, so the parameter
 * order here has to match logout's.
 */
internal fun onLogoutClick(
    clientState: MutableState<OnlineClient?>, guestModeState: MutableState<Boolean>, googleLinkedState: MutableState<Boolean>,
    accountMenuState: MutableState<Boolean>, googlePasswordState: MutableState<String>, menuOpenState: MutableState<Boolean>,
    noticeState: MutableState<String?>, logoutContext: Context, logoutScope: CoroutineScope,
    loadingState: MutableState<Boolean>, errorState: MutableState<String?>, access: GuestAccess, guestSavedState: MutableState<Boolean>
) {
    logout(clientState, guestModeState, googleLinkedState, accountMenuState, googlePasswordState, menuOpenState, noticeState, logoutContext, logoutScope, loadingState, errorState, access, guestSavedState)
}

// Hides the form and clears the entered name, password and email.
internal fun resetLoginForm(
    formVisible: MutableState<Boolean>, userName: MutableState<String>, password: MutableState<String>,
    email: MutableState<String?>
) {
    // The form is hidden first and then emptied. Name and password reset to an empty string
    // because their holders are non-null.
    setFormVisible(formVisible, false)
    setUserName(userName, "")
    setPassword(password, "")
    // Email is nullable, so it resets to null rather than to an empty string.
    setEmail(email, null)
}

// Gold crescent (a dark circle offset over a gold one) with a vertical gold line through the middle.
internal fun DrawScope.drawCrescentBadge() {
    // Gold disc with a radius of 34% of the shorter side; on a 100×100 canvas that is 34 px,
    // centred at (50, 50).
    drawCircle(color = Gold.copy(alpha = 0.8f), radius = size.minDimension * 0.34f)
    // Drawn after the gold disc so it covers most of it. On a 100×100 canvas its radius is 32 px
    // and its centre sits at (63, 41), leaving a gold crescent on the lower-left.
    drawCircle(
        color = Color(0xFF211A24),
        radius = 0.32f * size.minDimension,
        center = center + Offset(size.width * 0.13f, -size.height * 0.09f),
    )
    // Drawn last so the line sits over both discs. It runs from 3% to 97% of the height, stopping
    // short of the top and bottom edges.
    drawLine(
        color = Gold.copy(alpha = 0.5f),
        start = Offset(center.x, size.height * 0.03f),
        end = Offset(center.x, size.height * 0.97f),
        strokeWidth = 2.dp.toPx(),
    )
}
