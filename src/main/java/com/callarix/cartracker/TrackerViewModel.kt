package com.callarix.cartracker

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.callarix.cartracker.ui.BeaconUi
import com.callarix.cartracker.ui.CarTrip
import com.callarix.cartracker.ui.Setup
import com.callarix.cartracker.ui.TripFeed
import com.callarix.cartracker.ui.TripPaging
import com.callarix.cartracker.ui.TripQuery
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import retrofit2.HttpException

class TrackerViewModel(
    internal val repo: TrackerRepository,
    internal val context: Context
) : ViewModel() {

    /**
     * Starts logged in whenever a token is already stored.
     */
    var loggedIn by mutableStateOf(repo.token != null)
        private set
    var url by mutableStateOf(repo.baseUrl)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var devices by mutableStateOf<List<String>?>(null)
        private set
    var selected by mutableStateOf<String?>(null)
        internal set
    var device by mutableStateOf<Device?>(null)
        private set
    // All devices, in the same order as `devices`.
    var fleet by mutableStateOf<List<Device>>(emptyList())
        private set
    // The setup flow, or null when it's closed.
    var setup by mutableStateOf<Setup?>(null)
        internal set
    // Prefs flag per device so we only ask "set your car?" once.
    private val asked: SharedPreferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE)

    // Loaded trip pages per tracker, for the current query.
    var tripQuery by mutableStateOf(TripQuery())
        private set
    var tripFeeds by mutableStateOf<Map<String, TripFeed>>(emptyMap())
        private set
    // Per-day trip totals, keyed by device.
    var tripDays by mutableStateOf<Map<String, List<DayTotal>>>(emptyMap())
        private set
    // Saved places.
    var places by mutableStateOf<List<Place>>(emptyList())
        private set
    // Addresses resolved by reverse geocoding, keyed by AddressCell (see AddressBook).
    // Unknown points go through a Channel so they can arrive from suspending
    // calls as well as from synchronous code.
    var addresses by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    private val addressBook = AddressBook(context)
    private val addressQueue = Channel<Pair<Long, Long>>(Channel.UNLIMITED)
    /** Keys with a request queued or in flight — dedupes the queue. */
    private val addressPending = mutableSetOf<String>()

    /**
     * When live events last reloaded the first trip page, per device: a
     * reload without a status happens at most once a minute.
     */
    private val tripRefreshAt = mutableMapOf<String, Long>()

    init {
        // One worker for the whole screen: points are looked up one at a time,
        // and any point arriving meanwhile waits its turn instead of being dropped.
        viewModelScope.launch {
            // The channel is unlimited, so a burst of points queues up here and nothing is lost.
            for ((latE6, lonE6) in addressQueue) {
                val address = addressBook.lookup(latE6, lonE6)
                val key = AddressCell.key(latE6, lonE6)
                if (address != null) addresses = addresses + (key to address)
                // Cleared even when the lookup returns null, so the same cell can be queued again
                // by a later call.
                addressPending -= key
            }
        }
    }

    // Last-loaded usage/wakes/config/shares of a device.
    internal data class Details(
        val usage: List<Usage>, val wakes: List<WakeDay>,
        val config: ConfigResponse?, val shares: List<ShareEntry>?
    )

    // Device details are cached per IMEI so flipping between trackers is instant.
    private var details by mutableStateOf<Map<String, Details>>(emptyMap())

    // The selected tracker, once its details are loaded.
    val detailsFor: String?
        get() = selected?.takeIf { it in details }

    val usage: List<Usage> get() = detailsFor?.let { details[it]?.usage } ?: emptyList()
    val wakes: List<WakeDay> get() = detailsFor?.let { details[it]?.wakes } ?: emptyList()
    val config: ConfigResponse? get() = detailsFor?.let { details[it]?.config }

    /** Connections to this device, or null when not loaded. */
    val shares: List<ShareEntry>?
        get() = detailsFor?.let { details[it]?.shares }

    internal fun updateDetails(imei: String, f: (Details) -> Details) {
        // A no-op for a device whose details were never loaded: an entry is never created here,
        // only replaced.
        details[imei]?.let { details = details + (imei to f(it)) }
    }

    // Waypoints of the open trip, drawn on the map.
    var track by mutableStateOf<List<Fix>>(emptyList())
        internal set
    // The trip open in the detail sheet.
    var selectedTrip by mutableStateOf<CarTrip?>(null)
        internal set
    // Result of the last "Add tracker" call — feedback for the setup dialog.
    var claimResult by mutableStateOf<ClaimResponse?>(null)
        internal set

    // Live listeners, one per tracker.
    private val liveJobs = mutableMapOf<String, Job>()
    private var foreground = true

    fun login(username: String, password: String) = request {
        repo.login(url.trim(), username.trim(), password)
        loggedIn = true
        loadDevices()
    }

    internal suspend fun loadDevices() {
        // Best-effort: arm the beacon scan and push pending sightings.
        runCatching {
            BeaconScan.arm(context)
            SightingUpload.run(context, repo, true)
        }
        refreshBeacon()
        // Best-effort token renewal.
        runCatching { repo.renewToken() }
        places = runCatching { repo.places() }.getOrDefault(places)
        val imeis = repo.devices()
        // Every device loads at once; one that fails falls back to a bare entry.
        val loaded = coroutineScope {
            // awaitAll keeps the order of imeis, so loaded[i] belongs to imeis[i].
            imeis.map { imei -> async { runCatching { repo.device(imei) }.getOrNull() } }.awaitAll()
        }
        // A device whose read failed still appears, as a bare entry with only its IMEI.
        fleet = imeis.mapIndexed { i, imei -> loaded[i] ?: Device(imei, null, null) }
        devices = imeis
        // An empty list means a brand new account, and that means setup.
        if (imeis.isEmpty()) setup = Setup.FIRST
        // The previous selection survives a reload if it is still listed. Otherwise the first
        // tracker is selected, or null when there are none.
        val target = selected?.takeIf { it in imeis } ?: imeis.firstOrNull()
        selected = target
        // Cached state of trackers that left the list is dropped.
        tripFeeds = tripFeeds.filterKeys { it in imeis }
        tripDays = tripDays.filterKeys { it in imeis }
        details = details.filterKeys { it in imeis }
        startLive(imeis)
        fleet.forEach { fleetDevice ->
            fleetDevice.latest?.let { pin -> resolveAddresses(listOf(pin.latE6 to pin.lonE6)) }
        }
        // Trips and day totals of every tracker that allows trips, loaded together.
        val query = tripQuery
        // Each launch handles its own failure, so one tracker's error cannot cancel the others.
        // The scope waits for all of them before details load.
        coroutineScope {
            fleet.filter { it.can("trips") }.forEach { fleetDevice ->
                launch {
                    try {
                        loadFirstPage(fleetDevice.imei, query)
                    } catch (e: Exception) {
                        markTripsFailed(fleetDevice.imei, query)
                        error = userMessage(e, context)
                    }
                }
                launch { runCatching { loadDays(fleetDevice.imei, query.mine) } }
            }
        }
        // The other trackers' details load in the background; the selected one
        // is loaded here.
        fleet.filter { fleetDevice -> fleetDevice.imei != target }.forEach { fleetDevice ->
            viewModelScope.launch { runCatching { loadDetails(fleetDevice.imei, fleetDevice) } }
        }
        // target always comes from imeis, so indexOf finds it. If the earlier read failed,
        // loadDevice fetches the device again.
        if (target != null) loadDevice(target, loaded[imeis.indexOf(target)])
    }

    private suspend fun loadDevice(imei: String, loaded: Device? = null) {
        val d = loaded ?: repo.device(imei)
        putDevice(d)
        loadDetails(imei, d)
        askForCar()
    }

    private fun putDevice(d: Device) {
        // Replaced in place, so fleet keeps the order of devices.
        fleet = fleet.map { if (it.imei == d.imei) d else it }
        if (d.imei == selected) device = d
    }

    // Owner with no car yet: say so. Asked once per device so closing the
    // dialog doesn't bring it back every time this device is selected.
    private fun askForCar() {
        val d = device ?: return
        val car = d.car
        // Never shown over another open setup. The flag is stored before the dialog opens, so it
        // appears at most once per device.
        if (setup == null && d.isOwner && car != null && !car.isSet) {
            val flag = "car_asked_${d.imei}"
            if (asked.getBoolean(flag, false)) return
            asked.edit().putBoolean(flag, true).apply()
            setup = Setup.CAR
        }
    }

    private suspend fun loadDetails(imei: String, d: Device) = coroutineScope {
        // The four reads run concurrently.
        val usageL = async { if (d.can("usage")) repo.usage(imei) else emptyList() }
        val wakesL = async { wakesOf(d, imei) }
        val configL = async { if (d.can("config")) repo.config(imei) else null }
        val sharesL = async { if (d.isOwner) repo.shares(imei) else null }
        // If any read fails, coroutineScope cancels the rest and this device's entry is not
        // written. The map is read only after the awaits, so concurrent loads don't drop each other.
        val loaded = Details(usageL.await(), wakesL.await(), configL.await(), sharesL.await())
        details = details + (imei to loaded)
        // Only the car on screen surfaces in the UI.
        if (imei == selected) refreshBeacon()
    }

    /** Open one streaming socket per tracker — not just the selected car.
     *  Trackers that left the list stop, the rest keep their socket. */
    private fun startLive(imeis: List<String>) {
        (liveJobs.keys - imeis.toSet()).forEach { liveJobs.remove(it)?.cancel() }
        // In the background no sockets are opened; onForeground does that.
        if (!foreground) return
        // Only trackers with no running socket get a new one. Live sockets are left open.
        imeis.filter { liveJobs[it]?.isActive != true }.forEach { liveJobs[it] = live(it) }
    }

    private fun live(imei: String): Job = viewModelScope.launch {
        var delayMs = 1000L
        var first = true
        while (isActive) {
            // One full socket lifetime per iteration.
            val done = CompletableDeferred<Unit>()
            // Only a reconnect can have missed events — the first open has
            // nothing to catch up on.
            val resyncNow = !first
            val socket = repo.openLive(imei,
                { event -> viewModelScope.launch(Dispatchers.Main) { onLiveEvent(imei, event) } },
                {
                    delayMs = 1000L
                    // resyncNow is fixed for this iteration, so the first socket never resyncs and
                    // every later one does.
                    if (resyncNow) viewModelScope.launch(Dispatchers.Main) { resync(imei) }
                },
                { done.complete(Unit) })
            try {
                done.await()
            } finally {
                // Cancellation mid-await still closes the socket.
                socket.cancel()
            }
            // A cancelled job stops here instead of sleeping and reopening.
            if (!isActive) break
            // Backoff after a socket ends: 1 s, 2 s, 4 s, 8 s, 16 s, 32 s, then 60 s from there
            // on. The second callback passed to openLive puts it back to 1 s.
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(60_000L)
            first = false
        }
    }

    private fun stopLive() {
        liveJobs.values.forEach { it.cancel() }
        liveJobs.clear()
    }

    /** A socket reopened after missing events: reload the device snapshot and
     *  its details once rather than replaying what was lost. */
    internal suspend fun resync(imei: String) {
        runCatching {
            val d = repo.device(imei)
            putDevice(d)
            loadDetails(imei, d)
        }
    }

    /** Apply one push update. GPS moves the marker; a status refreshes the
     *  config, usage and wakes of the device. */
    internal suspend fun onLiveEvent(imei: String, ev: LiveEvent) {
        val cur = fleet.firstOrNull { it.imei == imei }
        // An event naming another tracker is ignored.
        if (cur == null || (ev.imei != null && ev.imei != cur.imei)) return
        val st = ev.status ?: cur.status
        val nowS = System.currentTimeMillis() / 1000
        val lastDue = cur.presence?.takeIf { it.due > it.last }
        // A status event carries the device's own interval; otherwise the last
        // known one is kept.
        val interval = ev.status?.next_s?.takeIf { it > 0 } ?: lastDue?.let { it.due - it.last } ?: 0L
        val updated = cur.copy(
            latest = ev.fixes?.lastOrNull() ?: cur.latest, status = st,
            presence = Presence("online", nowS, if (interval > 0) nowS + interval else 0L))
        fleet = fleet.map { if (it.imei == imei) updated else it }
        if (imei == selected) device = updated
        // Position-only pushes skip these reads.
        if (ev.status != null) runCatching {
            coroutineScope {
                val configL = async { if (cur.can("config")) repo.config(imei) else null }
                val usageL = async { if (cur.can("usage")) repo.usage(imei) else emptyList() }
                val wakesL = async { wakesOf(cur, imei) }
                val config = configL.await()
                val usage = usageL.await()
                val wakes = wakesL.await()
                updateDetails(imei) { it.copy(usage = usage, wakes = wakes, config = config) }
            }
        }
        // A tracker without trips still gets its marker and details updated above, then stops
        // here.
        if (!cur.can("trips")) return
        val query = tripQuery
        ev.status?.let { status ->
            // A trip end: resolve the parking spot.
            if (status.state == 0) {
                updated.latest?.let { resolveAddresses(listOf(it.latE6 to it.lonE6)) }
            }
            runCatching { loadDays(imei, query.mine) }
        }
        // Status events reload the first page; position-only events at most
        // once per device per minute.
        val due = nowS - (tripRefreshAt[imei] ?: 0L) >= 60
        // A query with a before cursor shows an older window, so live events never reload its
        // first page.
        if (query.before != null) return
        if (ev.status == null && (ev.fixes.isNullOrEmpty() || !due)) return
        tripRefreshAt[imei] = nowS
        runCatching { loadFirstPage(imei, query) }
    }

    /** Load the first trip page of one tracker for [query]. */
    internal suspend fun loadFirstPage(imei: String, query: TripQuery) {
        val page = repo.trips(imei, query.before, TripPaging.PAGE, query.mine)
        // The request can outlive the query it was made for.
        if (query != tripQuery) return
        val feed = tripFeeds[imei] ?: TripFeed()
        tripFeeds = tripFeeds + (imei to TripPaging.withFirstPage(feed, page))
        resolveTripEnds(page)
    }

    /** Load the per-day trip totals of one tracker. */
    internal suspend fun loadDays(imei: String, mine: Boolean) {
        val days = repo.tripDays(imei, mine)
        // The toggle may have moved on while the request was in flight.
        if (mine != tripQuery.mine) return
        tripDays = tripDays + (imei to days)
    }

    fun changeTripQuery(q: TripQuery) {
        if (q == tripQuery) return
        val personChanged = q.mine != tripQuery.mine
        tripQuery = q
        // Requests still running for the old query find it changed and discard their pages.
        tripFeeds = emptyMap()
        if (personChanged) tripDays = emptyMap()
        fleet.filter { it.can("trips") }.forEach { fleetDevice ->
            viewModelScope.launch {
                try {
                    loadFirstPage(fleetDevice.imei, q)
                } catch (e: Exception) {
                    markTripsFailed(fleetDevice.imei, q)
                    error = userMessage(e, context)
                }
            }
            if (personChanged) viewModelScope.launch {
                runCatching { loadDays(fleetDevice.imei, q.mine) }
            }
        }
    }

    /** Append the next page of every feed in [scope] that is ready for one. */
    fun loadMoreTrips(scope: List<String>) {
        val query = tripQuery
        TripPaging.toLoad(tripFeeds, scope).forEach { imei ->
            val feed = tripFeeds[imei] ?: return@forEach
            // The next page is requested before the start time of the last loaded trip.
            val before = feed.trips.last().startTime
            // The feed is marked loading before the request starts, while still on the calling
            // thread.
            tripFeeds = tripFeeds + (imei to feed.copy(loading = true))
            viewModelScope.launch {
                try {
                    val page = repo.trips(imei, before, TripPaging.PAGE, query.mine)
                    if (query != tripQuery) return@launch
                    tripFeeds[imei]?.let {
                        // Merged into the feed as it is now, not the copy read before the request.
                        tripFeeds = tripFeeds + (imei to TripPaging.withNextPage(it, before, page))
                    }
                    resolveTripEnds(page)
                } catch (e: Exception) {
                    markTripsFailed(imei, query)
                    error = userMessage(e, context)
                }
            }
        }
    }

    /** Clear the failed mark of every feed in [scope], load the first page of
     *  feeds that never loaded, then the next page of the others. */
    fun retryTrips(scope: List<String>) {
        val query = tripQuery
        scope.forEach { imei ->
            val feed = tripFeeds[imei] ?: TripFeed()
            // Feeds that loaded fine and never failed are left for loadMoreTrips below.
            if (feed.failed || !feed.loaded) {
                tripFeeds = tripFeeds + (imei to feed.copy(failed = false))
                if (!feed.loaded) {
                    viewModelScope.launch {
                        try {
                            loadFirstPage(imei, query)
                        } catch (e: Exception) {
                            markTripsFailed(imei, query)
                            error = userMessage(e, context)
                        }
                    }
                }
            }
        }
        loadMoreTrips(scope)
    }

    /** Mark a feed failed, unless the query moved on meanwhile. */
    internal fun markTripsFailed(imei: String, query: TripQuery) {
        // A failure from a superseded query must not mark the new feed.
        if (query != tripQuery) return
        val feed = tripFeeds[imei] ?: TripFeed()
        tripFeeds = tripFeeds + (imei to feed.copy(loading = false, failed = true))
    }

    /** Resolve the start and end addresses of a page of trips. */
    private fun resolveTripEnds(trips: List<Trip>) =
        resolveAddresses(trips.flatMap {
            listOf(it.startLatE6 to it.startLonE6, it.endLatE6 to it.endLonE6)
        })

    private fun resolveAddresses(points: List<Pair<Long, Long>>) {
        // Points at a saved place need no address.
        var updated = addresses
        for ((latE6, lonE6) in points) {
            // 0,0 is treated as no position.
            if (latE6 == 0L && lonE6 == 0L) continue
            if (Places.at(places, latE6, lonE6) != null) continue
            val key = AddressCell.key(latE6, lonE6)
            // A key already resolved, or already queued, is never sent twice.
            if (key in updated || key in addressPending) continue
            // An address already in the book needs no request.
            val cached = addressBook.cached(key)
            if (cached != null) {
                updated = updated + (key to cached)
                continue
            }
            addressPending += key
            addressQueue.trySend(latE6 to lonE6)
        }
        // One state write for the whole batch of cached hits.
        addresses = updated
    }

    /** App back on screen: reopen the live sockets. */
    fun onForeground() {
        val wasAway = !foreground
        foreground = true
        val imeis = devices ?: return
        // Only the trackers whose socket had stopped get a resync.
        val missed = imeis.filter { liveJobs[it]?.isActive != true }
        startLive(imeis)
        // Only a real return from the background resyncs. A first call while already in the
        // foreground only starts any missing sockets.
        if (wasAway) viewModelScope.launch { missed.forEach { resync(it) } }
    }

    /** Out of the foreground: close the live sockets. onForeground brings them back. */
    fun onBackground() {
        foreground = false
        stopLive()
    }

    fun refresh() = request { loadDevices() }

    fun select(imei: String) {
        if (imei == selected) return
        selected = imei
        fleet.find { it.imei == imei }?.let { device = it }
        refreshBeacon()
        askForCar()
        // Cached details are reused. Only a first visit fetches them.
        if (imei !in details) viewModelScope.launch {
            val d = fleet.find { it.imei == imei } ?: return@launch
            try {
                loadDetails(imei, d)
            } catch (e: Exception) {
                // Only the car on screen gets to show its error.
                if (imei == selected) error = userMessage(e, context)
            }
        }
    }

    /** Pull this trip's track and show its polyline. A failed fetch is kept as a
     *  message for the open sheet to show, not the global dialog. */
    fun openTrip(trip: CarTrip) = request {
        selectedTrip = trip
        trackError = null
        // A failed track yields an empty route and a sheet message. The global error is left
        // alone. A reply for a trip that was closed or replaced meanwhile is dropped.
        val route = try {
            repo.track(trip.imei, trip.trip.startSeq)
        } catch (e: Exception) {
            if (selectedTrip == trip) trackError = userMessage(e, context)
            emptyList()
        }
        if (selectedTrip == trip) track = route
    }

    /** Reload the open trip's route. */
    fun retryTrip() {
        val current = selectedTrip ?: return
        openTrip(current)
    }

    fun closeTrip() {
        selectedTrip = null
        track = emptyList()
        trackError = null
    }

    /** The open trip's route couldn't be drawn. */
    var trackError by mutableStateOf<String?>(null)
        internal set

    // Beacon state for the selected tracker.
    internal var beacon by mutableStateOf(BeaconUi())
        private set

    // Chosen language tag.
    var language by mutableStateOf(AppLanguage.stored(context))
        private set

    /**
     * This block must stay below the properties declared above it. Kotlin runs initializers in
     * textual order, and viewModelScope may start the coroutine at once, reaching refreshBeacon
     * and writing beacon before it exists.
     */
    init {
        if (loggedIn) refresh()
    }

    override fun onCleared() {
        stopLive()
        super.onCleared()
    }

    // With nothing selected the call is skipped and no error is shown.
    fun saveConfig(name: String, value: String) = request { validateAndSaveConfig(value, name) }

    fun claim(imei: String) = request { claimImei(imei) }

    fun addTracker() {
        claimResult = null
        setup = Setup.ADD
    }

    fun editCar() {
        setup = Setup.CAR
    }

    fun closeSetup() {
        setup = null
        claimResult = null
    }

    /** Save the car profile of the selected device. */
    fun saveCar(car: Car) = request {
        val imei = selected ?: return@request
        val saved = repo.setCar(imei, car)
        // Only updated if the user is still on the same device. fleet is updated either way.
        device?.takeIf { it.imei == imei }?.let { device = it.copy(car = saved) }
        fleet = fleet.map { if (it.imei == imei) it.copy(car = saved) else it }
    }

    fun share(username: String, perms: List<String>) =
        shareRequest { imei -> share(imei, username, perms) }

    fun updateShare(username: String, perms: List<String>) =
        shareRequest { imei -> updateShare(imei, username, perms) }

    fun unshare(username: String) = shareRequest { imei -> repo.unshare(imei, username) }

    // Mutations on a connection: refresh the list whatever happens, so the
    // dialog is never left showing a state that is already wrong.
    private fun shareRequest(block: suspend (String) -> Unit) = request {
        // Map the statuses onto a clear dialog message.
        val imei = selected ?: return@request
        // The first error is held so refreshShares runs even when the mutation fails.
        var failure: Throwable? = null
        try {
            block(imei)
        } catch (e: HttpException) {
            failure = when (e.code()) {
                // 400, 404 and 409 become readable messages. Any other status is rethrown
                // unchanged.
                400 -> IllegalArgumentException(context.getString(R.string.err_share_self))
                404 -> IllegalArgumentException(context.getString(R.string.err_share_no_user))
                409 -> IllegalArgumentException(context.getString(R.string.err_share_exists))
                else -> e
            }
        } catch (e: Throwable) {
            failure = e
        }
        refreshShares(imei)
        // Then report the original failure.
        failure?.let { throw it }
    }

    private suspend fun refreshShares(imei: String) {
        // A failed refresh is silent, so it never hides the mutation's own error.
        runCatching { repo.shares(imei) }
            .onSuccess { list -> updateDetails(imei) { it.copy(shares = list) } }
    }

    /** Re-read this tracker's beacon stats, the scan state and the unknown
     *  nearby beacons. */
    fun refreshBeacon() {
        val log = BeaconStore.read(context)
        val now = System.currentTimeMillis() / 1000
        // Null when the device has no beacon or the store has no stats for it.
        val report = device?.beacon?.let { log.stats[it] }
        val state = BeaconScan.state(context)
        // Only beacons that are neither this tracker's nor linked to another.
        val nearby = log.nearby(now)
            .filter { it.first != device?.beacon && it.first !in log.known }
            .map { (mac, sighting) -> mac to sighting.rssi }
        beacon = BeaconUi(state, report, nearby)
    }

    /** Arm the scan now and re-read the beacon state. */
    fun armBeacon() {
        BeaconScan.arm(context)
        refreshBeacon()
    }

    /** Bind (or, with an empty address, detach) this car's beacon. Claiming a
     *  beacon that is another car's is refused with 409. */
    fun linkBeacon(addr: String) = request {
        val imei = selected ?: return@request
        try {
            repo.setBeacon(imei, addr)
        } catch (e: HttpException) {
            // 409 means the beacon is linked to another tracker.
            throw if (e.code() == 409) IllegalArgumentException(context.getString(R.string.err_beacon_taken)) else e
        }
        putDevice(repo.device(imei))
        // Any other link to this tracker is dropped from the local store.
        BeaconStore.update(context) { log -> log.copy(known = log.known.filterValues { it != imei } +
            if (addr.isEmpty()) emptyMap() else mapOf(addr to imei)) }
        refreshBeacon()
    }

    fun dismissError() {
        error = null
    }

    /** Apply the chosen language. A no-op on the current tag. */
    fun chooseLanguage(tag: String) {
        if (tag == language) return
        AppLanguage.set(context, tag)
        language = tag
    }

    fun logout() {
        // Sockets stop first. An event still queued afterwards finds no device in the emptied
        // fleet and is ignored.
        stopLive()
        BeaconScan.disarm(context)
        beacon = BeaconUi()
        repo.logout()
        loggedIn = false
        selected = null
        device = null
        fleet = emptyList()
        setup = null
        devices = null
        tripFeeds = emptyMap()
        tripDays = emptyMap()
        details = emptyMap()
        tripQuery = TripQuery()
        places = emptyList()
    }

    /** Run a call with the busy flag set, showing any failure as the error. */
    private fun request(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: Exception) {
                error = userMessage(e, context)
            } finally {
                busy = false
            }
        }
    }
}
