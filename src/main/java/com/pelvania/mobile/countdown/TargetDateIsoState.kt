package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import java.time.LocalDate

/**
 * Initial target date: today as an ISO date string.
 */
internal object TargetDateIsoState : Function0<MutableState<String>> {
override fun invoke(): MutableState<String> {
    // The date comes from the system default time zone and is written as yyyy-MM-dd.
    return mutableStateOf(LocalDate.now().toString())
}
}
