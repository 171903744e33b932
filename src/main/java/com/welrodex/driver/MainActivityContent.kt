/*
 * Builds the app's whole Compose UI: a view model made from the repository and tracker, and a
 * Scaffold holding a snackbar host, a bottom menu and a NavHost of screens. The view model's state
 * drives three things: starting and stopping tracking, showing errors in the snackbar, and
 * choosing which tab is highlighted. Its navigation flow drives route changes. The app opens on
 * the splash route, moves to the dashboard once the graph is set, and from then on follows the
 * routes the view model emits.
 */
package com.welrodex.driver

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welrodex.driver.data.repository.DriverRepository
import com.welrodex.driver.tracking.TrackerController
import com.welrodex.driver.ui.AssignedRidesScreen
import com.welrodex.driver.ui.BookRideScreen
import com.welrodex.driver.ui.DashboardScreen
import com.welrodex.driver.ui.EndDayScreen
import com.welrodex.driver.ui.GpsEnableScreen
import com.welrodex.driver.ui.HistoryScreen
import com.welrodex.driver.ui.LoginScreen
import com.welrodex.driver.ui.ProfileScreen
import com.welrodex.driver.ui.RideScreen
import com.welrodex.driver.ui.StartDayScreen
import com.welrodex.driver.ui.SummaryScreen
import com.welrodex.driver.viewmodel.DriverViewModel
import kotlinx.coroutines.flow.first

/**
 * Holds what Content needs; the activity is passed to the permission check and to the tracker when
 * tracking starts.
 */
class MainActivityContent(
    private val repository: DriverRepository,
    private val tracker: TrackerController,
    private val activity: MainActivity
) {
    @Composable
    fun Content() {
        val factory = DriverViewModel.Factory(repository, tracker)
        // viewModel() returns the same instance for the same owner across recompositions, so the
        // factory only matters for the first creation.
        val vm: DriverViewModel = viewModel(factory = factory)
        val state = vm.state.collectAsState()
        val nav = rememberNavController()

        // This is the route pattern, such as "ride/{id}" rather than "ride/42", so every check
        // below compares against patterns.
        val route = nav.currentBackStackEntryAsState().value?.destination?.route
        val mainTabs = listOf("dashboard", "assigned", "history", "profile")
        // The menu is hidden on splash, login, gps and start, and on any null route.
        val showBottomMenu = route in mainTabs || route in listOf("book", "ride/{id}", "end", "summary/{date}")
        // On "ride/{id}" with a completed ride, "history" is highlighted, even for a
        // company-assigned ride, since the completed check comes first. An unfinished assigned
        // ride highlights "assigned". Other sub-screens highlight "dashboard", and a main tab
        // highlights itself.
        val selectedTab = when {
            route == "ride/{id}" && state.value.ride?.status == "RIDE_COMPLETED" -> "history"
            route == "ride/{id}" && state.value.ride?.sourceType == "COMPANY_ASSIGNED" -> "assigned"
            route in listOf("book", "ride/{id}", "end", "summary/{date}") -> "dashboard"
            else -> route
        }

        // Keyed on the day status, so this reruns only when the status changes. Tracking starts
        // only for DAY_ACTIVE, and only if it is not already running and the
        // tracking essentials are enabled. Any other status, including no day at all, stops it,
        // but not while the first load runs: stop() would wipe the day that restore() falls back to.
        LaunchedEffect(state.value.day?.status) {
            val st = state.value.day?.status
            if (st == "DAY_ACTIVE") {
                // The running check keeps a second start from being issued when the tracker is
                // already running.
                if (!tracker.isRunning) {
                    if (PermissionHelper.hasTrackingEssentialsEnabled(activity)) tracker.startIfAllowed(activity)
                }
            } else if (!state.value.loading) {
                tracker.stop()
            }
        }

        // Keyed on the view model, so this runs once per instance; the collect below never
        // returns, so it stays alive while the composable is shown.
        LaunchedEffect(vm) {
            vm.refreshEmailVerification()
            // Server loads only with a stored session; restore() sends everyone else to login.
            if (repository.hasToken()) { vm.refresh(); vm.loadAssignedRides() }
            // The NavHost sets its graph when Scaffold lays out its content, after this starts.
            nav.currentBackStackEntryFlow.first()
            // Removing splash inclusively means back from the dashboard does not return to the
            // splash box.
            nav.navigate("dashboard") {
                popUpTo("splash") { inclusive = true }
            }
            // The view model's routes; login and dashboard start a new back stack.
            vm.navigation.collect { to ->
                nav.navigate(to) {
                    // launchSingleTop stops a repeated emission of the current top route from
                    // stacking a second copy.
                    if (to == "login" || to == "dashboard") popUpTo(nav.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }

        // Each error is shown once, on whatever screen is open, then cleared.
        val snackbar = remember { SnackbarHostState() }
        val error = state.value.error
        // showSnackbar suspends until the message is dismissed, and only then is the error
        // cleared; because it goes back to null, the same message can show again later.
        LaunchedEffect(error) {
            if (error != null) { snackbar.showSnackbar(error); vm.clearError() }
        }

        Surface(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Scaffold(
                snackbarHost = { SnackbarHost(snackbar) },
                bottomBar = { BottomMenu(showBottomMenu, mainTabs, selectedTab.orEmpty(), route.orEmpty(), nav) }
            ) { padding ->
                NavHost(nav, startDestination = "splash", modifier = Modifier.padding(padding)) {
                    composable("splash") {
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("WelroDex") }
                    }
                    composable("login") {
                        LoginScreen(
                            onRegister = { name, email, pass -> vm.register(name, email, pass) },
                            onLogin = { email, pass -> vm.login(email, pass) }
                        )
                    }
                    composable("dashboard") { DashboardScreen(state.value, vm, nav, tracker) }
                    composable("gps") { GpsEnableScreen(vm, nav, tracker, state.value) }
                    composable("start") { StartDayScreen(vm, nav) }
                    composable("book") { BookRideScreen(vm, nav) }
                    // The id is declared as a Long, but RideScreen is not given it and works from
                    // the shared state instead.
                    composable("ride/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                        RideScreen(vm, state.value, tracker, nav)
                    }
                    composable("end") { EndDayScreen(vm, nav) }
                    // A missing date argument becomes an empty string rather than null.
                    composable("summary/{date}") { entry ->
                        SummaryScreen(state.value, vm, nav, entry.arguments?.getString("date").orEmpty())
                    }
                    composable("history") { HistoryScreen(state.value, vm, nav) }
                    composable("assigned") { AssignedRidesScreen(vm, nav, state.value) }
                    composable("profile") { ProfileScreen(state.value, vm) }
                }
            }
        }
    }
}
