/*
 * Drives the app from the test thread. Each test's @Before replaces the backend stub on the
 * class-wide port, empties the Room database and installs a test WorkManager with a synchronous
 * executor; after that, start launches MainActivity and the helpers act on the Compose semantics
 * tree. Most helpers end in settle, which advances the Robolectric main looper and mirrors the
 * app's service starts and stops into one ServiceController. A service start or stop has no effect
 * until settle next runs. The base URL property is set in @BeforeClass, so every stub restart
 * within a class answers at the same URL.
 */
package com.welrodex.driver

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.welrodex.driver.data.local.LocationDatabase
import com.welrodex.driver.tracking.DriverLocationService
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.BackendStub

/**
 * Plays the device's part around the app under Robolectric, for the tests and RunApp: a fresh
 * backend stand-in per test, taps and typing, the location permission and setting, fixes fed to
 * LocationManager, the service the app starts or stops, and the WorkManager runs.
 */
abstract class Device {
    /**
     * An empty rule launches no activity, so ui finds nodes only after start has launched
     * MainActivity through ActivityScenario.
     */
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Tests may never call start, so close checks isInitialized before closing it.
     */
    lateinit var screen: ActivityScenario<MainActivity>
    val app: FleetDriverApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Null while no service runs; only settle creates or destroys it.
     */
    private var service: ServiceController<DriverLocationService>? = null

    @Before fun device() {
        restartStub()
        // Runs on a separate thread that is joined, because Room refuses clearAllTables on the
        // main thread, which is the thread Robolectric tests run on.
        kotlin.concurrent.thread { LocationDatabase.get(app).clearAllTables() }.join()
        // The synchronous executor runs enqueued work on the calling thread once the test driver
        // marks it ready, which runUpload does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun close() {
        if (::screen.isInitialized) screen.close()
    }

    /**
     * perPage = 2 makes the stub page rides two at a time, so a third ride needs "Load more".
     */
    fun restartStub(tokenSeconds: Long = 3600) {
        // The old server must stop first, because the new one binds the same port; stub is null
        // before the first test.
        stub?.stop()
        stub = BackendStub(port, tokenSeconds, perPage = 2).start()
    }

    fun start() { screen = ActivityScenario.launch(MainActivity::class.java); settle() }

    fun restart() { screen.close(); start() }

    /** A tap on the text's button, whatever a snackbar covers; a disabled one does nothing. */
    fun tap(text: String) {
        // Takes the first node with exactly this text and throws if there is none. A semantics
        // OnClick does not go through a touch gesture, so a snackbar over the button cannot catch
        // it.
        val node = ui.onAllNodesWithText(text)[0]
        if (!node.fetchSemanticsNode().config.contains(SemanticsProperties.Disabled)) node.performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    fun type(label: String, value: String) {
        // "#N" picks the Nth editable node in tree order, so "#0" is the first field; otherwise
        // exactly one field must match the label, or the action fails.
        val field: SemanticsNodeInteraction = if (label.startsWith("#")) ui.onAllNodes(hasSetTextAction())[label.drop(1).toInt()]
            else ui.onNode(hasSetTextAction() and hasText(label))
        // Scrolling fails outside a scrollable container, and that failure is ignored; the
        // replacement overwrites the field's whole content.
        field.also { runCatching { it.performScrollTo() } }.performTextReplacement(value)
        settle(200)
    }

    fun signIn(email: String = "asha@metrocabs.test", password: String = "secret123") {
        type("Email", email); type("Password", password); tap("Sign in")
    }

    /**
     * Two taps are needed: the first opens the start-day screen, and the second confirms it.
     */
    fun beginDay() {
        tap("Start day"); tap("Start day now"); see("DAY ACTIVE")
    }

    /** Each saved location point's client id, day, ride and sync status. */
    fun points(): List<List<String?>> = mutableListOf<List<String?>>().also { rows ->
        kotlin.concurrent.thread {
            // Selects five columns, so index 4 is owner_driver_id and index 2 is ride_id. Rows
            // come in insertion order by local_id, with each cell read as a string or null. Like
            // clearAllTables, this runs on a joined side thread.
            LocationDatabase.get(app).query("SELECT client_point_id, daily_session_id, ride_id, sync_status, owner_driver_id FROM location_points ORDER BY local_id", null)
                .use { c -> while (c.moveToNext()) rows += (0..4).map { c.getString(it) } }
        }.join()
    }

    /** Waits until the text shows on any window of the app. */
    fun see(text: String, timeout: Long = 10_000) = try {
        // settle(0) runs one looper and service pass per poll, so the app keeps moving while it
        // waits. On timeout, the error carries the whole screen dump.
        ui.waitUntil(timeout) { settle(0); ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("\"$text\" not on screen:\n" + screenText(), e) }

    fun grantLocation() {
        // Granting on the shadow application alone does not tell the activity, so the last
        // recorded request is answered with an all-zero result array, which is PERMISSION_GRANTED
        // for every permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        screen.onActivity { a ->
            shadowOf(a).lastRequestedPermission?.let { a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size)) }
        }
        settle()
    }

    fun locationOn(on: Boolean = true) = shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)

    /** A GPS fix, 5 s after the last one (the service asks for one each 5 s). */
    fun fix(latitude: Double, longitude: Double) {
        // elapsedRealtimeNanos is read after this idle, so it reflects the advanced Robolectric
        // clock, while time still comes from the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle()
    }

    /** Runs the location upload that the app has enqueued, as the device's WorkManager would. */
    fun runUpload() {
        // Non-null only because device() initialised the test WorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Only unfinished work under the unique name location_sync is run; finished runs stay in
        // the list and are filtered out.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("location_sync").get().filter { !it.state.isFinished }
        // Marking both the constraints and the initial delay met lets the synchronous executor run
        // each item.
        work.forEach { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) }
        // Waits up to 10 s for each item in turn, settling on each poll so that main-thread
        // callbacks run.
        work.forEach { w -> ui.waitUntil(10_000) { settle(0); WorkManager.getInstance(app).getWorkInfoById(w.id).get()!!.state.isFinished } }
    }

    /** Lets the app run for a while, creating or destroying the service as the app asks. */
    fun settle(millis: Long = 1500) {
        // The do-while runs at least once, so settle(0) is a single pass.
        val end = System.currentTimeMillis() + millis
        do {
            ui.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Each pass consumes at most one stop and one start request.
            shadowOf(app).nextStoppedService?.let { service?.destroy(); service = null }
            // A start while a controller exists is dropped, so a second start never reaches
            // onStartCommand. A new service is created and sent one start command with flags 0 and
            // startId 1.
            shadowOf(app).nextStartedService?.let { intent: Intent -> if (service == null) service = Robolectric.buildService(DriverLocationService::class.java, intent).create().startCommand(0, 1) }
            // A real sleep is needed only for timed settles, giving background threads such as
            // HTTP calls time to finish.
            if (millis > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Every window's texts, fields and buttons, one node a line. */
    fun screenText(): String = buildString {
        // Depth-first walk that indents two spaces per level.
        fun walk(node: SemanticsNode, depth: Int) {
            val c = node.config
            val texts = (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text })
            val field = c.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }
            // Only non-field nodes with OnClick are labelled as buttons, with "off" when they are
            // disabled.
            val click = c.getOrNull(SemanticsActions.OnClick)?.takeIf { field == null }?.let { if (c.contains(SemanticsProperties.Disabled)) "(button, off) " else "(button) " }
            // Nodes with neither text nor a field print nothing, but their children are still
            // walked.
            if (texts.isNotEmpty() || field != null) appendLine("  ".repeat(depth) + (click ?: "") + (texts + listOfNotNull(field)).joinToString(" "))
            node.children.forEach { walk(it, depth + 1) }
        }
        // Walks every root, so dialogs and popups in their own windows are included.
        ui.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
    }

    companion object {
        /**
         * Binding port 0 and closing the socket picks a free port once per class load; every
         * restartStub reuses it.
         */
        val port = ServerSocket(0).use { it.localPort }
        /**
         * Shared by all tests in the class; restartStub replaces it, and RunApp's stub:stop stops
         * it.
         */
        var stub: BackendStub? = null
        /** Before Robolectric creates the app, whose API client reads the URL. */
        @JvmStatic @BeforeClass fun pointAppAtStub() { System.setProperty("fleetdriver.baseUrl", "http://127.0.0.1:$port/") }
    }
}
