package com.callarix.cartracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callarix.cartracker.R

/** Language tags offered, with their labels; "" follows the system. */
private val languages = listOf("" to R.string.language_system, "en" to R.string.language_en, "it" to R.string.language_it)

/** The whole app: sign-in, loading, the car tabs, the open trip, the setup flow and the error dialog. */
@Composable
internal fun App(ui: AppUi, actions: AppActions) {
    val trip = ui.selectedTrip
    Surface(Modifier.fillMaxSize()) {
        when {
            !ui.loggedIn -> SignIn(ui, actions)
            ui.devices == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (ui.busy) CircularProgressIndicator()
                else EmptyState(Icons.Outlined.CloudOff, stringResource(R.string.cant_reach_server),
                    stringResource(R.string.check_connection)) {
                    Button(actions::refresh) { Text(stringResource(R.string.try_again)) }
                    // A session the server refuses fails every retry: the way back to sign-in.
                    TextButton(actions::logout) { Text(stringResource(R.string.log_out)) }
                }
            }
            else -> {
                // The trip covers the tabs, which stay composed beneath it (keeping their place) but unread.
                Box(if (trip != null) Modifier.clearAndSetSemantics {} else Modifier) { Main(ui, actions) }
                if (trip != null) Surface(Modifier.fillMaxSize()) {
                    BackHandler(onBack = actions::closeTrip)
                    TripDetailScreen(trip.trip, ui.track, ui.trackError, ui.nowS, onBack = actions::closeTrip,
                        onRetry = actions::retryTrip, modifier = Modifier.systemBarsPadding(),
                        car = ui.fleet.find { it.imei == trip.imei }, labels = ui.labels)
                }
            }
        }
    }
    // A full-screen dialog over the app.
    if (ui.setup != null) SetupFlow(ui, actions)
    // Signed out, the error shows under the sign-in form instead.
    val error = ui.error
    if (ui.loggedIn && error != null) {
        AlertDialog(onDismissRequest = actions::dismissError, text = { Text(error) },
            confirmButton = { TextButton(actions::dismissError) { Text(stringResource(R.string.ok)) } })
    }
}

@Composable
private fun SignIn(ui: AppUi, actions: AppActions) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var server by rememberSaveable { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.sign_in_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.username)) })
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        if (server) OutlinedTextField(ui.url, actions::setUrl, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.server)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        Button({ actions.login(username, password) }, Modifier.fillMaxWidth(), enabled = !ui.busy) {
            Text(stringResource(R.string.sign_in))
        }
        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton({ server = !server }) {
            Text(stringResource(if (server) R.string.hide_server else R.string.server_settings))
        }
        Box {
            TextButton({ choosing = true }) { Text(stringResource(R.string.language)) }
            LanguageMenu(choosing, ui.language, { choosing = false }, actions::setLanguage)
        }
    }
}

/** The three language choices, the current one checked. */
@Composable
private fun LanguageMenu(expanded: Boolean, current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    DropdownMenu(expanded, onDismiss) {
        languages.forEach { (tag, label) ->
            DropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { onDismiss(); onPick(tag) },
                trailingIcon = { if (tag == current) Icon(Icons.Outlined.Check, null) })
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Main(ui: AppUi, actions: AppActions) {
    val res = LocalContext.current.resources
    var tab by rememberSaveable { mutableStateOf(Tab.Live) }
    // Tabs the selected device allows; Device needs no permission, so the list is never empty.
    val tabs = Tab.entries.filter { t -> t.perm == null || ui.device?.can(t.perm) != false }
    val shown = tab.takeIf { it in tabs } ?: tabs.first()
    var choosing by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    var language by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // The title opens the car chooser: own cars first, then the shared ones.
                    Box {
                        Text(ui.device?.title(res) ?: stringResource(R.string.app_name),
                            Modifier.clickable { choosing = true }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        DropdownMenu(choosing, { choosing = false }) {
                            val (mine, shared) = ui.fleet.partition { it.isOwner }
                            listOf(R.string.your_cars to mine, R.string.shared_with_you to shared).forEach { (label, cars) ->
                                if (cars.isNotEmpty()) Text(stringResource(label), Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                                cars.forEach { d ->
                                    DropdownMenuItem(text = { Text(d.title(res)) }, onClick = { choosing = false; actions.select(d.imei) },
                                        trailingIcon = { if (d.imei == ui.selected) Icon(Icons.Outlined.Check, null) })
                                }
                            }
                        }
                    }
                },
                actions = {
                    IconButton(actions::refresh) { Icon(Icons.Outlined.Refresh, stringResource(R.string.refresh)) }
                    Box {
                        IconButton({ more = true }) { Icon(Icons.Outlined.MoreVert, stringResource(R.string.more)) }
                        DropdownMenu(more, { more = false }) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.add_tracker)) },
                                onClick = { more = false; actions.addTracker() })
                            if (ui.device?.isOwner == true) DropdownMenuItem(text = { Text(stringResource(R.string.edit_car)) },
                                onClick = { more = false; actions.editCar() })
                            DropdownMenuItem(text = { Text(stringResource(R.string.language)) },
                                onClick = { more = false; language = true })
                            DropdownMenuItem(text = { Text(stringResource(R.string.log_out)) },
                                onClick = { more = false; actions.logout() })
                        }
                        LanguageMenu(language, ui.language, { language = false }, actions::setLanguage)
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                tabs.forEach { t ->
                    NavigationBarItem(t == shown, { tab = t }, { Icon(t.icon, null) },
                        label = { Text(stringResource(t.label)) })
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (shown) {
                Tab.Live -> LiveScreen(ui.fleet, ui.selected, ui.nowS, actions::select, actions::navigateTo, labels = ui.labels)
                Tab.Trips -> TripsScreen(ui.fleet, ui.tripFeeds, ui.tripDays, ui.tripQuery, ui.labels, ui.nowS,
                    actions::openTrip, actions::setTripQuery, actions::loadMoreTrips, actions::retryTrips)
                Tab.Device -> DeviceScreen(ui, actions)
            }
        }
    }
}
