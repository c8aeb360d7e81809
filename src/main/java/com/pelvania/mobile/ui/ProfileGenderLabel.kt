package com.pelvania.mobile.ui

/** Compose profile gender label mapper. */
object ProfileGenderLabel : (NativeAuthProfileGender) -> String by ({ it.label })
