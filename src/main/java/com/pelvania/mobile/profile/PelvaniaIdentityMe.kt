package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAccountProfile

/**
 * The signed-in account's own profile, as getMe returns it.
 */
typealias PelvaniaIdentityMe = NativeAccountProfile
