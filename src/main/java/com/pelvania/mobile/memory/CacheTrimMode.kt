/*
 * The kinds of trim request a policy can carry.
 */
package com.pelvania.mobile.memory

enum class CacheTrimMode {
    GENTLE,
    AGGRESSIVE,
    EMERGENCY,
    LOW_DISK,
    USER_SELECTED,
}
