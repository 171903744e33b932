/*
 * Draws a floating, rounded bottom navigation bar and sends taps to a NavHostController. The
 * caller owns all state: it passes whether to show the bar, the ordered tab routes, the
 * highlighted tab and the current route. Each tab string picks an icon and label and is also the
 * route it navigates to. Highlighting comes only from selectedTab, so it moves only when the
 * caller passes a new value after navigation.
 */
package com.welrodex.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun BottomMenu(
    showBottomMenu: Boolean,
    mainTabs: List<String>,
    selectedTab: String,
    route: String,
    nav: NavHostController
) {
    // When false, nothing is emitted, so the bar takes up no space.
    if (showBottomMenu) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Floating Bottom Navigation Bar
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                shadowElevation = 8.dp
            ) {
                // Each tab column below uses weight 1f, so the tabs share the row width equally;
                // with four tabs, each gets a quarter.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tabs appear in list order. A string outside the four known ones, such as
                    // "settings", shows the Settings icon and label but still navigates to its own
                    // string.
                    mainTabs.forEach { tab ->
                        val (icon, label) = when (tab) {
                            "dashboard"     -> Icons.Default.Home to "Home"
                            "assigned"      -> Icons.Default.DirectionsCar to "Assigned"
                            "history"       -> Icons.Default.History to "Rides"
                            "profile"       -> Icons.Default.Person to "Profile"
                            else             -> Icons.Default.Settings to "Settings"
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Navigation is skipped only when both selectedTab and route
                                    // already equal this tab. If just one matches, for example
                                    // selectedTab is "history" while route is some other screen,
                                    // tapping History navigates again.
                                    if (selectedTab != tab || route != tab) {
                                        // launchSingleTop stops a second copy of the destination
                                        // from being pushed when it is already on top of the back
                                        // stack.
                                        nav.navigate(tab) { launchSingleTop = true }
                                    }
                                }
                                .padding(horizontal = 0.dp, vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Highlighted pill behind the icon of the selected tab
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = if (selectedTab == tab) Color(0xFFE8F0FF) else Color.Transparent
                            ) {
                                // The label doubles as the accessibility description, so every tab
                                // has a spoken name.
                                Icon(
                                    imageVector = icon,
                                    contentDescription = label,
                                    tint = if (selectedTab == tab) Color(0xFF1556C0) else Color(0xFF8290A4)
                                )
                            }
                            Spacer(Modifier.height(2.dp))
                            // Uses the same selectedTab test as the icon tint, so the text color
                            // and bold weight always match the highlighted pill.
                            Text(
                                label,
                                color = if (selectedTab == tab) Color(0xFF1556C0) else Color(0xFF8290A4),
                                fontSize = 11.sp,
                                fontWeight = if (selectedTab == tab) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}
