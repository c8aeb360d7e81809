/*
 * Builds the rows of the countdown creation form as LazyColumn items, in a fixed order: title,
 * target date, preview, yearly reminder, hundred-day reminder, shared toggle and error. The
 * constructor takes the form's state holders, and invoke hands each one to the rows that need it.
 * The same latestSurfaceActive flag gates every interactive row. The title row and the error row
 * share one errorMessage holder. targetDate is a plain value rather than State, so the date rows
 * only change when this object is rebuilt with a new date.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.app.ListenBondMotionProfile

import java.time.LocalDate

/**
 * LazyColumn content for the countdown creation form.
 */
class CountdownLazyColumnContent(
    private val latestSurfaceActive: State<Boolean>,
    private val title: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val targetDate: LocalDate,
    private val showDatePicker: MutableState<Boolean>,
    private val yearlyReminder: MutableState<Boolean>,
    private val hundredDayReminder: MutableState<Boolean>,
    private val counterpartyGender: String?,
    private val isShared: MutableState<Boolean>,
    private val columnScope: ColumnScope,
    private val motionProfile: ListenBondMotionProfile,
) : Function1<LazyListScope, Unit> {
/**
 * Each key must stay unique across the list, because LazyColumn rejects duplicate keys. The string
 * keys also keep each row's identity and remembered state tied to the row rather than to its
 * position.
 */
override fun invoke(scope: LazyListScope) {
        scope.item(
            key = "title",
            contentType = null,
        ) {
            // errorMessage is the same holder the error item reads at the end of the list, so both
            // rows observe one value.
            TitleItem(latestSurfaceActive, title, errorMessage)
        }
        scope.item(
            key = "target-date",
            contentType = null,
        ) {
            // showDatePicker is the flag that the date-picker confirm and dismiss callbacks reset
            // to false.
            TargetDateItem(targetDate, latestSurfaceActive, showDatePicker)
        }
        scope.item(
            key = "preview",
            contentType = null,
        ) {
            PreviewItem(targetDate)
        }
        scope.item(
            key = "yearly-reminder",
            contentType = null,
        ) {
            YearlyReminderItem(latestSurfaceActive, yearlyReminder)
        }
        scope.item(
            key = "hundred-day-reminder",
            contentType = null,
        ) {
            HundredDayReminderItem(latestSurfaceActive, hundredDayReminder)
        }
        scope.item(
            key = "shared",
            contentType = null,
        ) {
            SharedItem(counterpartyGender, latestSurfaceActive, isShared)
        }
        scope.item(
            key = "error",
            contentType = null,
        ) {
            // columnScope belongs to the enclosing Column, not to this lazy item, and ErrorItem
            // needs it to call the ColumnScope form of AnimatedVisibility.
            ErrorItem(columnScope, motionProfile, errorMessage)
        }
    }
}
