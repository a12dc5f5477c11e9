/*
 * Tests the view model and the fleet map against the stub server. Each view-model test first calls
 * model(), which signs in, builds a fresh TrackerViewModel, waits for its device list and then for
 * the chosen car's details; the test then drives the model's actions and polls its state with
 * waitFor, because the answers arrive on other threads. Tests that change shared stub data put it
 * back in a finally block, so later tests see the same starting state. FleetMapCameraTest hides
 * and shows FleetMap and reads the camera that it leaves in savedCameras.
 */
package com.callarix.cartracker

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callarix.cartracker.Stub.ANNA
import com.callarix.cartracker.Stub.ANNA_CAR
import com.callarix.cartracker.Stub.MARCO
import com.callarix.cartracker.Stub.NUOVO
import com.callarix.cartracker.Stub.SHARED_CAR
import com.callarix.cartracker.ui.FleetMap
import com.callarix.cartracker.ui.LocalMapsEnabled
import com.callarix.cartracker.ui.MapCar
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's jobs against the stub server: claiming, settings, sharing, wakes, live events. */
@RunWith(AndroidJUnit4::class)
class TrackerViewModelTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var vm: TrackerViewModel

    /** A view model signed in as [user], with [imei] selected and its details loaded. */
    private fun model(user: String, imei: String) {
        // The repository built on the next line uses the same app context and is expected to find
        // this sign-in.
        Stub.signIn(user)
        vm = TrackerViewModel(TrackerRepository(ctx), ctx)
        // Selecting only after the list is in and no load is running keeps select from racing the
        // first load.
        waitFor { vm.devices != null && !vm.busy }
        vm.select(imei)
        // detailsFor naming the car is the sign that its details have loaded.
        waitFor { vm.detailsFor == imei }
    }

    /** The error the view model shows after [action]. */
    private fun TrackerViewModel.errorOf(action: TrackerViewModel.() -> Unit): String? {
        // Clearing first keeps waitFor from returning an error left by an earlier action.
        dismissError()
        action()
        // If the action sets no error, waitFor fails with "timed out" after 10 seconds.
        waitFor { error != null }
        return error
    }

    // Closes the live sockets of the test's view model.
    @After fun close() = vm.onBackground()

    @Test fun claimRefusesA14DigitImeiThenClaimsAndSelects() {
        model(ANNA, ANNA_CAR)
        assertEquals(ctx.getString(R.string.imei_15_digits), vm.errorOf { claim(ANNA_CAR.drop(1)) })
        val imei = Stub.newImei()
        vm.claim(imei)
        // All three must hold: the claimed car is selected, its details are loaded, and the claim
        // has finished.
        waitFor { vm.detailsFor == imei && vm.device?.imei == imei && !vm.busy }
        assertEquals(imei, vm.claimResult?.imei)
        assertTrue(imei in vm.devices!!)
        assertNull(vm.error)
    }

    @Test fun settingsRefuseNonNumbersAndVersionThenSaveAndReadBack() {
        model(ANNA, SHARED_CAR)
        assertEquals(ctx.getString(R.string.enter_whole_number), vm.errorOf { saveConfig("fix_s", "abc") })
        assertEquals(ctx.getString(R.string.version_managed), vm.errorOf { saveConfig("version", "9") })
        // getValue throws if the stub has no fix_s setting.
        val was = vm.config!!.desired.getValue("fix_s").toLong()
        // For example, if was is 30, this saves "31" and the wait below looks for 31.
        vm.saveConfig("fix_s", "${was + 1}")
        try {
            waitFor { vm.config?.desired?.get("fix_s")?.toLong() == was + 1 }
        } finally {
            // The old value goes back through the repository even when the wait times out.
            runBlocking { vm.repo.updateConfig(SHARED_CAR, "fix_s", was) }
        }
    }

    @Test fun sharingRefusesEmptyNameOrNoPermissionThenAddsChangesRemoves() {
        model(ANNA, SHARED_CAR)
        assertEquals(ctx.getString(R.string.enter_username), vm.errorOf { share("  ", Perm.default) })
        assertEquals(ctx.getString(R.string.share_pick_one), vm.errorOf { share(NUOVO, emptyList()) })
        assertEquals(ctx.getString(R.string.share_pick_one), vm.errorOf { updateShare(MARCO, emptyList()) })
        vm.share(NUOVO, listOf(Perm.TRIPS))
        waitFor { ShareEntry(NUOVO, listOf(Perm.TRIPS)) in vm.shares!! }
        vm.updateShare(NUOVO, listOf(Perm.TRIPS, Perm.STATUS))
        waitFor { ShareEntry(NUOVO, listOf(Perm.TRIPS, Perm.STATUS)) in vm.shares!! }
        vm.unshare(NUOVO)
        waitFor { vm.shares!!.none { it.username == NUOVO } }
        assertNull(vm.error)
    }

    @Test fun shareErrorsReadAsMessagesAndTheListRefreshesAnyway() {
        model(ANNA, SHARED_CAR)
        // Shared behind the view model's back: only a refresh shows it.
        runBlocking { vm.repo.share(SHARED_CAR, NUOVO, listOf(Perm.TRIPS)) }
        try {
            // marco already has this car, so the share is refused; the assertion after it checks
            // that the list refreshed anyway and now shows nuovo.
            assertEquals(ctx.getString(R.string.err_share_exists), vm.errorOf { share(MARCO, listOf(Perm.TRIPS)) })
            assertTrue(vm.shares!!.any { it.username == NUOVO })
            assertEquals(ctx.getString(R.string.err_share_no_user), vm.errorOf { share("nessuno", listOf(Perm.TRIPS)) })
            assertEquals(ctx.getString(R.string.err_share_self), vm.errorOf { share(ANNA, listOf(Perm.TRIPS)) })
        } finally {
            // Removes the share made behind the model's back, whatever the assertions did.
            runBlocking { vm.repo.unshare(SHARED_CAR, NUOVO) }
        }
    }

    @Test fun sharedUserWithStatusSeesWakes() {
        model(MARCO, SHARED_CAR)
        // Checked at once with no wait, so the wakes must already be in once detailsFor names the
        // car.
        assertTrue(vm.wakes.isNotEmpty())
    }

    @Test fun liveReportReachesTheFleetWithoutReload() {
        model(ANNA, ANNA_CAR)
        // The !! fails the test if anna's car has no fix yet.
        val at = vm.fleet.first { it.imei == ANNA_CAR }.latest!!
        // A fix 60 seconds after the latest one, e.g. 1000 becomes 1060; only the reported fix can
        // carry exactly that time.
        val time = at.time + 60
        val json = """{"fixes":[{"Time":$time,"LatE6":${at.latE6},"LonE6":${at.lonE6},"SpeedD":0,"Heading":0,"AccuracyM":5}]}"""
        // Sent again each second until the socket, opened in the background, carries it.
        var sent = 0L
        waitFor {
            // sent starts at 0, so the first pass reports at once; after that, at most one report
            // per second.
            if (System.currentTimeMillis() - sent > 1000) Stub.report(ANNA_CAR, json).also { sent = System.currentTimeMillis() }
            vm.fleet.first { it.imei == ANNA_CAR }.latest?.time == time
        }
        // The selected device gets the same fix, not just the fleet list.
        assertEquals(time, vm.device?.latest?.time)
    }
}

/** The fleet map's camera, saved when the map leaves and restored when it comes back. */
@RunWith(AndroidJUnit4::class)
class FleetMapCameraTest {
    @get:Rule val compose = createComposeRule()

    @Test fun cameraIsKeptWhenTheMapComesBack() {
        // latE6 45_478_100 and lonE6 9_227_000 are 45.4781 and 9.227 degrees, the centre of the
        // camera expected below.
        val fix = Fix(0, 0, 45_478_100, 9_227_000, 0, 0, 5)
        var car by mutableStateOf(MapCar("1", fix, Car(), "A"))
        var shown by mutableStateOf(true)
        // Removes any camera left under "live" by an earlier test.
        savedCameras.remove("live")
        compose.setContent {
            CompositionLocalProvider(LocalMapsEnabled provides true) {
                if (shown) FleetMap(listOf(car), "1", {}, saveKey = "live")
            }
        }
        // Hiding the map is what stores its camera under the save key.
        compose.runOnIdle { shown = false }
        compose.waitForIdle()
        val first = CameraPosition.fromLatLngZoom(LatLng(45.4781, 9.227), 15f)
        assertEquals(first, savedCameras["live"])
        // Back with the car elsewhere: the saved camera wins over the car's position.
        compose.runOnIdle { car = car.copy(fix = fix.copy(latE6 = 41_900_000, lonE6 = 12_500_000)); shown = true }
        compose.runOnIdle { shown = false }
        compose.waitForIdle()
        assertEquals(first, savedCameras["live"])
    }
}
