/*
 * Signals a contract breach as an IllegalStateException, with an optional underlying cause.
 */
package com.pelvania.mobile.companionprobe

class CompanionProbeContractException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
