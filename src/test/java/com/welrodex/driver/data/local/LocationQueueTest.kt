/*
 * Runs LocationQueue.sync against an in-process JDK HttpServer on a free port. Each test sets the
 * server's reply through answer, and every batch's client ids are recorded in requests. Points are
 * inserted and their statuses read directly from Room on joined side threads, and sync runs under
 * runBlocking with a 20 s limit. The tests expect sync to return true after a 503 or a lost
 * connection and false after every other outcome tried.
 */
package com.welrodex.driver.data.local

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.welrodex.driver.FleetDriverApp
import com.welrodex.driver.data.api.ApiFactory
import com.welrodex.driver.data.repository.DriverRepository
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocationQueue.sync's rules against a server whose answer each test sets. */
@RunWith(RobolectricTestRunner::class)
class LocationQueueTest {
    private val app: FleetDriverApp = ApplicationProvider.getApplicationContext()
    private val db = LocationDatabase.get(app)
    /**
     * Written from the server's handler thread, hence the lock.
     */
    private val requests = mutableListOf<List<String>>()
    /** The HTTP code and data the server gives a batch of client ids. */
    private var answer: (List<String>) -> Pair<Int, String> = { 200 to accepted(it) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val ids = JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject["points"].asJsonArray
                .map { it.asJsonObject["client_point_id"].asString }
            synchronized(requests) { requests += listOf(ids) }
            val (code, data) = answer(ids)
            // status is true only for 200; data is inserted raw, so "null" gives a null data
            // field.
            val body = """{"status":${code == 200},"message":"answer $code","data":$data}""".toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private lateinit var queue: LocationQueue

    @Before fun setUp() {
        // Set before ApiFactory.create below, so the client built in each test targets this
        // server.
        System.setProperty("fleetdriver.baseUrl", "http://127.0.0.1:${server.address.port}/")
        // A stored token is needed for the calls; the 401 test expects it to be cleared.
        app.store.save("token", 1)
        queue = LocationQueue(app, DriverRepository(ApiFactory.create(app.store), app.store))
        onDisk { db.clearAllTables() }
    }

    @After fun tearDown() = server.stop(0)

    private fun accepted(ids: List<String>, duplicates: List<String> = emptyList(), rejected: String = "{}") =
        """{"accepted_ids":${ids.map { "\"$it\"" }},"duplicate_ids":${duplicates.map { "\"$it\"" }},"rejected":$rejected}"""

    /**
     * Runs the block on a new thread and joins it; the block must not return null, or the !!
     * throws.
     */
    private fun <T> onDisk(block: () -> T): T { var r: T? = null; thread { r = block() }.join(); return r!! }

    /**
     * Defaults to day session 5; the tests pass session to split points across days.
     */
    private fun add(id: String, session: Long = 5) = onDisk {
        runBlocking { db.locations().insert(LocalLocationPoint(clientPointId = id, ownerDriverId = 1, latitude = 18.5, longitude = 73.8,
            accuracy = 5f, speed = null, recordedAt = "2026-12-16T08:00:00Z", dailySessionId = session, rideId = null)) }
    }

    private fun status() = onDisk {
        db.query("SELECT client_point_id, sync_status FROM location_points", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) }
        }
    }

    private fun sync() = runBlocking { withTimeout(20_000) { queue.sync() } }

    @Test fun aRefusedBatchIsSplitUntilTheRefusedPointAloneFails() {
        listOf("g1", "bad", "g2", "g3").forEach { add(it) }
        // Any batch holding "bad" gets 422. The expected end state is "bad" sent alone and FAILED,
        // with the other three SYNCED.
        answer = { ids -> if ("bad" in ids) 422 to "null" else 200 to accepted(ids) }
        assertFalse(sync())
        assertEquals(mapOf("g1" to "SYNCED", "bad" to "FAILED", "g2" to "SYNCED", "g3" to "SYNCED"), status())
        assertTrue(listOf("bad") in requests)
    }

    @Test fun rejectedPointsFailAndDuplicatesCountAsSyncedWithinOneRun() {
        listOf("new", "dup", "odd").forEach { add(it) }
        // A single reply settles all three points: duplicates count as SYNCED, rejected points
        // become FAILED, and no second request is sent.
        answer = { 200 to accepted(listOf("new"), listOf("dup"), """{"odd":"Invalid coordinates."}""") }
        assertFalse(sync())
        assertEquals(mapOf("new" to "SYNCED", "dup" to "SYNCED", "odd" to "FAILED"), status())
        assertEquals(1, requests.size)
    }

    @Test fun serverErrorsAndLostConnectionsRetryLaterWhileA401KeepsPointsPending() {
        add("p")
        answer = { 503 to "null" }
        // The 503 leaves the point pending.
        assertTrue(sync())
        answer = { 401 to "null" }
        assertFalse(sync())
        assertNull(app.store.token())
        // Two requests mean neither the 503 nor the 401 caused a split or a repeat.
        assertEquals(2, requests.size)
        app.store.save("token", 1)
        // With the server stopped, the call fails to connect, which also gives true and leaves the
        // point PENDING.
        server.stop(0)
        assertTrue(sync())
        assertEquals(mapOf("p" to "PENDING"), status())
    }

    @Test fun fiftyRefusedPointsAheadDoNotHoldBackTheNextOne() {
        (1..LocationQueue.BATCH_SIZE).forEach { add("old$it", session = 9) }
        add("today")
        answer = { ids -> 200 to accepted(ids.filter { it == "today" }, rejected = ids.filter { it != "today" }.joinToString(",", "{", "}") { "\"$it\":\"Unknown daily session.\"" }) }
        assertFalse(sync())
        assertEquals("SYNCED", status()["today"])
    }

    @Test fun eachBatchHoldsOnlyTheLeadingRunOfOneDay() {
        add("a1", session = 1); add("b1", session = 2); add("a2", session = 1)
        assertFalse(sync())
        // a1 and a2 share a day but are sent in separate batches, because b1's day breaks the run
        // between them.
        assertEquals(listOf(listOf("a1"), listOf("b1"), listOf("a2")), requests)
        assertEquals(setOf("SYNCED"), status().values.toSet())
    }
}
