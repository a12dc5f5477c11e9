package com.callarix.cartracker.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.callarix.cartracker.BeaconReceiver
import com.callarix.cartracker.Car
import com.callarix.cartracker.MainActivity
import com.callarix.cartracker.Perm
import com.callarix.cartracker.R
import com.callarix.cartracker.Stub
import com.callarix.cartracker.Stub.ANNA
import com.callarix.cartracker.Stub.ANNA_CAR
import com.callarix.cartracker.Stub.NUOVO
import com.callarix.cartracker.Stub.SHARED_CAR
import com.callarix.cartracker.TrackerRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity signed in against the stub, driven through its texts (DeviceScreenTest and SetupFlowTest). */
abstract class StubApp {
    @get:Rule val compose = createEmptyComposeRule()
    val ctx: Application = ApplicationProvider.getApplicationContext()
    /** A repository signed in as the app is. */
    val repo get() = TrackerRepository(ctx)
    val captur = CarCatalog.find("renault-captur")!!.name

    fun s(id: Int, vararg args: Any): String = ctx.getString(id, *args)
    fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    fun shown(text: String) = shown(hasText(text))
    fun waitShown(m: SemanticsMatcher) = compose.waitUntil(10_000) { shown(m) }
    fun waitShown(text: String) = waitShown(hasText(text))
    fun click(m: SemanticsMatcher) = compose.onNode(m).performClick()
    /** Clicks a node of a scrolled screen, scrolled into view first. */
    fun tap(m: SemanticsMatcher) = compose.onNode(m).performScrollTo().performClick()
    fun tab(label: Int) = click(hasText(s(label)) and isSelectable())
    fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /** MainActivity signed in as [user]; closed (its sockets too) after [block]. */
    fun app(user: String, block: () -> Unit) {
        Stub.signIn(user)
        ActivityScenario.launch(MainActivity::class.java).use { block() }
    }

    /** Picks [car] in the chooser that the top bar's [title] opens. */
    fun choose(title: String, car: String) {
        val bar = hasText(title) and hasClickAction()
        waitShown(bar)
        click(bar)
        click(hasText(car) and hasAnyAncestor(isPopup()))
    }
}

@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class DeviceScreenTest : StubApp() {
    private fun plate(imei: String) = "T" + imei.takeLast(7)

    /** A tracker anna claims for one test; its plate is its title, and with a car profile the app asks for none. */
    private fun claimed(): String = Stub.newImei().also { imei ->
        runBlocking { Stub.signIn(ANNA).run { claim(imei); setCar(imei, Car(plate = plate(imei))) } }
    }

    /** Signed in as anna, on the Device tab of [imei] (picked in the chooser unless it is her first car). */
    private fun device(imei: String = ANNA_CAR, block: () -> Unit) = app(ANNA) {
        if (imei == ANNA_CAR) waitShown(captur) else choose(captur, plate(imei))
        tab(R.string.tab_device)
        waitShown("${s(R.string.tracker)} $imei")
        block()
    }

    // The tracker's last report: state, presence, power, signal, firmware, the day's data use and wakes.
    @Test fun aTrackersStatusDataUseAndWakesShowTheirValues() {
        val imei = claimed()
        Stub.report(imei, """{"status":{"state":0,"bat_pct":64,"rsrp":-100,"day_kb":321,"fw":"7.3.1","next_s":900,
            "wakes":5,"park_gnss_s":12,"park_peak_mms2":77}}""")
        device(imei) {
            waitShown(s(R.string.per_day, "321 KB"))
            listOf(s(R.string.parked), s(R.string.p_online), s(R.string.battery_pct, "64%"), s(R.string.signal_good),
                s(R.string.firmware_line, "7.3.1"), s(R.string.last_days, 1), "321 KB",
                "${s(R.string.gnss_parked, "12 s")} · ${s(R.string.last_peak, 77)}").forEach { check(shown(it)) { it } }
            // Five wakes in the status and on today's row of the wakes card.
            assertEquals(2, compose.onAllNodes(hasText(ctx.resources.getQuantityString(R.plurals.n_wakes, 5, 5)))
                .fetchSemanticsNodes().size)
        }
    }

    // A setting saved waits for the car to apply it; a value that is no whole number shows its message.
    @Test fun aSettingIsSavedAndWaitsToApplyAndABadValueShowsItsMessage() = device {
        val value = if (runBlocking { repo.config(ANNA_CAR) }.desired["fix_s"]?.toInt() == 41) 42 else 41
        tap(hasText(s(R.string.expand)))
        fun save(text: String) {
            tap(hasText(s(R.string.cfg_fix_s)))
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput(text)
            tap(hasText(s(R.string.save)))
        }
        save("4x")
        waitShown(s(R.string.enter_whole_number))
        click(hasText(s(R.string.ok)))
        save("$value")
        waitShown("$value ${s(R.string.unit_s)}")
        check(shown(s(R.string.waiting_apply)))
        assertEquals(value, runBlocking { repo.config(ANNA_CAR) }.desired["fix_s"]?.toInt())
    }

    // A person is added with the permissions ticked, changed, and removed only once the removal is confirmed.
    @Test fun aPersonIsAddedChangedAndRemovedAfterConfirmation() = device {
        fun perms() = runBlocking { repo.shares(ANNA_CAR) }.find { it.username == NUOVO }?.share?.toSet()
        fun toggle(perm: Int) = click(inDialog(s(perm)))
        val row = hasText(NUOVO) and hasClickAction()
        try {
            tap(hasText(s(R.string.share_add)))
            compose.onNode(inDialog(s(R.string.username))).performTextInput(NUOVO)
            toggle(R.string.perm_live)
            toggle(R.string.perm_occupants)
            click(inDialog(s(R.string.share_button)))
            waitShown(row)
            assertEquals(setOf(Perm.TRIPS, Perm.USAGE, Perm.STATUS, Perm.OCCUPANTS), perms())
            tap(row)
            toggle(R.string.perm_usage)
            click(inDialog(s(R.string.save_plain)))
            waitShown(listOf(R.string.perm_trips, R.string.perm_status, R.string.perm_occupants).joinToString(", ") { s(it) })
            assertEquals(setOf(Perm.TRIPS, Perm.STATUS, Perm.OCCUPANTS), perms())
            tap(hasContentDescription(s(R.string.unshare_confirm)) and hasAnyAncestor(row))
            check(shown(s(R.string.unshare_title)) && perms() != null)
            click(inDialog(s(R.string.unshare_confirm)))
            compose.waitUntil(10_000) { !shown(row) }
            assertNull(perms())
        } finally {
            runCatching { runBlocking { repo.unshare(ANNA_CAR, NUOVO) } }
        }
    }

    // With the scan permission and Bluetooth on, a heard tag is listed, linked and unlinked; another car's tag is refused.
    @Test fun aHeardTagIsListedLinkedAndUnlinked() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val imei = claimed()
        val tag = "D0:0D:" + imei.takeLast(8).chunked(2).joinToString(":")
        val taken = "C0:FF:EE:00:00:01"
        device(imei) {
            check(shown(s(R.string.beacon_on)) && shown(s(R.string.beacon_none_nearby)))
            // The host's part: a scan result for each tag, the stronger one listed first.
            @Suppress("DEPRECATION")
            val results = listOf(taken to -50, tag to -70).map { (addr, rssi) -> ScanResult(adapter.getRemoteDevice(addr), null, rssi, 0) }
            ctx.sendBroadcast(Intent(BeaconReceiver.ACTION_SCAN).setPackage(ctx.packageName)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(results)))
            waitShown(tag)
            val link = { i: Int -> compose.onAllNodes(hasText(s(R.string.beacon_link)))[i].performScrollTo().performClick() }
            link(0)
            waitShown(s(R.string.err_beacon_taken))
            click(hasText(s(R.string.ok)))
            link(1)
            waitShown(s(R.string.beacon_linked, tag))
            assertEquals(tag, runBlocking { repo.device(imei) }.beacon)
            tap(hasText(s(R.string.beacon_unlink)))
            waitShown(s(R.string.beacon_link_help))
            assertNull(runBlocking { repo.device(imei) }.beacon)
        }
    }

    // A car shared with marco shows what he may see, and none of the owner's controls.
    @Test fun aSharedCarShowsWhatYouMaySeeAndNoOwnerControls() = app(Stub.MARCO) {
        choose(CarCatalog.find("kia-sportage")!!.name, s(R.string.tracker_short, SHARED_CAR.takeLast(6)))
        tab(R.string.tab_device)
        waitShown(s(R.string.wakes_note))
        listOf(s(R.string.shared_with_you), s(R.string.shared_you_see, "${s(R.string.perm_trips)}, ${s(R.string.perm_status)}"),
            s(R.string.shared_owner_note), s(R.string.state), s(R.string.beacon_not_linked_shared)).forEach { check(shown(it)) { it } }
        listOf(R.string.edit_car, R.string.advanced_settings, R.string.share_add, R.string.sim_data, R.string.beacon_unlink)
            .forEach { check(!shown(s(it))) { s(it) } }
    }
}
