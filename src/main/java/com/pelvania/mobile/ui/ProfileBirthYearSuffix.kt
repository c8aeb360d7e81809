package com.pelvania.mobile.ui

/** Compose profile birth-year suffix label. */
object ProfileBirthYearSuffix : (String) -> String by ({ "$it 年" })
