/*
 * Holds fixed dp sizes for controls, icons, avatars, action targets, the sheet handle and journal
 * calendar cells. minInteractive and actionLarge equal controlHeight at 48 dp, but each is a
 * separate value and can change alone.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.unit.dp

object ListenBondSizing {
    val controlHeight = 48.dp
    val textFieldHeight = 56.dp
    val primaryButtonHeight = 52.dp
    val minInteractive = 48.dp

    val iconSmall = 18.dp
    val iconMedium = 24.dp
    val iconLarge = 32.dp

    val avatarHero = 92.dp
    val actionSmall = 36.dp
    val actionMedium = 40.dp
    val actionLarge = 48.dp

    val sheetHandleWidth = 38.dp
    val sheetHandleHeight = 4.dp

    val journalTodayWidth = 80.dp
    val journalTodayVisualHeight = 36.dp
    val journalWeekDayWidth = 55.dp
    val journalWeekDayHeight = 72.dp
    val journalCalendarDayHeight = 48.dp
    val journalCalendarEmptyMonthHeight = 176.dp
    val journalCalendarSheetMaxHeight = 640.dp
}
