/*
 * Draws a platform picker and an amount field into the caller's column. The caller owns the
 * menu-open flag, the selected platform id and the amount text, and this class writes user input
 * back into those states. Opening the menu and choosing a platform stores only that platform's id.
 * The button label comes from the selectedPlatform passed to the constructor, so the label changes
 * only when the caller resolves the new id and builds a new instance on recomposition.
 */
package com.welrodex.driver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrodex.driver.data.model.Platform
import com.welrodex.driver.viewmodel.DriverUiState

/**
 * The platforms list comes from state, while selectedPlatform is a plain value rather than state,
 * so it goes stale until the caller passes a new one.
 */
internal class BookRidePlatformFields(
    private val state: DriverUiState,
    private val platformMenuOpen: MutableState<Boolean>,
    private val selectedPlatform: Platform?,
    private val selectedPlatformId: MutableState<Long?>,
    private val amount: MutableState<String>,
) {
    /**
     * As an extension on ColumnScope, this can be called only where a column scope and this
     * instance are both receivers, and its children stack in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                    Text("Platform", color = Color(0xFF728197), fontSize = 12.sp)
                    Spacer(Modifier.height(7.dp))
                    // The Box holds both the button and the menu, so the DropdownMenu is placed
                    // against the button's position.
                    Box(
                        Modifier,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The button is disabled when there are no platforms, so the menu cannot
                        // open onto an empty list.
                        OutlinedButton(
                            onClick = { platformMenuOpen.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = state.platforms.isNotEmpty(),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // This shows the fallback text whenever selectedPlatform is null,
                                // even if platforms exist but none is selected.
                                Text(selectedPlatform?.name ?: "No platforms configured", maxLines = 1)
                                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                            }
                        }
                        // Dismissing the menu by tapping outside it or pressing back clears the
                        // shared flag.
                        DropdownMenu(
                            expanded = platformMenuOpen.value,
                            onDismissRequest = { platformMenuOpen.value = false },
                        ) {
                            // Each platform becomes one item, in list order, and items with the
                            // same name are told apart only by their id.
                            state.platforms.forEach { platform ->
                                DropdownMenuItem(
                                    text = { Text(platform.name) },
                                    onClick = {
                                        selectedPlatformId.value = platform.id
                                        platformMenuOpen.value = false
                                    },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The text is stored raw and is not checked here; the Decimal keyboard is only
                    // a hint, so empty or non-numeric text can still reach amount.
                    OutlinedTextField(
                        value = amount.value,
                        onValueChange = { amount.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Icon(Icons.Default.Payments, contentDescription = null) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = RoundedCornerShape(14.dp),
                    )
    }

}
