package com.callarix.cartracker

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Registro del beacon BLE, salvato nelle preferenze "beacon".
 *
 * Tutto il cambio passa per un lucchetto, così letture e scritture non si sovrappongono.
 */
object BeaconStore {
    private val gson = Gson()
    private val lock = Any()

    /**
     * A missing "log" key or unreadable JSON both yield an empty BeaconLog.
     */
    fun read(context: Context): BeaconLog = synchronized(lock) {
        runCatching {
            gson.fromJson(prefs(context).getString("log", null), BeaconLog::class.java)
        }.getOrNull()?.let {
            // Chiavi mancanti nel JSON salvato: al loro posto vanno collezioni vuote.
            BeaconLog(it.intervals ?: emptyList(), it.stats ?: emptyMap(), it.known ?: emptyMap())
        } ?: BeaconLog()
    }

    /** Legge, cambia e scrive nello stesso lucchetto; restituisce quanto salvato. */
    fun update(context: Context, change: (BeaconLog) -> BeaconLog): BeaconLog = synchronized(lock) {
        // JVM monitors let read take this lock again; apply() updates memory at once, so later
        // reads see the change.
        change(read(context)).also { log ->
            prefs(context).edit().putString("log", gson.toJson(log)).apply()
        }
    }

    /** Cancella tutto il registro. */
    fun clear(context: Context) = synchronized(lock) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("beacon", Context.MODE_PRIVATE)
}
