package com.callarix.cartracker.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.callarix.cartracker.Car
import com.callarix.cartracker.R
import com.callarix.cartracker.Stub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class SetupFlowTest : StubApp() {
    /** Presses a button of the flow once it is enabled (not while a request runs). */
    private fun press(label: Int) = (inDialog(s(label)) and isEnabled()).let { waitShown(it); click(it) }

    // One test, as nuovo is a new account only until the claim: the flow opens, a bad IMEI shows its
    // message, a good one is claimed; the model, colour and plate are saved and the car shows on the live
    // card; "edit car" reopens the flow at the model step, preset from the saved car.
    @Test fun aNewAccountClaimsATrackerAndSetsUpItsCar() = app(Stub.NUOVO) {
        waitShown(inDialog(s(R.string.setup_step, 1, 4)))
        val field = compose.onNode(inDialog(s(R.string.imei_15)))
        field.performTextInput(Stub.ANNA_CAR.drop(1))
        press(R.string.continue_)
        waitShown(s(R.string.imei_15_digits))
        click(hasText(s(R.string.ok)))
        val imei = Stub.newImei()
        field.performTextClearance()
        field.performTextInput(imei)
        press(R.string.continue_)
        // Its credentials: the MQTT user and the password to copy.
        waitShown(inDialog("trk-$imei"))
        check(shown(inDialog(s(R.string.claimed))) && shown(inDialog(s(R.string.copy_password))))
        press(R.string.continue_)
        val corsa = CarCatalog.find("opel-corsa")!!.name
        tap(inDialog(corsa))
        tap(inDialog(s(R.string.color_red)))
        press(R.string.continue_)
        // Typed lower case with a trailing space, saved cleaned.
        compose.onNode(inDialog(s(R.string.plate))).performTextInput("ab 12-cd ")
        press(R.string.save)
        press(R.string.done)
        waitShown("$corsa · AB 12-CD")
        check(!shown(isDialog()))
        assertEquals(Car("AB 12-CD", "opel-corsa", "red"), runBlocking { repo.device(imei) }.car)
        click(hasContentDescription(s(R.string.more)))
        click(hasText(s(R.string.edit_car)) and hasAnyAncestor(isPopup()))
        waitShown(inDialog(s(R.string.setup_step, 1, 3)))
        check(shown(inDialog(s(R.string.car_setup_title))) && shown(inDialog(s(R.string.color_red)) and isSelected()))
        press(R.string.close)
        compose.waitUntil(10_000) { !shown(isDialog()) }
    }

    // anna's own car with no profile opens the car setup once: closed and picked again, it is not asked again.
    @Test fun anOwnersCarWithNoProfileIsAskedOnce() = app(Stub.ANNA) {
        val shared = s(R.string.tracker_short, Stub.SHARED_CAR.takeLast(6))
        // On the Device tab the car's title is clickable only in the top bar.
        waitShown(captur)
        tab(R.string.tab_device)
        choose(captur, shared)
        waitShown(inDialog(s(R.string.car_setup_title)))
        press(R.string.close)
        choose(shared, captur)
        choose(captur, shared)
        waitShown("${s(R.string.tracker)} ${Stub.SHARED_CAR}")
        check(!shown(isDialog()))
    }
}
