/*
 * The three outcomes an incoming-call action handler can report.
 */
package com.pelvania.mobile.call

enum class IncomingCallActionHandlingResult {
    HANDLED,
    DEFERRED,
    FAILED
}
