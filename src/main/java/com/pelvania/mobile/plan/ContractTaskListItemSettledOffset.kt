/*
 * Supplies a factory that returns a new Float state starting at 0f on each call.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val ContractTaskListItemSettledOffset: () -> MutableState<Float> = { mutableStateOf(0f) }
