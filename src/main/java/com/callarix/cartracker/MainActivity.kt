/*
 * Starts the tracker app and wires its Compose screen to one TrackerViewModel. MainActivity
 * applies the stored language, builds the view model through a factory that passes a
 * TrackerRepository and the application context, and hosts the themed content with a maps-enabled
 * flag taken from the build. TrackerApp runs a 30-second clock and a 5-second beacon poll, and
 * tells the model when the screen resumes or pauses. On each recomposition it copies the model's
 * fields into an AppUi snapshot. It also hands App an AppActions object whose methods forward to
 * the model, apart from the permission request and the map launch, which run here.
 */
package com.callarix.cartracker

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.callarix.cartracker.ui.AppActions
import com.callarix.cartracker.ui.App
import com.callarix.cartracker.ui.AppUi
import com.callarix.cartracker.ui.CarTrackerTheme
import com.callarix.cartracker.ui.CarTrip
import com.callarix.cartracker.ui.LocalMapsEnabled
import com.callarix.cartracker.ui.PlaceLabels
import com.callarix.cartracker.ui.TripQuery
import kotlinx.coroutines.delay

/** The launcher: one view model for the activity's lifetime, the app in the stored language. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view model and content exist, and again from the LaunchedEffect whenever
        // model.language changes.
        AppLanguage.apply(this)
        // ViewModelProvider returns the same instance across configuration changes, so the
        // initializer runs only once for the activity's lifetime.
        val model = ViewModelProvider(this, viewModelFactory {
            // The model gets applicationContext rather than the activity, so it keeps no reference
            // to this activity instance.
            initializer { TrackerViewModel(TrackerRepository(applicationContext), applicationContext) }
        })[TrackerViewModel::class.java]
        setContent {
            CarTrackerTheme {
                // The view model switches the app's language; the screen on show follows it here.
                LaunchedEffect(model.language) { AppLanguage.apply(this@MainActivity) }
                // Descendants read LocalMapsEnabled to learn whether a maps key was built in.
                CompositionLocalProvider(LocalMapsEnabled provides BuildConfig.MAPS_KEY_AVAILABLE) { TrackerApp(model) }
            }
        }
    }
}

@Composable
fun TrackerApp(model: TrackerViewModel) {
    val context = LocalContext.current
    // Ora corrente in secondi, aggiornata ogni 30 s anche senza nuovi dati.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so recomposition does not restart the loop; it stops only when TrackerApp
    // leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now = System.currentTimeMillis() / 1000
        }
    }
    // Aggiorna lo stato del beacon ogni 5 s.
    LaunchedEffect(Unit) {
        while (true) {
            // The refresh comes before the delay, so the first poll happens immediately on
            // composition.
            model.refreshBeacon()
            delay(5_000)
        }
    }
    // Il permesso Bluetooth si chiede solo se l'utente attiva questa funzione.
    val scanPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { model.armBeacon() }

    // Avvisa il modello del passaggio in primo piano e in background.
    LifecycleResumeEffect(model) {
        // Runs on every resume; onBackground runs on pause, on disposal, or before the effect
        // restarts for a new model.
        model.onForeground()
        onPauseOrDispose { model.onBackground() }
    }

    // Rebuilt on every recomposition. nowS comes from the local clock, not the model, and labels
    // pair places with addresses.
    val ui = AppUi(
        loggedIn = model.loggedIn, url = model.url, busy = model.busy,
        error = model.error, devices = model.devices, selected = model.selected,
        device = model.device, tripFeeds = model.tripFeeds, tripDays = model.tripDays,
        tripQuery = model.tripQuery, labels = PlaceLabels(model.places, model.addresses),
        usage = model.usage, wakes = model.wakes, config = model.config,
        selectedTrip = model.selectedTrip, track = model.track, trackError = model.trackError,
        claimResult = model.claimResult, shares = model.shares, nowS = now,
        language = model.language, beacon = model.beacon, fleet = model.fleet,
        setup = model.setup, detailsFor = model.detailsFor)

    // The remember keys keep one actions object across recompositions until the model or launcher
    // changes; each method reads the model at call time.
    val actions = remember(model, scanPermission) { object : AppActions {
        override fun setUrl(url: String) { model.url = url }
        override fun login(username: String, password: String) = model.login(username, password)
        override fun logout() = model.logout()
        override fun refresh() = model.refresh()
        override fun select(imei: String) = model.select(imei)
        override fun openTrip(trip: CarTrip) = model.openTrip(trip)
        override fun setTripQuery(query: TripQuery) = model.changeTripQuery(query)
        override fun loadMoreTrips(scope: List<String>) = model.loadMoreTrips(scope)
        override fun retryTrips(scope: List<String>) = model.retryTrips(scope)
        override fun retryTrip() = model.retryTrip()
        override fun setLanguage(tag: String) = model.chooseLanguage(tag)
        override fun closeTrip() = model.closeTrip()
        override fun share(username: String, perms: List<String>) = model.share(username, perms)
        override fun updateShare(username: String, perms: List<String>) = model.updateShare(username, perms)
        override fun unshare(username: String) = model.unshare(username)
        override fun saveConfig(name: String, value: String) = model.saveConfig(name, value)
        override fun claim(imei: String) = model.claim(imei)
        override fun addTracker() = model.addTracker()
        override fun editCar() = model.editCar()
        override fun saveCar(car: Car) = model.saveCar(car)
        override fun closeSetup() = model.closeSetup()
        override fun allowDetection() {
            // Nothing happens when scanning is unsupported; otherwise armBeacon runs from the
            // launcher callback once the dialog returns.
            if (BeaconScan.supported) scanPermission.launch(Manifest.permission.BLUETOOTH_SCAN)
        }
        override fun linkBeacon(addr: String) = model.linkBeacon(addr)
        override fun dismissError() = model.dismissError()
        override fun navigateTo(fix: Fix) {
            // Coordinates are stored as millionths of a degree, e.g. latE6 45464200 becomes
            // 45.4642.
            val lat = fix.latE6 / 1_000_000.0
            val lon = fix.lonE6 / 1_000_000.0
            // runCatching swallows any failure to start the activity, such as no installed app
            // handling geo: URIs.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:$lat,$lon?q=$lat,$lon(Car)")))
            }
        }
    } }

    // App only reads the ui snapshot and reports user input through actions.
    App(ui, actions)
}
