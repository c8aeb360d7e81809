/*
 * These are the top-level screens, and MobileRootRouteResolver picks exactly one.
 */
package com.pelvania.mobile.app

enum class MobileRootDestination {
    AUTH,
    ONBOARDING,
    ADOPTION,
    UNBOUND_SHELL,
    BOUND_SHELL,
}
