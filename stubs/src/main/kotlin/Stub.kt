// Stand-in for the tracker server: serves, from seed.json held in memory, every call the app makes
// (see README.md). A restart goes back to the seed.

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.javalin.Javalin
import io.javalin.http.BadRequestResponse
import io.javalin.http.ConflictResponse
import io.javalin.http.Context
import io.javalin.http.ForbiddenResponse
import io.javalin.http.Handler
import io.javalin.http.NotFoundResponse
import io.javalin.http.UnauthorizedResponse
import io.javalin.json.JavalinGson
import io.javalin.websocket.WsContext
import java.io.File
import java.lang.reflect.Type
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// The seed's shapes; JSON names are the app's. Every field has a default, so Gson keeps them when a key is absent.
data class Area(val lat: Double = 0.0, val lon: Double = 0.0, val radius_m: Double = 0.0)
data class Place(val name: String = "", val areas: List<Area> = emptyList())
data class User(val username: String = "", val password: String = "", val places: List<Place> = emptyList())
data class Fix(val Seq: Long = 0, val Time: Long = 0, val LatE6: Long = 0, val LonE6: Long = 0,
               val SpeedD: Int = 0, val Heading: Int = 0, val AccuracyM: Int = 0)
data class Status(val ts: Long = 0, val state: Int = 0, val via: Int = 0, val bat_pct: Int = 0, val ext_pwr: Boolean = false,
                  val rsrp: Int = 0, val day_kb: Int = 0, val fw: String = "", val next_s: Long = 0, val fota: Int = 0,
                  val fota_ver: String = "", val fota_err: Int = 0, val wakes: Int? = null, val park_gnss_s: Int? = null,
                  val park_peak_mms2: Int? = null)
data class Presence(val state: String = "unknown", val last: Long = 0, val due: Long = 0)
data class Car(val plate: String? = null, val model: String? = null, val color: String? = null)
data class Share(val username: String = "", val share: List<String> = emptyList())
data class Config(val desired: MutableMap<String, Long> = mutableMapOf(), var acked_version: Long = 0, var ack_result: Int = 0)
data class Usage(val day: String = "", val kb: Int = 0)
data class WakeDay(val day: String = "", val wakes: Int = 0, val park_gnss_s: Int = 0, val peak_mms2: Int = 0)
/** A trip is a range of the tracker's fix sequence; the rest is worked out from its fixes. */
data class TripRange(val StartSeq: Long = 0, var EndSeq: Long = 0, val occupants: List<String>? = null)
data class Sighting(val user: String = "", val from: Long = 0, val to: Long = 0)
class Tracker(
    val imei: String = "", val owner: String = "", var beacon: String? = null, var car: Car = Car(),
    val shares: MutableList<Share> = mutableListOf(), val config: Config = Config(),
    var status: Status? = null, var presence: Presence? = null, val rejected: JsonObject? = null,
    val usage: MutableList<Usage> = mutableListOf(), val wakes: MutableList<WakeDay> = mutableListOf(),
    val trips: MutableList<TripRange> = mutableListOf(), val fixes: MutableList<Fix> = mutableListOf(),
    val sightings: MutableList<Sighting> = mutableListOf(),
) {
    /** The last trip is still being driven, so new fixes extend it. */
    @Transient var open = false
}
class Seed(val zone: String = "UTC", val broker: String = "", val claim_config: Map<String, Long> = emptyMap(),
           val users: List<User> = emptyList(), val devices: MutableList<Tracker> = mutableListOf())

// Bodies of the requests.
data class Login(val username: String = "", val password: String = "")
data class Claim(val imei: String = "")
data class BeaconBody(val addr: String? = null)
data class Ack(val version: Long = 0, val result: Int = 0)
data class Report(val status: Status? = null, val fixes: List<Fix>? = null, val ack: Ack? = null)
data class Interval(val from: Long = 0, val to: Long = 0)

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
val perms = listOf("live", "trips", "usage", "status", "occupants")
const val TTL_S = 30L * 24 * 3600
val lock = Any()
lateinit var seed: Seed
val zone: ZoneId by lazy { ZoneId.of(seed.zone) }
/** Open live sockets per IMEI, with the user watching each. */
val sockets = mutableMapOf<String, MutableList<Pair<WsContext, String>>>()

// Tokens: header.payload.signature, base64url without padding, HMAC-SHA256 with a key made at start.
val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
val b64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
fun now() = Instant.now().epochSecond
fun sign(s: String): String =
    b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(s.toByteArray()))
fun token(user: String): String {
    val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val body = b64.encodeToString(gson.toJson(mapOf("sub" to user, "iat" to now(), "exp" to now() + TTL_S)).toByteArray())
    return "$head.$body.${sign("$head.$body")}"
}
/** The user of a valid, unexpired token, else null. */
fun userOf(token: String?): String? = runCatching {
    val p = token!!.split('.')
    if (p.size != 3 || !MessageDigest.isEqual(sign("${p[0]}.${p[1]}").toByteArray(), p[2].toByteArray())) return null
    val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(p[1]))).asJsonObject
    claims["sub"].asString.takeIf { claims["exp"].asLong > now() && seed.users.any { u -> u.username == it } }
}.getOrNull()

fun Context.user(): String = userOf(header("Authorization")?.removePrefix("Bearer ")) ?: throw UnauthorizedResponse()
fun <T> Context.read(type: Type): T =
    try { gson.fromJson<T>(body(), type) ?: throw BadRequestResponse() } catch (e: JsonParseException) { throw BadRequestResponse() }
inline fun <reified T> Context.read(): T = read(T::class.java)

/** The user's permissions on [t]: null for its owner, the granted list for a share, 404 for anyone else. */
fun permsOf(t: Tracker, user: String): List<String>? =
    if (t.owner == user) null else t.shares.firstOrNull { it.username == user }?.share ?: throw NotFoundResponse()
fun can(p: List<String>?, perm: String) = p == null || perm in p
fun find(imei: String) = seed.devices.firstOrNull { it.imei == imei } ?: throw NotFoundResponse()
/** The path's tracker, when the caller may read [perm] of it ("owner": only its owner). */
fun Context.tracker(perm: String? = null): Tracker {
    val u = user()
    val t = find(pathParam("imei"))
    val p = permsOf(t, u)
    // No share holds "owner", so only the owner passes that one.
    if (perm != null && !can(p, perm)) throw ForbiddenResponse()
    return t
}

/** Every call is served under one lock, so the state is only ever seen whole. */
fun h(block: (Context) -> Unit) = Handler { ctx -> synchronized(lock) { block(ctx) } }

fun metres(a: Fix, b: Fix): Double {
    val r = 6_371_008.8
    val dLat = Math.toRadians((b.LatE6 - a.LatE6) / 1e6)
    val dLon = Math.toRadians((b.LonE6 - a.LonE6) / 1e6)
    val x = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(a.LatE6 / 1e6)) * cos(Math.toRadians(b.LatE6 / 1e6)) * sin(dLon / 2).let { it * it }
    return 2 * r * asin(min(1.0, sqrt(x)))
}

fun trackOf(t: Tracker, r: TripRange) = t.fixes.filter { it.Seq in r.StartSeq..r.EndSeq }

/** Occupants: the seed's, plus whoever sighted the tracker's beacon during the trip. */
fun occupants(t: Tracker, r: TripRange, start: Long, end: Long): List<String>? {
    val seen = t.sightings.filter { it.from <= end && it.to >= start }.map { it.user }
    return if (r.occupants == null && seen.isEmpty()) null else ((r.occupants ?: emptyList()) + seen).distinct()
}

/** The trips of [t] as the app reads them, newest first; [mine] keeps those [user] rode in. */
fun trips(t: Tracker, user: String, mine: Boolean): List<Map<String, Any?>> = t.trips.mapNotNull { r ->
    val f = trackOf(t, r).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
    val occ = occupants(t, r, f.first().Time, f.last().Time)
    if (mine && occ?.contains(user) != true) return@mapNotNull null
    mapOf("StartSeq" to r.StartSeq, "EndSeq" to r.EndSeq, "StartTime" to f.first().Time, "EndTime" to f.last().Time,
        "DistanceM" to Math.round(f.zipWithNext(::metres).sum() * 10) / 10.0,
        "MaxSpeedKmh" to f.maxOf { it.SpeedD } / 10.0, "Fixes" to f.size,
        "occupants" to occ?.takeIf { can(permsOf(t, user), "occupants") },
        "StartLatE6" to f.first().LatE6, "StartLonE6" to f.first().LonE6, "EndLatE6" to f.last().LatE6, "EndLonE6" to f.last().LonE6)
}.sortedByDescending { it["StartTime"] as Long }

/** The tracker as [user] may see it: position needs "live", status needs "status". */
fun view(t: Tracker, user: String): Map<String, Any?> {
    val p = permsOf(t, user)
    return mapOf("imei" to t.imei, "latest" to t.fixes.lastOrNull()?.takeIf { can(p, "live") },
        "status" to t.status?.takeIf { can(p, "status") }, "presence" to t.presence,
        "rejected" to t.rejected?.takeIf { p == null }, "owner" to (p == null), "share" to p, "beacon" to t.beacon, "car" to t.car)
}

fun checkPerms(share: List<String>) { if (share.isEmpty() || !perms.containsAll(share)) throw BadRequestResponse() }
fun day(epochS: Long, z: ZoneId = zone) = Instant.ofEpochSecond(epochS).atZone(z).toLocalDate().toString()

/** A report of the tracker itself: its status and fixes become the latest, extend or close its trip and reach the sockets. */
fun report(t: Tracker, rep: Report): Int {
    val nowS = now()
    val status = rep.status?.let { if (it.ts == 0L) it.copy(ts = nowS) else it }
    status?.let { st ->
        t.status = st
        val d = day(st.ts)
        t.usage.removeIf { it.day == d }
        t.usage += Usage(d, st.day_kb)
        st.wakes?.let { w ->
            val old = t.wakes.firstOrNull { it.day == d }
            t.wakes.removeIf { it.day == d }
            t.wakes += WakeDay(d, w, st.park_gnss_s ?: 0, maxOf(old?.peak_mms2 ?: 0, st.park_peak_mms2 ?: 0))
        }
    }
    var seq = t.fixes.lastOrNull()?.Seq ?: 0
    val fixes = rep.fixes.orEmpty().map { f -> f.copy(Seq = if (f.Seq > 0) f.Seq else ++seq, Time = if (f.Time > 0) f.Time else nowS) }
    if (fixes.isNotEmpty()) {
        t.fixes.removeIf { old -> fixes.any { it.Seq == old.Seq } }
        t.fixes += fixes
        t.fixes.sortBy { it.Seq }
        if (t.open) t.trips.last().EndSeq = maxOf(t.trips.last().EndSeq, fixes.maxOf { it.Seq })
        else if ((status ?: t.status)?.state == 1) { t.trips += TripRange(fixes.minOf { it.Seq }, fixes.maxOf { it.Seq }); t.open = true }
    }
    if (status != null && status.state == 0) t.open = false
    rep.ack?.let { t.config.acked_version = it.version; t.config.ack_result = it.result }
    val last = t.presence?.takeIf { it.due > it.last }
    val interval = status?.next_s?.takeIf { it > 0 } ?: last?.let { it.due - it.last } ?: 0L
    t.presence = Presence("online", nowS, if (interval > 0) nowS + interval else 0L)
    val watchers = sockets[t.imei].orEmpty()
    watchers.forEach { (ws, user) ->
        val p = runCatching { permsOf(t, user) }.getOrElse { return@forEach }
        val event = mapOf("imei" to t.imei, "status" to status?.takeIf { can(p, "status") },
            "fixes" to fixes.takeIf { it.isNotEmpty() && can(p, "live") })
        if (event["status"] != null || event["fixes"] != null) runCatching { ws.send(gson.toJson(event)) }
    }
    return watchers.size
}

fun main() {
    val jarDir = File(Tracker::class.java.protectionDomain.codeSource.location.toURI()).parentFile
    val seedFile = File(System.getenv("STUB_SEED") ?: File(jarDir.parentFile, "seed.json").path)
    seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    val port = System.getenv("STUB_PORT")?.toInt() ?: 18765
    val app = Javalin.create { cfg ->
        cfg.showJavalinBanner = false
        cfg.jsonMapper(JavalinGson(gson, false))
        cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofDays(1) }
    }

    app.post("/api/login", h { ctx ->
        val l = ctx.read<Login>()
        seed.users.firstOrNull { it.username == l.username && it.password == l.password } ?: throw UnauthorizedResponse()
        ctx.json(mapOf("token" to token(l.username)))
    })
    app.post("/api/token", h { ctx -> ctx.json(mapOf("token" to token(ctx.user()))) })
    app.get("/api/places", h { ctx -> ctx.json(seed.users.first { it.username == ctx.user() }.places) })

    app.get("/api/devices", h { ctx ->
        val u = ctx.user()
        ctx.json(seed.devices.filter { it.owner == u }.map { it.imei } +
            seed.devices.filter { t -> t.shares.any { it.username == u } }.map { it.imei })
    })
    app.post("/api/devices", h { ctx ->
        val u = ctx.user()
        val imei = ctx.read<Claim>().imei
        if (!imei.matches(Regex("\\d{15}"))) throw BadRequestResponse()
        if (seed.devices.any { it.imei == imei }) throw ConflictResponse()
        val t = Tracker(imei, u, config = Config(seed.claim_config.toMutableMap(), 0, 0))
        seed.devices += t
        val user = "trk-$imei"
        val password = b64.encodeToString(ByteArray(12).also { SecureRandom().nextBytes(it) })
        ctx.status(201).json(mapOf("imei" to imei, "mqtt_username" to user, "mqtt_password" to password,
            "broker_step" to "Set the tracker's broker to ${seed.broker}, user $user, password $password, then power it on: it shows up here with its first report."))
    })
    app.get("/api/devices/{imei}", h { ctx -> ctx.json(view(ctx.tracker(), ctx.user())) })

    app.get("/api/devices/{imei}/config", h { ctx -> ctx.json(ctx.tracker("owner").config) })
    app.put("/api/devices/{imei}/config", h { ctx ->
        val c = ctx.tracker("owner").config
        val change = ctx.read<Map<String, Long>>(object : TypeToken<Map<String, Long>>() {}.type)
        if (change.keys.any { it == "version" || it !in c.desired }) throw BadRequestResponse()
        if (change.isNotEmpty()) { c.desired += change; c.desired["version"] = (c.desired["version"] ?: 0) + 1 }
        ctx.json(c.desired)
    })
    app.put("/api/devices/{imei}/car", h { ctx ->
        val t = ctx.tracker("owner")
        t.car = ctx.read()
        ctx.json(t.car)
    })
    app.put("/api/devices/{imei}/beacon", h { ctx ->
        val t = ctx.tracker("owner")
        val addr = ctx.read<BeaconBody>().addr ?: throw BadRequestResponse()
        if (seed.devices.any { it !== t && it.beacon.equals(addr, ignoreCase = true) }) throw ConflictResponse()
        t.beacon = addr.ifEmpty { null }
        ctx.json(mapOf("imei" to t.imei, "beacon" to addr))
    })

    app.get("/api/devices/{imei}/trips", h { ctx ->
        val t = ctx.tracker("trips")
        val before = ctx.queryParam("before")?.let { it.toLongOrNull() ?: throw BadRequestResponse() }
        val limit = ctx.queryParam("limit")?.let { it.toIntOrNull() ?: throw BadRequestResponse() } ?: Int.MAX_VALUE
        ctx.json(trips(t, ctx.user(), ctx.queryParam("mine") == "1")
            .filter { before == null || (it["StartTime"] as Long) < before }.take(limit))
    })
    app.get("/api/devices/{imei}/trips/days", h { ctx ->
        val t = ctx.tracker("trips")
        val tz = runCatching { ZoneId.of(ctx.queryParam("tz")) }.getOrNull() ?: throw BadRequestResponse()
        ctx.json(trips(t, ctx.user(), ctx.queryParam("mine") == "1").groupBy { day(it["StartTime"] as Long, tz) }
            .toSortedMap().map { (d, list) ->
                mapOf("day" to d, "trips" to list.size, "distance_m" to Math.round(list.sumOf { it["DistanceM"] as Double } * 10) / 10.0,
                    "driving_s" to list.sumOf { it["EndTime"] as Long - it["StartTime"] as Long })
            })
    })
    app.get("/api/devices/{imei}/trips/{seq}/track", h { ctx ->
        val t = ctx.tracker("trips")
        val r = t.trips.firstOrNull { it.StartSeq == ctx.pathParam("seq").toLongOrNull() } ?: throw NotFoundResponse()
        ctx.json(trackOf(t, r))
    })
    app.get("/api/devices/{imei}/usage", h { ctx -> ctx.json(ctx.tracker("usage").usage.sortedBy { it.day }) })
    app.get("/api/devices/{imei}/wakes", h { ctx -> ctx.json(ctx.tracker("status").wakes.sortedBy { it.day }) })
    app.post("/api/devices/{imei}/sightings", h { ctx ->
        val t = ctx.tracker()
        val list = ctx.read<List<Interval>>(object : TypeToken<List<Interval>>() {}.type)
        t.sightings += list.map { Sighting(ctx.user(), it.from, it.to) }
        ctx.json(mapOf("stored" to list.size))
    })

    app.get("/api/devices/{imei}/users", h { ctx -> ctx.json(ctx.tracker("owner").shares) })
    app.post("/api/devices/{imei}/users", h { ctx ->
        val t = ctx.tracker("owner")
        val s = ctx.read<Share>()
        if (seed.users.none { it.username == s.username }) throw NotFoundResponse()
        if (s.username == t.owner) throw BadRequestResponse()
        if (t.shares.any { it.username == s.username }) throw ConflictResponse()
        checkPerms(s.share)
        t.shares += s
        ctx.status(201).json(s)
    })
    app.put("/api/devices/{imei}/users/{username}", h { ctx ->
        val t = ctx.tracker("owner")
        val i = t.shares.indexOfFirst { it.username == ctx.pathParam("username") }.takeIf { it >= 0 } ?: throw NotFoundResponse()
        val share = ctx.read<Share>().share
        checkPerms(share)
        t.shares[i] = Share(t.shares[i].username, share)
        ctx.json(t.shares[i])
    })
    app.delete("/api/devices/{imei}/users/{username}", h { ctx ->
        if (!ctx.tracker("owner").shares.removeIf { it.username == ctx.pathParam("username") }) throw NotFoundResponse()
        ctx.status(204)
    })

    // Stands in for the tracker hardware: no token needed.
    app.post("/api/devices/{imei}/report", h { ctx ->
        val t = find(ctx.pathParam("imei"))
        ctx.json(mapOf("sockets" to report(t, ctx.read())))
    })

    // The live socket takes the token as a bearer header, or as ?token= where a client can't set headers.
    fun socketUser(header: String?, query: String?) = userOf(header?.removePrefix("Bearer ") ?: query)
    app.wsBeforeUpgrade("/api/devices/{imei}/live", h { ctx ->
        val u = socketUser(ctx.header("Authorization"), ctx.queryParam("token")) ?: throw UnauthorizedResponse()
        permsOf(find(ctx.pathParam("imei")), u)
    })
    app.ws("/api/devices/{imei}/live") { ws ->
        ws.onConnect { c ->
            synchronized(lock) {
                val u = socketUser(c.header("Authorization"), c.queryParam("token")) ?: return@onConnect c.closeSession()
                sockets.getOrPut(c.pathParam("imei")) { mutableListOf() } += c to u
            }
        }
        ws.onClose { c -> synchronized(lock) { sockets[c.pathParam("imei")]?.removeIf { it.first.sessionId() == c.sessionId() } } }
        ws.onError { c -> synchronized(lock) { sockets[c.pathParam("imei")]?.removeIf { it.first.sessionId() == c.sessionId() } } }
    }

    app.start("127.0.0.1", port)
    println("Tracker stub on http://127.0.0.1:$port/ with ${seedFile.path}")
}
