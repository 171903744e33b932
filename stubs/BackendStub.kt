/*
 * Stand-in for the fleet backend that the app calls under ApiFactory's base URL (DriverApi): a small
 * HTTP server on 127.0.0.1 with its state in memory, seeded from stubs/seed.json. Every answer is
 * {"status", "message", "data"}; 401 for a missing, unknown, revoked or expired token, 422 for
 * invalid input, 409 for a call in the wrong state, 404 for what the driver doesn't own.
 * Alone: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.BackendStubKt -Dexec.args="8080 [tokenSeconds]"`.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class BackendStub(port: Int = 0, private val tokenSeconds: Long = 12 * 3600, private val perPage: Int = 20) {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class Account(val id: Long, val json: JsonObject, var password: String)
    private class Token(val driverId: Long, val expiresAt: Instant, var revoked: Boolean = false)
    private class Point(val id: String, val sessionId: Long, val rideId: Long?, val lat: Double, val lng: Double, val at: Instant)

    private val gson = GsonBuilder().serializeNulls().create()
    private val seed = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Token>()
    private val days = mutableListOf<MutableMap<String, Any?>>()
    private val rides = mutableListOf<MutableMap<String, Any?>>()
    private val points = mutableListOf<Point>()
    private var nextId = 100L

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        seed["drivers"].asJsonArray.forEach { val d = it.asJsonObject; accounts += Account(d["id"].asLong, d, d["password"].asString) }
        seed["assigned_rides"].asJsonArray.forEach {
            val r = it.asJsonObject
            rides += newRide(r["driver_id"].asLong, "COMPANY_ASSIGNED", null, platform(r["platform_id"].asLong),
                r["booking_amount"].asString, str(r, "start_location"), str(r, "end_location"), str(r, "remark"))
        }
        server.createContext("/api/driver/") { exchange -> synchronized(this) { answer(exchange) } }
    }

    fun start(): BackendStub = apply { server.start() }
    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val (code, message, data) = try {
            val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
            route(ex.requestMethod, ex.requestURI.path.removePrefix("/api/driver/").trimEnd('/'),
                query(ex.requestURI.rawQuery), JsonParser.parseString(body).asJsonObject, ex)
        } catch (e: Fail) {
            Triple(e.code, e.message, null)
        } catch (e: RuntimeException) {
            Triple(422, "The request is not valid: ${e.message}", null)
        }
        val bytes = gson.toJson(mapOf("status" to (code < 300), "message" to message, "data" to data)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: JsonObject, ex: HttpExchange): Triple<Int, String?, Any?> {
        val ok = { data: Any? -> Triple(200, null as String?, data) }
        val key = "$method $path"
        if (key == "POST login") return ok(login(body))
        if (key == "POST register") return ok(register(body))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = tokens[token] ?: throw Fail(401, "Unauthenticated.")
        if (session.revoked) throw Fail(401, "Unauthenticated.")
        if (Instant.now().isAfter(session.expiresAt)) throw Fail(401, "Token expired.")
        val me = accounts.first { it.id == session.driverId }
        val parts = path.split("/")
        return when {
            key == "POST logout" -> { session.revoked = true; Triple(200, "Logged out.", null) }
            key == "GET profile" -> ok(profile(me))
            key == "POST profile/password" -> { changePassword(me, body); Triple(200, "Password changed.", null) }
            key == "GET dashboard" -> ok(mapOf("driver_name" to me.json["name"].asString, "assigned_vehicle" to vehicle(me),
                "registration_number" to vehicle(me)?.get("registration_number"), "day" to today(me.id)))
            key == "POST day/start" -> ok(startDay(me))
            key == "GET day/current" -> today(me.id).let { ok(mapOf("status" to (it?.get("status") ?: "DAY_NOT_STARTED"), "session" to it)) }
            key == "POST day/end" -> ok(endDay(me, body))
            key == "GET rides" -> ok(page(myRides(me.id).filter { r ->
                (q["date"] == null || rideDate(r) == q["date"]) && (q["status"] == null || r["status"] == q["status"]) }, q))
            key == "GET rides/assigned" -> ok(page(myRides(me.id).filter { it["source_type"] == "COMPANY_ASSIGNED" }, q))
            key == "GET platforms" -> ok(mapOf("platforms" to seed["platforms"].asJsonArray.map { p -> p.asJsonObject.deepCopy().also { it.remove("per_km_rate") } }))
            key == "POST rides/book" -> ok(book(me, body))
            key == "POST location/sync" -> ok(sync(me, body))
            method == "GET" && parts.size == 2 && parts[0] == "day" -> ok(days.firstOrNull { it["driver_id"] == me.id && it["session_date"] == parts[1] }?.let(::dayJson)
                ?: throw Fail(404, "No working day on ${parts[1]}."))
            method == "GET" && parts.size == 2 && parts[0] == "rides" -> ok(rideJson(ride(me, parts[1])))
            method == "POST" && parts.size == 3 && parts[0] == "rides" && parts[2] == "start" -> ok(startRide(me, ride(me, parts[1])))
            method == "POST" && parts.size == 3 && parts[0] == "rides" && parts[2] == "end" -> ok(endRide(ride(me, parts[1])))
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun login(body: JsonObject): Map<String, Any?> {
        val email = str(body, "email") ?: throw Fail(422, "The email field is required.")
        val password = str(body, "password") ?: throw Fail(422, "The password field is required.")
        val account = accounts.firstOrNull { it.json["email"].asString.equals(email, true) && it.password == password }
            ?: throw Fail(422, "The provided credentials are incorrect.")
        return signIn(account)
    }

    private fun register(body: JsonObject): Map<String, Any?> {
        val name = str(body, "name") ?: throw Fail(422, "The name field is required.")
        val email = str(body, "email")?.takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: throw Fail(422, "The email must be a valid email address.")
        val password = str(body, "password") ?: ""
        if (password.length !in 6..72) throw Fail(422, "The password must be between 6 and 72 characters.")
        if (accounts.any { it.json["email"].asString.equals(email, true) }) throw Fail(422, "The email has already been taken.")
        val json = JsonObject().apply { addProperty("id", nextId++); addProperty("name", name); addProperty("email", email) }
        return signIn(Account(json["id"].asLong, json, password).also { accounts += it })
    }

    private fun signIn(account: Account): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        val expiresAt = Instant.now().plusSeconds(tokenSeconds)
        tokens[token] = Token(account.id, expiresAt)
        return mapOf("token" to token, "expires_at" to expiresAt.toString()) + profile(account)
    }

    private fun profile(a: Account) = mapOf(
        "driver" to mapOf("id" to a.id, "name" to a.json["name"].asString, "mobile" to str(a.json, "mobile"), "email" to a.json["email"].asString, "status" to "ACTIVE"),
        "company" to a.json["company_id"]?.let { id -> seed["companies"].asJsonArray.first { it.asJsonObject["id"] == id } },
        "vehicle" to vehicle(a),
    )

    private fun vehicle(a: Account) = a.json["vehicle_id"]?.let { id -> seed["vehicles"].asJsonArray.first { it.asJsonObject["id"] == id }.asJsonObject }

    private fun changePassword(a: Account, body: JsonObject) {
        if (str(body, "current_password") != a.password) throw Fail(422, "The current password is incorrect.")
        val next = str(body, "password") ?: ""
        if (next.length !in 6..72) throw Fail(422, "The password must be between 6 and 72 characters.")
        if (next != str(body, "password_confirmation")) throw Fail(422, "The password confirmation does not match.")
        a.password = next
    }

    private fun active(driverId: Long) = days.firstOrNull { it["driver_id"] == driverId && it["status"] == "DAY_ACTIVE" }
    private fun today(driverId: Long) = (active(driverId) ?: days.lastOrNull { it["driver_id"] == driverId && it["session_date"] == LocalDate.now(ZoneOffset.UTC).toString() })?.let(::dayJson)
    private fun dayJson(day: Map<String, Any?>) = day - "driver_id"

    private fun startDay(a: Account): Map<String, Any?> {
        val date = LocalDate.now(ZoneOffset.UTC).toString()
        if (active(a.id) != null) throw Fail(409, "A working day is already active.")
        if (days.any { it["driver_id"] == a.id && it["session_date"] == date }) throw Fail(409, "Today's working day has already ended.")
        val day = linkedMapOf<String, Any?>("id" to nextId++, "driver_id" to a.id, "session_date" to date, "status" to "DAY_ACTIVE",
            "start_time" to Instant.now().toString(), "start_odometer" to vehicle(a)?.get("current_odometer")?.asString)
        days += day
        return dayJson(day)
    }

    private fun endDay(a: Account, body: JsonObject): Map<String, Any?> {
        val day = active(a.id) ?: throw Fail(409, "There is no active working day to end.")
        val dayRides = rides.filter { it["daily_session_id"] == day["id"] }
        if (dayRides.any { it["status"] == "RIDE_ACTIVE" }) throw Fail(409, "End the active ride before ending the day.")
        val done = dayRides.filter { it["status"] == "RIDE_COMPLETED" }
        val end = Instant.now()
        val working = Duration.between(Instant.parse(day["start_time"] as String), end).seconds.toInt()
        val rideSeconds = done.sumOf { it["duration_seconds"] as Int }
        val gpsKm = km(points.filter { it.sessionId == day["id"] })
        val rideKm = done.sumOf { (it["ride_km"] as String).toDouble() }
        day += mapOf("status" to "DAY_ENDED", "end_time" to end.toString(), "start_location" to str(body, "start_location"),
            "end_location" to str(body, "end_location"), "remark" to str(body, "remark"), "total_rides" to done.size,
            "booking_amount" to money(done.sumOf { (it["booking_amount"] as String).toDouble() }),
            "km_based_amount" to money(done.sumOf { (it["km_based_amount"] as String).toDouble() }),
            "ride_km" to money(rideKm), "gps_total_km" to money(gpsKm), "total_km" to money(gpsKm),
            "non_booking_km" to money((gpsKm - rideKm).coerceAtLeast(0.0)), "working_seconds" to working,
            "ride_seconds" to rideSeconds, "non_booking_seconds" to (working - rideSeconds).coerceAtLeast(0))
        return dayJson(day)
    }

    private fun myRides(driverId: Long) = rides.filter { it["driver_id"] == driverId }.sortedByDescending { it["id"] as Long }
    private fun rideDate(r: Map<String, Any?>) = days.firstOrNull { it["id"] == r["daily_session_id"] }?.get("session_date") ?: (r["created_at"] as String).take(10)
    private fun rideJson(r: Map<String, Any?>) = r - "driver_id"
    private fun ride(a: Account, id: String) = rides.firstOrNull { it["id"] == id.toLongOrNull() && it["driver_id"] == a.id } ?: throw Fail(404, "Ride not found.")

    private fun page(list: List<Map<String, Any?>>, q: Map<String, String>): Map<String, Any?> {
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return mapOf("rides" to list.drop((page - 1) * perPage).take(perPage).map(::rideJson), "page" to page, "per_page" to perPage, "total" to list.size)
    }

    private fun platform(id: Long?) = seed["platforms"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

    private fun newRide(driverId: Long, source: String, sessionId: Long?, platform: JsonObject?, amount: String, start: String?, end: String?, remark: String?) =
        linkedMapOf<String, Any?>("id" to nextId++, "driver_id" to driverId, "daily_session_id" to sessionId, "source_type" to source, "remark" to remark,
            "vehicle_registration" to accounts.firstOrNull { it.id == driverId }?.let(::vehicle)?.get("registration_number")?.asString,
            "platform_id" to platform?.get("id")?.asLong, "platform" to platform?.get("name")?.asString, "start_location" to start,
            "end_location" to end, "booking_amount" to amount, "ride_km" to null, "per_km_rate" to platform?.get("per_km_rate")?.asString,
            "km_based_amount" to null, "start_time" to null, "end_time" to null, "created_at" to Instant.now().toString(),
            "duration_seconds" to null, "status" to "BOOKED")

    private fun book(a: Account, body: JsonObject): Map<String, Any?> {
        val day = active(a.id) ?: throw Fail(409, "Start your working day before booking a ride.")
        val amount = str(body, "booking_amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(422, "The booking amount must be a positive number.")
        val platform = platform(if (body["platform_id"]?.isJsonPrimitive == true) body["platform_id"].asLong else null) ?: throw Fail(422, "The selected platform is invalid.")
        val ride = newRide(a.id, "DRIVER_BOOKING", day["id"] as Long, platform, money(amount), str(body, "start_location"), str(body, "end_location"), null)
        rides += ride
        return rideJson(ride)
    }

    private fun startRide(a: Account, ride: MutableMap<String, Any?>): Map<String, Any?> {
        if (ride["status"] != "BOOKED") throw Fail(409, "Only a booked ride can be started.")
        val day = active(a.id) ?: throw Fail(409, "Start your working day before starting a ride.")
        if (myRides(a.id).any { it["status"] == "RIDE_ACTIVE" }) throw Fail(409, "Another ride is already active.")
        ride += mapOf("status" to "RIDE_ACTIVE", "daily_session_id" to day["id"], "start_time" to Instant.now().toString())
        return rideJson(ride)
    }

    private fun endRide(ride: MutableMap<String, Any?>): Map<String, Any?> {
        if (ride["status"] != "RIDE_ACTIVE") throw Fail(409, "Only an active ride can be ended.")
        val end = Instant.now()
        val rideKm = km(points.filter { it.rideId == ride["id"] })
        ride += mapOf("status" to "RIDE_COMPLETED", "end_time" to end.toString(), "ride_km" to money(rideKm),
            "duration_seconds" to Duration.between(Instant.parse(ride["start_time"] as String), end).seconds.toInt(),
            "km_based_amount" to money(rideKm * ((ride["per_km_rate"] as String?)?.toDouble() ?: 0.0)))
        return rideJson(ride)
    }

    private fun sync(a: Account, body: JsonObject): Map<String, Any?> {
        val batch = body["points"]?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }?.asJsonArray ?: throw Fail(422, "The points field is required.")
        val accepted = mutableListOf<String>(); val duplicates = mutableListOf<String>(); val rejected = linkedMapOf<String, String>()
        for (element in batch) {
            val p = element.asJsonObject
            val id = str(p, "client_point_id") ?: throw Fail(422, "Every point needs a client_point_id.")
            val sessionId = p["daily_session_id"]?.takeIf { !it.isJsonNull }?.asLong
            val rideId = p["ride_id"]?.takeIf { !it.isJsonNull }?.asLong
            val lat = p["latitude"]?.asDouble ?: 999.0
            val lng = p["longitude"]?.asDouble ?: 999.0
            val at = runCatching { Instant.parse(str(p, "recorded_at")) }.getOrNull()
            when {
                points.any { it.id == id } -> duplicates += id
                days.none { it["id"] == sessionId && it["driver_id"] == a.id } -> rejected[id] = "Unknown daily session."
                rideId != null && rides.none { it["id"] == rideId && it["driver_id"] == a.id } -> rejected[id] = "Unknown ride."
                lat !in -90.0..90.0 || lng !in -180.0..180.0 -> rejected[id] = "Invalid coordinates."
                at == null -> rejected[id] = "Invalid recorded_at."
                else -> { points += Point(id, sessionId!!, rideId, lat, lng, at); accepted += id }
            }
        }
        return mapOf("accepted_ids" to accepted, "duplicate_ids" to duplicates, "rejected" to rejected)
    }

    /** Kilometres along the points in the order they were recorded. */
    private fun km(track: List<Point>) = track.sortedBy { it.at }.zipWithNext { p, q ->
        val dLat = Math.toRadians(q.lat - p.lat); val dLng = Math.toRadians(q.lng - p.lng)
        2 * 6371.0 * asin(sqrt(sin(dLat / 2).pow(2) + cos(Math.toRadians(p.lat)) * cos(Math.toRadians(q.lat)) * sin(dLng / 2).pow(2)))
    }.sum()

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)
    private fun str(o: JsonObject, key: String) = o[key]?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }
    private fun query(raw: String?) = raw?.split("&")?.mapNotNull { kv -> kv.split("=", limit = 2).takeIf { it.size == 2 }?.let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it[1], "UTF-8") } }?.toMap() ?: emptyMap()
}

fun main(args: Array<String>) {
    val stub = BackendStub(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toLong() ?: 12 * 3600).start()
    println("Backend stand-in listening on ${stub.url}")
}
