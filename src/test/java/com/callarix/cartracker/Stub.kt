package com.callarix.cartracker

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The stand-in tracker server (stubs/) the tests talk to, at the address the setting stub.url gives. */
object Stub {
    val url: String = System.getProperty("stub.url") ?: error("stub.url is not set: run the tests through build/with-stub.sh")

    const val ANNA = "anna"
    const val MARCO = "marco"
    const val NUOVO = "nuovo"
    /** anna's car with a profile and a beacon. */
    const val ANNA_CAR = "356938035643809"
    /** anna's car with no profile, shared with marco for trips and status. */
    const val SHARED_CAR = "356938035643817"
    const val MARCO_CAR = "356938035643825"

    fun password(user: String) = "$user-pass"

    /** A repository of the test's app, signed in as [user]. */
    fun signIn(user: String): TrackerRepository = TrackerRepository(ApplicationProvider.getApplicationContext()).also {
        runBlocking { it.login(url, user, password(user)) }
    }

    /** The tracker [imei] sends a report (a LiveEvent body: status and/or fixes). */
    fun report(imei: String, json: String) {
        val request = Request.Builder().url("${url}api/devices/$imei/report")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "report: ${it.code}" } }
    }

    /** A 15-digit IMEI no one has claimed yet. */
    fun newImei(): String = "35" + (System.nanoTime() % 10_000_000_000_000L).toString().padStart(13, '0')
}

/** Runs the main looper until [done] holds: the server's answers arrive on other threads. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
