package com.pelvania.mobile.countdown

/** The create screen's save gate: a save result counts only while active and of the latest generation. */
internal class CountdownCreateSaveGate {
    var active = false
    var generation = 0L
}
