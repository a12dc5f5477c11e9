/*
 * Runs Robolectric tests of TrackerRepository against the Stub server: reads, writes, error
 * messages, the live socket, place labels on the live screen, and the language switch. Most tests
 * start with Stub.signIn, which returns a signed-in repository, and use Stub.newImei for a device
 * no other test touches. GeocoderAnswer replaces Geocoder lookups with one shared answer so the
 * address test controls the street shown. The UI test builds a TrackerViewModel and renders
 * LiveScreen through the compose rule.
 */
package com.callarix.cartracker

import android.content.Context
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callarix.cartracker.ui.LiveScreen
import com.callarix.cartracker.ui.PlaceLabels
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The Geocoder's answer for every point (Robolectric's own shadow keeps answers per instance). */
@Implements(Geocoder::class)
class GeocoderAnswer {
    /**
     * Kept in the companion, so one answer is shared by every Geocoder instance, including ones
     * the view model creates.
     */
    companion object { var answer: List<Address> = emptyList() }
    /**
     * Ignores the coordinates and the max count, and returns the same list for every point.
     */
    @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> = answer
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [GeocoderAnswer::class])
class RepositoryTest {
    @get:Rule val compose = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a report with state 0, battery 80 and a single fix at the given microdegree position:
     * 45_470_000 is 45.47°.
     */
    private fun parkedAt(latE6: Long, lonE6: Long) =
        """{"status":{"state":0,"bat_pct":80,"next_s":60},"fixes":[{"LatE6":$latE6,"LonE6":$lonE6,"SpeedD":0,"Heading":0,"AccuracyM":5}]}"""

    @Test fun readsReachTheStub() = runBlocking {
        val repo = Stub.signIn(Stub.ANNA)
        assertEquals(Stub.url, repo.baseUrl)
        // A token issued a second ago is not swapped (a new one would differ from then on).
        val token = repo.token!!
        // expiresAt minus TTL_S is the second the token was issued; waiting until the clock passes
        // it means a renewed token would carry a later time and differ.
        waitFor { System.currentTimeMillis() / 1000 > Session.expiresAt(token)!! - Session.TTL_S }
        repo.renewToken()
        assertEquals(token, repo.token)
        // Only the first two are checked, because claims made by other tests can add more devices.
        assertEquals(listOf(Stub.ANNA_CAR, Stub.SHARED_CAR), repo.devices().take(2))
        assertEquals("C0:FF:EE:00:00:01", repo.device(Stub.ANNA_CAR).beacon)
        assertEquals(listOf("Casa", "Ufficio"), repo.places().map { it.name })
        assertTrue(repo.usage(Stub.ANNA_CAR).isNotEmpty() && repo.wakes(Stub.ANNA_CAR).isNotEmpty())
        assertTrue("fix_s" in repo.config(Stub.ANNA_CAR).desired)
        val all = repo.trips(Stub.ANNA_CAR, null, 100, false)
        // The true flag narrows the list to trips where Anna is an occupant, so it must be a
        // strict non-empty subset.
        val mine = repo.trips(Stub.ANNA_CAR, null, 100, true)
        assertTrue(mine.isNotEmpty() && mine.size < all.size && mine.all { Stub.ANNA in it.occupants.orEmpty() })
        // Paging from all[4]'s start time with a limit of 5 must return entries 5 to 9, so the
        // cursor trip itself is excluded.
        assertEquals(all.drop(5).take(5), repo.trips(Stub.ANNA_CAR, all[4].startTime, 5, false))
        // Per-day counts must add up to the full trip list.
        assertEquals(all.size, repo.tripDays(Stub.ANNA_CAR, false).sumOf { it.trips })
        assertEquals(all[0].fixes, repo.track(Stub.ANNA_CAR, all[0].startSeq).size)
    }

    @Test fun changesReachTheStub() = runBlocking {
        val repo = Stub.signIn(Stub.ANNA)
        val imei = Stub.newImei()
        assertEquals(imei, repo.claim(imei).imei)
        val car = Car("AB123CD", "fiat-500", "red")
        assertEquals(car, repo.setCar(imei, car))
        assertEquals(45, repo.updateConfig(imei, "fix_s", 45)["fix_s"]?.toInt())
        assertEquals(45, repo.config(imei).desired["fix_s"]?.toInt())
        // Builds the tag from the IMEI's last six digits: an IMEI ending 123456 gives
        // C0:FF:EE:12:34:56.
        val tag = "C0:FF:EE:" + imei.takeLast(6).chunked(2).joinToString(":")
        repo.setBeacon(imei, tag)
        assertEquals(tag, repo.device(imei).beacon)
        // An empty tag removes the beacon, so the device then reports null.
        repo.setBeacon(imei, "")
        assertNull(repo.device(imei).beacon)
        assertEquals(1, repo.sightings(imei, listOf(Sighting(100, 200)))["stored"])
        assertEquals(ShareEntry(Stub.MARCO, listOf("trips")), repo.share(imei, Stub.MARCO, listOf("trips")))
        repo.updateShare(imei, Stub.MARCO, listOf("trips", "usage"))
        assertEquals(listOf(ShareEntry(Stub.MARCO, listOf("trips", "usage"))), repo.shares(imei))
        repo.unshare(imei, Stub.MARCO)
        assertEquals(emptyList<ShareEntry>(), repo.shares(imei))
    }

    @Test fun failuresGiveTheirMessages() = runBlocking {
        val repo = TrackerRepository(app)
        // Returns null when the call succeeds, otherwise the message userMessage derives from the
        // exception.
        suspend fun failure(call: suspend () -> Unit) = try { call(); null } catch (e: Exception) { userMessage(e, app) }
        assertEquals(app.getString(R.string.err_login_expired), failure { repo.login(Stub.url, Stub.ANNA, "wrong") })
        // An address with no scheme is rejected with the HTTPS message.
        assertEquals(app.getString(R.string.err_https_url), failure { repo.login("127.0.0.1:1", Stub.ANNA, "anna-pass") })
        // A plain http address at a closed port gives the can't-reach message.
        assertEquals(app.getString(R.string.cant_reach_server), failure { repo.login("http://127.0.0.1:1/", Stub.ANNA, "anna-pass") })
        // Nothing is kept from a failed sign-in.
        assertNull(repo.token)
        assertEquals("", repo.baseUrl)
        Stub.signIn(Stub.ANNA)
        // A three-digit IMEI is refused as a bad request, while Anna's own car is refused as
        // already claimed.
        assertEquals(app.getString(R.string.err_bad_request), failure { repo.claim("123") })
        assertEquals(app.getString(R.string.err_imei_claimed), failure { repo.claim(Stub.ANNA_CAR) })
        // unshare answers through a Response, and still throws a non-2xx.
        assertEquals(app.getString(R.string.err_no_device_data), failure { repo.unshare(Stub.ANNA_CAR, Stub.NUOVO) })
        Stub.signIn(Stub.MARCO)
        // Marco is signed in but gets 403 on the shared car's config, shown as the generic HTTP
        // message with its code filled in.
        assertEquals(app.getString(R.string.err_http, 403), failure { repo.config(Stub.SHARED_CAR) })
        // Exceptions not mapped to a message fall back to the generic failure text, with or
        // without a message of their own.
        assertEquals(app.getString(R.string.err_request_failed), userMessage(IllegalArgumentException(), app))
        assertEquals(app.getString(R.string.err_request_failed), userMessage(IllegalStateException("x"), app))
    }

    @Test fun liveSocketDeliversReports() {
        val repo = Stub.signIn(Stub.ANNA)
        val imei = Stub.newImei()
        // Claimed first, so the report goes to a device Anna may watch.
        runBlocking { repo.claim(imei) }
        val events = LinkedBlockingQueue<LiveEvent>()
        val open = CountDownLatch(1)
        // The report is sent only after the open callback fires, so the event cannot arrive before
        // the socket listens; the third callback is ignored.
        val socket = repo.openLive(imei, { events.add(it) }, { open.countDown() }, {})
        assertTrue(open.await(10, SECONDS))
        Stub.report(imei, parkedAt(45_470_000, 9_200_000))
        val event = events.poll(10, SECONDS)
        socket.cancel()
        assertEquals(imei, event.imei)
        assertEquals(80, event.status?.bat_pct)
        assertEquals(45_470_000L, event.fixes?.single()?.latE6)
    }

    @Test fun parkedCarShowsItsAddressUnlessAtAPlace() {
        val street = "Via Roma 12, Milano"
        GeocoderAnswer.answer = listOf(Address(Locale.ITALY).apply { thoroughfare = "Via Roma"; subThoroughfare = "12"; locality = "Milano" })
        val repo = Stub.signIn(Stub.ANNA)
        val imei = Stub.newImei()
        runBlocking { repo.claim(imei) }
        Stub.report(imei, parkedAt(45_470_000, 9_200_000))
        // The model is built on a second repository from the same context.
        val model = TrackerViewModel(TrackerRepository(app), app)
        // The card of this car alone, with the labels MainActivity gives LiveScreen.
        compose.setContent {
            // The fleet is filtered to this car so the test sees only its card.
            LiveScreen(model.fleet.filter { it.imei == imei }, imei, System.currentTimeMillis() / 1000, {}, {},
                labels = PlaceLabels(model.places, model.addresses))
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(street).fetchSemanticsNodes().isNotEmpty() }
        // Parked at anna's "Casa" (seed), which wins over the street address.
        Stub.report(imei, parkedAt(45_478_100, 9_227_000))
        model.refresh()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Casa").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(street).assertDoesNotExist()
    }

    @Test fun languageSwitchChangesTheAppsText() {
        val english = app.getString(R.string.sign_in)
        // A configuration context reads the Italian text without touching the app's own locale.
        val italian = app.createConfigurationContext(Configuration().apply { setLocale(Locale.ITALIAN) })
            .getString(R.string.sign_in)
        // If the string had no translation, the switch below would prove nothing.
        assertNotEquals(english, italian)
        // After the switch, the app context itself must return the Italian text.
        AppLanguage.set(app, "it")
        assertEquals(italian, app.getString(R.string.sign_in))
        // "" follows the system again.
        AppLanguage.set(app, "")
        assertEquals(english, app.getString(R.string.sign_in))
    }
}
