package com.callarix.cartracker

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BeaconTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    // The host's part: the scan permission granted and Bluetooth on; a fresh WorkManager for
    // each test, since the app's one would outlive the test.
    @Before fun host() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun scanIsStoredAndUploaded() {
        Stub.signIn(Stub.ANNA)
        val tag = "C0:FF:EE:00:00:01"
        @Suppress("DEPRECATION")
        val result = ScanResult(adapter.getRemoteDevice(tag), null, -60, 0)
        broadcast(Intent(BeaconReceiver.ACTION_SCAN)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        assertEquals(listOf(tag), BeaconStore.read(app).intervals.map { it.addr })
        // The tag went quiet ten minutes ago, so its run is closed and due.
        BeaconStore.update(app) { log -> log.copy(intervals = log.intervals.map { it.copy(from = it.from - 600, to = it.to - 600) }) }
        val done = runBlocking { TestListenableWorkerBuilder<SightingWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), done)
        // The worker learnt the tag's car from the stub, sent the run and dropped it as uploaded.
        val log = BeaconStore.read(app)
        assertEquals(mapOf(tag to Stub.ANNA_CAR), log.known)
        assertTrue(log.intervals.isEmpty())
    }

    @Test fun bootRearmsScanningOnlyWhenSignedIn() {
        fun armed(): Boolean {
            broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("beacon").get().isNotEmpty()
        }
        assertTrue(!armed())
        Stub.signIn(Stub.ANNA)
        assertTrue(armed())
    }
}
