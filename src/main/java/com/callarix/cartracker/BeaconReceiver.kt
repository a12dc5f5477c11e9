package com.callarix.cartracker

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hit by the system when the scan matches a filter. The scan results arrive in the intent.
 */
class BeaconReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SCAN) {
            // Any other broadcast re-arms scanning while a token is stored.
            if (TrackerRepository(context).token != null) BeaconScan.arm(context)
            return
        }
        // A scan broadcast without a result list changes nothing.
        val results = intent.getParcelableArrayListExtra<ScanResult>(
            BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
        ) ?: return
        // This is in seconds, the same unit as GAP_S and GROWN_S. Every result in one batch gets
        // this same time.
        val now = System.currentTimeMillis() / 1000
        BeaconStore.update(context) {
            // The address is uppercased so one tag always folds into the same key.
            results.fold(it) { log, r -> log.seen(r.device.address.uppercase(), now, r.rssi) }
        }
    }

    companion object { const val ACTION_SCAN = "com.callarix.cartracker.BEACON_SCAN" }
}
