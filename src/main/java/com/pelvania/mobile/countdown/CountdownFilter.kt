/*
 * Three list filter choices: all events, solo ones or shared ones.
 */
package com.pelvania.mobile.countdown

enum class CountdownFilter {
    ALL,
    SOLO,
    SHARED
}
