/*
 * Shows the account's heroes, loads them through the client, and lets the player pick a hero or
 * open a dialog to create one. Every network action goes through the local task helper. It runs
 * the action in the composition's coroutine scope and raises a shared busy flag, which disables
 * the buttons and shows a progress bar. Any failure lands in a shared error string that appears on
 * the screen and in the dialog. The roster is raw JSON and stays null until the first load
 * finishes, so the list and the create button appear only after it arrives.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Макс. число героев на аккаунте.
private const val MAX_ROSTER = 6

/**
 * Draws the roster and acts only through the callbacks: onEnter is handed on to selectCharacter
 * and createCharacter, and onLogout is bound to the exit button.
 */
@Composable
fun CharacterRosterScreen(
    client: OnlineClient,
    onEnter: () -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed by client, so a new client starts with no roster instead of the previous account's
    // heroes; the holder itself goes to createCharacter so that call can write the roster.
    val rosterState = remember(client) { mutableStateOf<JSONObject?>(null) }
    var roster by rosterState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    // The name and gender holders are passed whole to createCharacter rather than their values, so
    // that call can read or change them.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    val newGenderState = remember { mutableStateOf(Gender.MALE) }
    var newGender by newGenderState

    // Выполняет действие в фоне с общим состоянием «занято» и показом ошибки.
    fun task(action: suspend () -> Unit) {
        // A second action while one is running is dropped, not queued, so a refresh or tap during
        // a load does nothing.
        if (busy) return
        // The error is cleared before each run, so an old message never outlives a new attempt.
        busy = true; error = null
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Cancellation, for example when the screen leaves composition and the scope is
                // cancelled, is rethrown so it ends the coroutine instead of being shown as an
                // error.
                throw e
            } catch (e: Exception) {
                // An exception without a message falls back to a fixed text about failing to load
                // heroes, even when the failed action was a select or a create.
                error = e.message ?: "Не удалось загрузить персонажей."
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay
                // disabled after an action ends.
                busy = false
            }
        }
    }

    fun refresh() {
        task {
            // The load runs on the IO dispatcher, and the result is assigned back in the scope's
            // context, which recomposes the list.
            roster = withContext(Dispatchers.IO) { loadCharacters(client) }
        }
    }

    // Runs on first show and again whenever client changes; because task ignores calls while busy,
    // this load is skipped if another action is already running.
    LaunchedEffect(client) { refresh() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Твои персонажи", color = gold, fontSize = 24.sp)
        Text(
            "До $MAX_ROSTER героев на одном аккаунте. У каждого свои вещи, склад, золото и прогресс.",
            color = muted, fontSize = 14.sp,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

        // optJSONArray gives null before the first load or when the reply has no characters array,
        // and that hides the whole block, including the create button.
        val chars = roster?.optJSONArray("characters")
        if (chars != null) {
            Text("Создано ${chars.length()} из $MAX_ROSTER", color = gold)
            if (chars.length() == 0) {
                Text("Создай первого персонажа, чтобы начать путь.", color = paper)
            }
            for (i in 0 until chars.length()) {
                val ch = chars.getJSONObject(i)
                Surface(Modifier.fillMaxWidth(), color = panel) {
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A missing emblem field reaches GuildEmblem as -1.
                            GuildEmblem(ch.optInt("emblem", -1))
                            Text(ch.getString("name"), color = gold, fontSize = 20.sp)
                        }
                        // Unlike the emblem, name, classTitle, level and place are read with get
                        // methods, which throw if the field is absent.
                        Text(
                            "${ch.getString("classTitle")} · ${ch.getInt("level")} ур.\n" +
                                ch.getString("place"),
                            color = paper,
                        )
                        Button(
                            onClick = {
                                task {
                                    // Hands over this hero's whole JSON object together with
                                    // onEnter.
                                    selectCharacter(onEnter, client, ch)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) { Text("Играть") }
                    }
                }
            }

            // Enabled only below MAX_ROSTER: with 6 heroes the button stays disabled and its label
            // says all 6 slots are taken.
            OutlinedButton(
                onClick = { showCreate = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && chars.length() < MAX_ROSTER,
            ) {
                Text(
                    if (chars.length() < MAX_ROSTER) "Создать персонажа"
                    else "Все $MAX_ROSTER мест заняты"
                )
            }
        }

        Text(
            "Для смены героя заверши бой, переход и поход, затем выйди из группы. " +
                "Добыча на земле остаётся за тем героем, которому выпала.",
            color = muted, fontSize = 12.sp,
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Reloads through refresh and so through the same busy guard.
            TextButton(
                onClick = { refresh() },
                enabled = !busy,
            ) { Text("Обновить") }
            TextButton(onClick = onLogout, enabled = !busy) { Text("Выйти") }
        }
    }

    if (showCreate) {
        // Validation uses the trimmed name while the field shows the raw text, so "  Ann " is
        // checked as "Ann".
        val trimmedName = newName.trim()
        // Tapping outside or pressing back does not close the dialog while an action runs,
        // matching the disabled cancel button.
        AlertDialog(
            onDismissRequest = { if (!busy) showCreate = false },
            title = { Text("Новый персонаж") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A change that would exceed 16 characters is rejected whole, so pasting 20
                    // characters keeps the old value; spaces count toward the 16 even though they
                    // are trimmed for validation.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { if (it.length <= 16) newName = it },
                        enabled = !busy,
                        label = { Text("Имя") },
                        singleLine = true,
                    )
                    Text("3–16 букв, имя должно быть свободно.", color = muted)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = newGender == Gender.MALE,
                            onClick = { newGender = Gender.MALE },
                            enabled = !busy,
                        )
                        Text("Мужчина")
                        RadioButton(
                            selected = newGender == Gender.FEMALE,
                            onClick = { newGender = Gender.FEMALE },
                            enabled = !busy,
                        )
                        Text("Женщина")
                    }
                    // This is the same shared error as on the main screen, so a failed create also
                    // shows its message inside the dialog.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        task {
                            // Receives the state holders and a setter for showCreate, so it can
                            // change the roster, the form and the dialog's visibility directly.
                            createCharacter(
                                onEnter, client, newNameState, newGenderState, rosterState, { showCreate = it },
                            )
                        }
                    },
                    enabled = !busy && isValidHeroName(trimmedName),
                ) { Text("Создать") }
            },
            dismissButton = {
                TextButton(onClick = { showCreate = false }, enabled = !busy) { Text("Отмена") }
            },
        )
    }

}
