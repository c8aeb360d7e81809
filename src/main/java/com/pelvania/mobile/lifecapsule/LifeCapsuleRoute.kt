/*
 * Lists the screens the Life Capsule flow can route between.
 */
package com.pelvania.mobile.lifecapsule

enum class LifeCapsuleRoute {
    WELCOME,
    HOME,
    CREATE,
    CAPTURE,
    HISTORY,
    DETAIL,
}
