package com.callarix.cartracker.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callarix.cartracker.MainActivity
import com.callarix.cartracker.R
import com.callarix.cartracker.Stub
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The whole app, launched from MainActivity against the stub: sign-in, tabs, live card, trips, refresh, language, log out.
 * On a phone-sized screen: Robolectric's default (320x470 dp) squeezes the trip's map and back button to nothing.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tab(label: Int) = compose.onNode(hasText(s(label)) and isSelectable()).performClick()

    /** MainActivity, signed in as [user] beforehand unless null; closed (its sockets too) after [block]. */
    private fun app(user: String?, block: (ActivityScenario<MainActivity>) -> Unit) {
        user?.let { Stub.signIn(it) }
        ActivityScenario.launch(MainActivity::class.java).use { block(it) }
    }

    /** Signed in and the fleet on show (the bottom bar is there). */
    private fun signedIn(user: String, block: (ActivityScenario<MainActivity>) -> Unit) = app(user) {
        waitShown(s(R.string.tab_device))
        block(it)
    }

    /** The first trip card of the list, scrolled into view once the trips have loaded. */
    private fun firstTrip() = compose.waitUntil(10_000) {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(s(R.string.open_trip))) }.isSuccess
    }

    private fun openMore(item: Int) {
        compose.onNodeWithContentDescription(s(R.string.more)).performClick()
        compose.onNode(hasText(s(item)) and hasAnyAncestor(isPopup())).performClick()
    }

    // Issue 7 and the sign-in of issue 8: typed server address, wrong then right password.
    @Test fun signInOnTheStubShowsTheFleetAfterAWrongPasswordsMessage() = app(null) {
        click(s(R.string.server_settings))
        compose.onNodeWithText(s(R.string.server)).performTextInput(Stub.url)
        compose.onNodeWithText(s(R.string.username)).performTextInput(Stub.ANNA)
        compose.onNodeWithText(s(R.string.password)).performTextInput("wrong")
        click(s(R.string.sign_in))
        // Signed out, a 401 shows under the form.
        waitShown(s(R.string.err_login_expired))
        compose.onNodeWithText(s(R.string.password)).performTextClearance()
        compose.onNodeWithText(s(R.string.password)).performTextInput(Stub.password(Stub.ANNA))
        click(s(R.string.sign_in))
        // anna's first car on its live card: title and plate.
        waitShown("${CarCatalog.find("renault-captur")!!.name} · GA123BC")
        check(shown(s(R.string.tab_trips)) && !shown(s(R.string.err_login_expired)))
    }

    // Tabs by the selected car's permissions: marco's own car has them all, anna's shared one no "live".
    @Test fun eachTabOpensOnlyForACarThatAllowsIt() = signedIn(Stub.MARCO) {
        check(shown(s(R.string.speed)))                       // Live: the car's live card
        tab(R.string.tab_trips)
        firstTrip()
        tab(R.string.tab_device)
        waitShown("${s(R.string.tracker)} ${Stub.MARCO_CAR}")
        tab(R.string.tab_live)
        waitShown(s(R.string.speed))
        // The top bar title opens the chooser; picking the shared car drops the Live tab.
        click(CarCatalog.find("kia-sportage")!!.name)
        check(shown(s(R.string.your_cars)) && shown(s(R.string.shared_with_you)))
        compose.onNode(hasText(s(R.string.tracker_short, Stub.SHARED_CAR.takeLast(6))) and hasAnyAncestor(isPopup())).performClick()
        compose.waitUntil(10_000) { !shown(s(R.string.tab_live)) }
        // The screen on show falls back to the first allowed tab, Trips.
        firstTrip()
        check(!shown(s(R.string.speed)))
        tab(R.string.tab_device)
        waitShown("${s(R.string.tracker)} ${Stub.SHARED_CAR}")
    }

    // A report the stub receives reaches the live card through the socket, with no reload.
    @Test fun aReportChangesTheLiveCard() = signedIn(Stub.ANNA) {
        // A battery level the car does not report yet.
        val pct = runBlocking { Stub.signIn(Stub.ANNA).device(Stub.ANNA_CAR) }.status!!.bat_pct % 90 + 1
        val battery = s(R.string.battery_pct, "$pct%")
        check(!shown(battery))
        // The socket opens a moment after the fleet shows: like a tracker, report again until it is heard.
        for (attempt in 1..10) {
            Stub.report(Stub.ANNA_CAR, """{"status":{"state":2,"bat_pct":$pct,"next_s":600}}""")
            if (runCatching { compose.waitUntil(1_000) { shown(battery) } }.isSuccess) break
        }
        waitShown(battery)
        check(shown(s(R.string.stopping)))
    }

    // A trip opens from the list and closes by its back button and by system back, back on the list where it was.
    @Test fun aTripOpensAndCloses() = signedIn(Stub.ANNA) { scenario ->
        tab(R.string.tab_trips)
        // Down the list, past its filters, once enough trips have loaded.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20) }.isSuccess }
        val close = listOf<() -> Unit>({ click("←") },
            { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } })
        close.forEach { back ->
            compose.onAllNodesWithContentDescription(s(R.string.open_trip))[0].performClick()
            waitShown(s(R.string.top_speed))                // the detail, its track loaded
            check(!shown(s(R.string.tab_trips)))
            back()
            compose.waitUntil(10_000) { described(s(R.string.open_trip)) }
            check(!shown(s(R.string.top_speed)) && !shown(s(R.string.go_to_day)))
        }
    }

    // Refresh reloads what no live event carries: the tracker's config ack shows only after it.
    @Test fun refreshShowsAConfigAckTheSocketDoesNotCarry() {
        val before = runBlocking { Stub.signIn(Stub.ANNA).config(Stub.ANNA_CAR) }
        val ahead = before.desired.getValue("version").toLong() + 1
        try {
            signedIn(Stub.ANNA) {
                tab(R.string.tab_device)
                waitShown(s(R.string.expand))
                compose.onNodeWithText(s(R.string.expand)).performScrollTo().performClick()
                compose.waitUntil(10_000) {
                    listOf(R.string.applied, R.string.waiting_apply, R.string.config_rejected).any { shown(s(it)) }
                }
                Stub.report(Stub.ANNA_CAR, """{"ack":{"version":$ahead,"result":0}}""")
                compose.onNodeWithContentDescription(s(R.string.refresh)).performClick()
                waitShown(s(R.string.runs_ahead))
            }
        } finally {
            Stub.report(Stub.ANNA_CAR, """{"ack":{"version":${before.acked_version},"result":${before.ack_result}}}""")
        }
    }

    // More -> Language -> Italiano puts the screen on show in Italian.
    @Test fun theLanguageSwitchChangesTheText() = signedIn(Stub.ANNA) {
        val italian = ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply { setLocale(Locale.ITALIAN) })
        val english = s(R.string.tab_trips)
        openMore(R.string.language)
        click(italian.getString(R.string.language_it))
        waitShown(italian.getString(R.string.tab_trips))
        check(shown(italian.getString(R.string.tab_device)) && !shown(english))
    }

    // More -> Log out returns to the sign-in form.
    @Test fun logOutReturnsToSignIn() = signedIn(Stub.ANNA) {
        openMore(R.string.log_out)
        waitShown(s(R.string.sign_in))
        check(!shown(s(R.string.tab_device)) && shown(s(R.string.server_settings)))
    }

    // Signed in, a refused session shows its message in a dialog that OK dismisses; Log out leads back to sign-in.
    @Test fun aRefusedSessionLeadsBackToSignIn() {
        Stub.signIn(Stub.ANNA)
        // A session the server no longer accepts.
        ctx.getSharedPreferences("session", 0).edit().putString("token", "expired").commit()
        app(null) {
            waitShown(s(R.string.err_login_expired))
            click(s(R.string.ok))
            compose.waitUntil(10_000) { !shown(s(R.string.err_login_expired)) }
            check(shown(s(R.string.try_again)))
            click(s(R.string.log_out))
            waitShown(s(R.string.sign_in))
            compose.onNodeWithText(s(R.string.username)).performTextInput(Stub.ANNA)
            compose.onNodeWithText(s(R.string.password)).performTextInput(Stub.password(Stub.ANNA))
            click(s(R.string.sign_in))
            waitShown("${CarCatalog.find("renault-captur")!!.name} · GA123BC")
        }
    }
}
