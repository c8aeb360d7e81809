/*
 * A back-event collector that accepts each event and does nothing.
 */
package com.pelvania.mobile.app

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector

private val BackEventNoopCollector = FlowCollector<BackEventCompat> { }
