package com.pelvania.mobile.ui

/** Compose profile birth-day suffix label. */
object ProfileBirthDaySuffix : (String) -> String by ({ "$it 日" })
