/*
 * Shows a step-by-step setup assistant as a full-screen dialog and keeps everything typed in local
 * Compose state until a step's button hands it to the actions object. The step list comes from the
 * Step enum, and a car setup starts from its second entry. A bottom bar changes per step: Cancel,
 * Skip or nothing on the left, and on the right a button that claims, advances, saves or closes.
 * AppUi supplies the open setup, the selected device, the claim result and the busy flag.
 * AppActions receives closeSetup, claim and saveCar. TrackerStep and ModelStep draw their steps'
 * bodies, and Heading gives each step its title pair.
 */
package com.callarix.cartracker.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.callarix.cartracker.Car
import com.callarix.cartracker.R

/**
 * The setup assistant, full screen over the app: claim a tracker, then the car's model, colour
 * and plate, then its beacon. A car setup skips the tracker step.
 */
@Composable
internal fun SetupFlow(ui: AppUi, actions: AppActions) {
    // With no setup open, nothing is composed, so the dialog exists only while ui.setup is
    // non-null.
    val setup = ui.setup ?: return
    // Dropping the first entry also shrinks the counter: if there are four entries, a car setup
    // reads "1 of 3" rather than "1 of 4".
    val steps = if (setup == Setup.CAR) Step.entries.drop(1) else Step.entries
    // Keyed on setup, so switching between setup kinds restarts at that list's first step.
    var step by remember(setup) { mutableStateOf(steps.first()) }
    // Preset from the selected car; after a claim that is the new tracker.
    val car = ui.device?.car ?: Car()
    // These three are keyed on the device IMEI as well, so when the selected device changes they
    // re-seed from its car and any edits typed so far are discarded.
    var model by remember(setup, ui.device?.imei) { mutableStateOf(car.model) }
    var color by remember(setup, ui.device?.imei) { mutableStateOf(car.color) }
    var plate by remember(setup, ui.device?.imei) { mutableStateOf(car.plate) }
    // The typed IMEI is keyed on setup alone, so it survives the device switch that a claim
    // causes.
    var imei by remember(setup) { mutableStateOf("") }
    // Advances by position in steps; the buttons wire it only to steps before the last, so the
    // index never runs past the end.
    val next = { step = steps[steps.indexOf(step) + 1] }

    // Turning off the platform width lets the Surface fill the screen; back or outside-dismiss
    // closes the setup just like the Close button.
    Dialog(onDismissRequest = actions::closeSetup, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The counter is one-based: the step at index 0 of four entries reads 1 of 4.
                    Text(stringResource(R.string.setup_step, steps.indexOf(step) + 1, steps.size),
                        Modifier.weight(1f), style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = actions::closeSetup) { Text(stringResource(R.string.close)) }
                }
                // The weight gives the scrolling middle whatever height is left, so the button row
                // stays pinned at the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (step) {
                        Step.TRACKER -> TrackerStep(ui, imei) { imei = it }
                        Step.MODEL -> ModelStep(setup, model, color, { model = it }, { color = it })
                        Step.DETAILS -> {
                            Heading(R.string.setup_details_title, R.string.setup_details_body)
                            // Every keystroke passes through Plate.typed before it is stored; only
                            // the saved value goes through Plate.clean.
                            OutlinedTextField(plate, { plate = Plate.typed(it) }, Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.plate)) }, singleLine = true,
                                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters))
                        }
                        Step.BEACON -> BeaconSection(ui, actions)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    when (step) {
                        // The tracker step offers Cancel instead of Skip; the beacon step leaves
                        // the left side empty.
                        Step.TRACKER -> TextButton(onClick = actions::closeSetup) { Text(stringResource(R.string.cancel)) }
                        Step.BEACON -> {}
                        else -> TextButton(onClick = next) { Text(stringResource(R.string.skip)) }
                    }
                    Spacer(Modifier.weight(1f))
                    // While claimResult is null, a tap only claims and the step does not move, so
                    // a second tap is needed to advance; disabling while busy keeps a claim from
                    // being sent twice.
                    when (step) {
                        // Continue claims the typed IMEI first; the view model keeps the flow open.
                        Step.TRACKER -> Button(onClick = { if (ui.claimResult == null) actions.claim(imei) else next() },
                            enabled = !ui.busy) { Text(stringResource(R.string.continue_)) }
                        // In a car setup this step's button gets its own label.
                        Step.MODEL -> Button(onClick = next) {
                            Text(stringResource(if (setup == Setup.CAR) R.string.car_setup_button else R.string.continue_))
                        }
                        // Saves plate, model and colour in that order, then moves on at once
                        // without waiting for the save to finish.
                        Step.DETAILS -> Button(onClick = {
                            actions.saveCar(Car(Plate.clean(plate), model, color))
                            next()
                        }) { Text(stringResource(R.string.save)) }
                        // The last step only closes, which is why next is never bound here.
                        Step.BEACON -> Button(onClick = actions::closeSetup) { Text(stringResource(R.string.done)) }
                    }
                }
            }
        }
    }
}

/**
 * Emits two Texts straight into the caller's layout with no container, so the caller's 12 dp
 * spacing applies between them.
 */
@Composable
private fun Heading(title: Int, body: Int) {
    Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
    Text(stringResource(body), style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The IMEI field, then, once claimed, the tracker's MQTT credentials and the broker step. */
@Composable
private fun TrackerStep(ui: AppUi, imei: String, onImei: (String) -> Unit) {
    // The body switches on claimResult: null shows the IMEI input, and anything else shows the
    // credentials the claim returned.
    Heading(R.string.claim_tracker, R.string.add_tracker_body)
    val claim = ui.claimResult
    if (claim == null) {
        Text(stringResource(R.string.claim_help), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(imei, onImei, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.imei_15)) },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
    } else {
        val clipboard = LocalClipboardManager.current
        Text(stringResource(R.string.claimed), style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary)
        Stat(stringResource(R.string.mqtt_username), claim.mqtt_username)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Stat(stringResource(R.string.mqtt_password), claim.mqtt_password, Modifier.weight(1f))
            // Only the password gets a copy button; the username is just displayed.
            TextButton(onClick = { clipboard.setText(AnnotatedString(claim.mqtt_password)) }) {
                Text(stringResource(R.string.copy_password))
            }
        }
        // The broker instructions are text from the claim result, shown as they come.
        Text(claim.broker_step, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Catalog models drawn in the chosen colour, another car by name, and the colour chips. */
@Composable
private fun ModelStep(setup: Setup, model: String, color: String, onModel: (String) -> Unit, onColor: (String) -> Unit) {
    // The heading depends on the kind of setup.
    if (setup == Setup.CAR) Heading(R.string.car_setup_title, R.string.car_setup_body)
    else Heading(R.string.setup_model_title, R.string.setup_model_body)
    // A model the catalog doesn't know is a car typed by name.
    var other by remember { mutableStateOf(model.isNotEmpty() && CarCatalog.find(model) == null) }
    // A card is highlighted only when "other" is off and its id equals the model; tapping one
    // leaves other-mode and stores the catalog id. "other" is remembered without keys, so it is
    // worked out once from the model the step opens with.
    CarCatalog.models.forEach { m ->
        OutlinedCard(onClick = { other = false; onModel(m.id) }, Modifier.fillMaxWidth(),
            border = BorderStroke(if (!other && m.id == model) 2.dp else 1.dp,
                if (!other && m.id == model) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each picture is drawn in the current colour, so picking a colour repaints every
                // card.
                CarPicture(m.id, color, Modifier.width(96.dp))
                Spacer(Modifier.width(16.dp))
                Text(m.name, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
    // Choosing "other" clears the model to "", so no card stays highlighted and the name field
    // starts empty.
    FilterChip(other, { other = true; onModel("") }, { Text(stringResource(R.string.other_car)) })
    // The name field writes straight into the model, so the typed name is what gets saved.
    if (other) OutlinedTextField(model, onModel, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.other_car_name)) }, singleLine = true)
    Text(stringResource(R.string.color), style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its id equals the colour; tapping sets that colour, and tapping
        // the selected one sets it again rather than clearing it.
        CarColors.all.forEach { c ->
            FilterChip(c.id == color, { onColor(c.id) }, { Text(stringResource(c.label)) },
                leadingIcon = { Box(Modifier.size(16.dp).clip(CircleShape).background(c.paint)) })
        }
    }
}
