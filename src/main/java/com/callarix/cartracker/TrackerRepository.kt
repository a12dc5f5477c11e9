package com.callarix.cartracker

import android.content.Context
import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The server, seen through [TrackerApi]. Token and address live in the preferences "session", so
 * every instance (view model, worker, receiver) sees the same sign-in.
 */
class TrackerRepository(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** The session token, or null when signed out. */
    val token: String? get() = prefs.getString("token", null)

    /** The server address, "" until the first sign-in. */
    val baseUrl: String get() = prefs.getString("url", "") ?: ""

    // Every call, the live socket included, carries the stored token as a bearer.
    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        chain.proceed(token?.let { request.newBuilder().header("Authorization", "Bearer $it").build() } ?: request)
    }.build()

    private val gson = Gson()

    // The client of the last address used; rebuilt when the address changes.
    private var client: Pair<HttpUrl, TrackerApi>? = null

    /** [url] with a trailing slash, or err_https_url when it is not an http(s) URL. */
    private fun base(url: String): HttpUrl =
        (if (url.endsWith("/")) url else "$url/").toHttpUrlOrNull()
            ?: throw IllegalArgumentException(context.getString(R.string.err_https_url))

    private fun api(url: HttpUrl = base(baseUrl)): TrackerApi =
        client?.takeIf { it.first == url }?.second
            ?: Retrofit.Builder().baseUrl(url).client(http)
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(TrackerApi::class.java).also { client = url to it }

    /** Sign in on [url]; the address and the token are kept only when it succeeds. */
    suspend fun login(url: String, username: String, password: String) {
        val base = base(url)
        val response = api(base).login(LoginRequest(username, password))
        prefs.edit().putString("url", base.toString()).putString("token", response.token).apply()
    }

    /** Swap the token for a new one once it is older than [Session.RENEW_AFTER_S]. */
    suspend fun renewToken() {
        val exp = token?.let { Session.expiresAt(it) } ?: return
        // Issued TTL_S before it expires.
        if (System.currentTimeMillis() / 1000 - (exp - Session.TTL_S) < Session.RENEW_AFTER_S) return
        prefs.edit().putString("token", api().renew().token).apply()
    }

    fun logout() = prefs.edit().remove("token").apply()

    suspend fun devices() = api().devices()
    suspend fun device(imei: String) = api().device(imei)
    suspend fun places() = api().places()
    suspend fun usage(imei: String) = api().usage(imei)
    suspend fun wakes(imei: String) = api().wakes(imei)
    suspend fun config(imei: String) = api().config(imei)
    suspend fun shares(imei: String) = api().shares(imei)
    suspend fun claim(imei: String) = api().claim(ClaimRequest(imei))
    suspend fun setCar(imei: String, car: Car) = api().setCar(imei, car)
    suspend fun setBeacon(imei: String, addr: String) = api().setBeacon(imei, BeaconRequest(addr))
    suspend fun sightings(imei: String, sightings: List<Sighting>) = api().sightings(imei, sightings)
    suspend fun track(imei: String, seq: Long) = api().track(imei, seq)

    suspend fun trips(imei: String, before: Long?, limit: Int?, mine: Boolean) =
        api().trips(imei, before, limit, if (mine) 1 else null)

    /** Days are cut in the device's time zone. */
    suspend fun tripDays(imei: String, mine: Boolean) =
        api().tripDays(imei, java.util.TimeZone.getDefault().id, if (mine) 1 else null)

    suspend fun share(imei: String, username: String, perms: List<String>) =
        api().share(imei, ShareRequest(username, perms))

    suspend fun updateShare(imei: String, username: String, perms: List<String>) =
        api().updateShare(imei, username, ShareUpdate(perms))

    /** A non-2xx answer is thrown like the other calls do. */
    suspend fun unshare(imei: String, username: String) {
        val response = api().unshare(imei, username)
        if (!response.isSuccessful) throw HttpException(response)
    }

    suspend fun updateConfig(imei: String, name: String, value: Long) =
        api().updateConfig(imei, mapOf(name to value))

    /**
     * Open the live socket of [imei]: each text message is a [LiveEvent] for [onEvent]. [onClosed]
     * comes when the server closes it or it fails; the caller cancels the returned socket.
     */
    fun openLive(imei: String, onEvent: (LiveEvent) -> Unit, onOpen: () -> Unit, onClosed: () -> Unit): WebSocket =
        http.newWebSocket(Request.Builder().url(base(baseUrl).resolve("api/devices/$imei/live")!!).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = onOpen()
                override fun onMessage(webSocket: WebSocket, text: String) =
                    onEvent(gson.fromJson(text, LiveEvent::class.java))
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onClosed()
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = onClosed()
            })
}
