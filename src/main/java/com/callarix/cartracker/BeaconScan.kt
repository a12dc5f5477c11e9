/*
 * Runs a background Bluetooth LE scan that hands matches to BeaconReceiver through a
 * PendingIntent, plus a unique periodic WorkManager job running SightingWorker every 15 minutes.
 * state checks API level, then scan permission, then an enabled adapter, and arm and disarm act on
 * its result. arm starts the job and the scan, stopping any earlier scan first; disarm cancels
 * both and clears BeaconStore.
 */
package com.callarix.cartracker

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BeaconScan {
    private const val WORK = "beacon"

    /**
     * Only advertisements carrying this service UUID pass the scan filter.
     */
    val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("6e7a0100-5a1b-4c3e-9d2f-7c1a8b3e4f50")

    // Needs API 31 (S).
    val supported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun scanner(context: Context): BluetoothLeScanner? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
            ?.takeIf { it.isEnabled }?.bluetoothLeScanner

    /**
     * FLAG_MUTABLE lets the system add scan results to the intent; the fixed request code and
     * action give the same PendingIntent each call, so stopScan finds the scan startScan began.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, BeaconReceiver::class.java).setAction(BeaconReceiver.ACTION_SCAN),
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )

    fun state(context: Context) = when {
        !supported -> ScanState.UNSUPPORTED
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED -> ScanState.NO_PERMISSION
        scanner(context) == null -> ScanState.BLUETOOTH_OFF
        else -> ScanState.ON
    }

    /**
     * Start scanning (replacing any older scan) and make sure the periodic flush runs.
     */
    fun arm(context: Context): ScanState {
        val state = state(context)
        // With Bluetooth merely off, the job is still enqueued and BLUETOOTH_OFF returned.
        if (state == ScanState.UNSUPPORTED || state == ScanState.NO_PERMISSION) return state
        // KEEP leaves an already scheduled job untouched, so re-arming never resets its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(SightingWorker::class.java, 15, TimeUnit.MINUTES).build(),
        )
        val scanner = scanner(context) ?: return state
        // Errors from stopScan or startScan are swallowed; the earlier state is returned
        // regardless.
        runCatching {
            val intent = pendingIntent(context)
            scanner.stopScan(intent)
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                intent,
            )
        }
        return state
    }

    fun disarm(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        // Stopping is tried only with Bluetooth on; the store is cleared either way.
        if (state(context) == ScanState.ON)
            runCatching { scanner(context)?.stopScan(pendingIntent(context)) }

        // Stored sightings are dropped along with the scan.
        BeaconStore.clear(context)
    }
}
