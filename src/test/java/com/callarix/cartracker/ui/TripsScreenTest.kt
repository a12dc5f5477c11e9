package com.callarix.cartracker.ui

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callarix.cartracker.MainActivity
import com.callarix.cartracker.R
import com.callarix.cartracker.Stub
import com.callarix.cartracker.TrackerRepository
import com.callarix.cartracker.TrackerViewModel
import com.callarix.cartracker.waitFor
import java.net.ServerSocket
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Issue 4: anna's Trips tab (ANNA_CAR 34 trips Dec 1–15, SHARED_CAR 8 trips Dec 10–15). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class TripsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val res get() = ctx.resources
    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private lateinit var repo: TrackerRepository
    private lateinit var app: ActivityScenario<MainActivity>
    private val now get() = System.currentTimeMillis() / 1000
    /** Every trip of both cars, newest first, as the server has them. */
    private val trips by lazy {
        runBlocking { listOf(Stub.ANNA_CAR, Stub.SHARED_CAR).flatMap { repo.trips(it, null, 100, false) } }
            .sortedByDescending { it.startTime }
    }
    private val list get() = compose.onNode(hasScrollToKeyAction())

    private fun has(text: String) = has(hasText(text))
    private fun has(node: SemanticsMatcher) = compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = compose.waitUntil(10_000) { has(text) }
    private fun button(text: String) = hasText(text) and hasClickAction()
    private fun click(text: String) = compose.onNode(button(text)).performClick()
    // A button of the list, scrolled into view first as a finger would.
    private fun tap(text: String) = tap(button(text))
    private fun tap(node: SemanticsMatcher) = compose.onNode(node).performScrollTo().performClick()
    // The show-all / show-less toggle, whatever count of earlier rows it carries.
    private fun toggle(id: Int) = hasText(s(id, 0).substringBefore("0"), substring = true) and hasClickAction()

    private fun launch() {
        repo = Stub.signIn(Stub.ANNA)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The app on its Trips tab with the first pages shown. */
    private fun tripsTab() {
        launch()
        compose.waitUntil(10_000) { compose.onAllNodes(button(s(R.string.tab_trips))).fetchSemanticsNodes().isNotEmpty() }
        click(s(R.string.tab_trips))
        waitText(Format.clock(trips[0].startTime))
    }

    private fun model(): TrackerViewModel {
        lateinit var vm: TrackerViewModel
        app.onActivity { vm = ViewModelProvider(it)[TrackerViewModel::class.java] }
        return vm
    }

    @After fun close() = app.close()

    @Test fun tripsOfBothCarsPageNewestFirstWithDayHeadersAndTheNextPageAtTheEnd() {
        tripsTab()
        val (a, b) = trips
        // ANNA_CAR's newest (seq 10499) above SHARED_CAR's (5092), under the day's header and totals.
        assertTrue(a.startSeq > 10000 && b.startSeq < 10000)
        val top = { t: Long -> compose.onAllNodes(hasText(Format.clock(t)))[0].fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(a.startTime) < top(b.startTime))
        val day = Format.localDay(a.startTime)
        compose.onNodeWithText(Format.day(res, a.startTime, now)).assertExists()
        compose.onNodeWithText(Stats.total(trips.filter { Format.localDay(it.startTime) == day }).summary(res)).assertExists()
        // Several cars: each card names its car.
        assertTrue(has("Renault Captur · GA123BC") && has(s(R.string.tracker_short, Stub.SHARED_CAR.takeLast(6))))
        // The first page stops at ANNA_CAR's 30th trip; the end of the list brings the 4 older.
        list.performScrollToKey("end")
        compose.waitUntil(10_000) { model().tripFeeds[Stub.ANNA_CAR]?.exhausted == true }
        list.performScrollToNode(hasText(Format.day(res, trips.last().startTime, now)))
    }

    @Test fun aPickedCarListsOnlyItsTripsWithoutCarLinesToTheEnd() {
        tripsTab()
        val shared = s(R.string.tracker_short, Stub.SHARED_CAR.takeLast(6))
        compose.onNode(hasText(shared) and isSelectable()).performClick()
        // Only SHARED_CAR's trips, and no car lines: its title stays on the chip alone.
        compose.waitUntil(10_000) { !has(Format.clock(trips[0].startTime)) && has(Format.clock(trips[1].startTime)) }
        assertTrue(!has("Renault Captur · GA123BC") && compose.onAllNodes(hasText(shared)).fetchSemanticsNodes().size == 1)
        // Its 8 trips are one short page: the end note, no more pages.
        list.performScrollToKey("end")
        waitText(s(R.string.no_older_trips))
    }

    @Test fun withMeAndAPickedDayChangeTheQueryAndTheList() {
        tripsTab()
        // SHARED_CAR's newest trip is marco's alone: "with me" (mine=1) drops it.
        waitText("marco")
        click(s(R.string.with_me))
        compose.waitUntil(10_000) { model().tripQuery.mine && !has("marco") && has(Format.clock(trips[0].startTime)) }
        click(s(R.string.with_me))
        waitText("marco")
        // Dec 10 in the picker: trips until the end of that day, without the history card.
        click(s(R.string.go_to_day))
        compose.onNode(hasText("December 10, 2026", substring = true) and hasClickAction()).performClick() // the picker's day
        click(s(R.string.trip_search))
        val dec10 = LocalDate.of(2026, 12, 10)
        waitText(s(R.string.trips_until, dec10.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))))
        val newest = trips.first { Format.localDay(it.startTime) <= dec10 }
        waitText(Format.day(res, newest.startTime, now))
        assertTrue(model().tripQuery.before == dec10.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond())
        assertTrue(!has(Format.day(res, trips[0].startTime, now)) && !has(s(R.string.months)))
        // "Latest trips" clears the day.
        click(s(R.string.latest_trips))
        waitText(Format.day(res, trips[0].startTime, now))
        assertTrue(!has(s(R.string.latest_trips)) && model().tripQuery.before == null)
    }

    @Test fun footerShowsLoadingFailureWithAWorkingRetryAndTheEmptyState() {
        tripsTab()
        // A server that takes the next page's request and never answers: loading.
        val url = repo.baseUrl
        val session = ctx.getSharedPreferences("session", 0)
        ServerSocket(0).use { held ->
            session.edit().putString("url", "http://127.0.0.1:${held.localPort}/").commit()
            list.performScrollToKey("end")
            compose.waitUntil(10_000) { model().tripFeeds[Stub.ANNA_CAR]?.loading == true }
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        }
        // It went away: the failure, then the retry against the server again.
        waitText(s(R.string.trips_failed))
        click(s(R.string.ok))
        session.edit().putString("url", url).commit()
        click(s(R.string.retry))
        compose.waitUntil(10_000) { model().tripFeeds[Stub.ANNA_CAR]?.exhausted == true }
        list.performScrollToKey("end")
        compose.onNodeWithText(s(R.string.no_older_trips)).assertExists()
        // A day before the first trip: nothing to show.
        model().changeTripQuery(TripQuery(before = trips.last().startTime))
        waitText(s(R.string.no_trips_before))
    }

    @Test fun historyCardSwitchesWeeksAndMonthsAndShowsAllOrFewer() {
        launch()
        // Late February 2027: twelve weeks back to the first trip, more than the card shows collapsed.
        val later = LocalDate.of(2027, 2, 23).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        val vm = model()
        app.onActivity {
            it.setContent {
                CarTrackerTheme {
                    TripsScreen(vm.fleet, vm.tripFeeds, vm.tripDays, vm.tripQuery, PlaceLabels(vm.places, vm.addresses),
                        later, vm::openTrip, vm::changeTripQuery, vm::loadMoreTrips, vm::retryTrips)
                }
            }
        }
        // Months: February, January without trips, December.
        waitText("December 2026")
        assertTrue(has(s(R.string.this_month)) && has(s(R.string.no_driving)) && !has(toggle(R.string.show_all)))
        tap(s(R.string.weeks))
        waitText(s(R.string.this_week))
        val first = "30 Nov – 6 Dec"
        assertTrue(!has("December 2026") && !has(first))
        tap(toggle(R.string.show_all))
        waitText(first)
        tap(toggle(R.string.show_less))
        compose.waitUntil(10_000) { !has(first) && has(toggle(R.string.show_all)) }
        // A new period starts collapsed again.
        tap(toggle(R.string.show_all))
        tap(s(R.string.months))
        waitText("December 2026")
        tap(s(R.string.weeks))
        compose.waitUntil(10_000) { has(toggle(R.string.show_all)) && !has(first) }
    }

    @Test fun aTripOpensItsDetailAndBackClosesIt() {
        tripsTab()
        val t = trips[0]
        compose.onAllNodesWithContentDescription(s(R.string.open_trip))[0].performClick()
        val title = "${Format.day(res, t.startTime, now)}, ${Format.clock(t.startTime)} – ${Format.clock(t.endTime)}"
        waitText(title)
        waitText(s(R.string.top_speed))
        val vm = model(); val open = vm.selectedTrip!!
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText(s(R.string.go_to_day))
        assertTrue(!has(title) && vm.selectedTrip == null)
        // Closed again before its route comes: the late route is dropped.
        app.onActivity { vm.openTrip(open); vm.closeTrip() }
        waitFor { !vm.busy }
        assertTrue(vm.track.isEmpty())
    }
}
