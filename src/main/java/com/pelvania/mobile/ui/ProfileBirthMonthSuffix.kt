package com.pelvania.mobile.ui

/** Compose profile birth-month suffix label. */
object ProfileBirthMonthSuffix : (String) -> String by ({ "$it 月" })
