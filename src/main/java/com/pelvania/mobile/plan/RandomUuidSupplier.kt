/*
 * Supplies a newly generated random UUID in string form on each call.
 */
package com.pelvania.mobile.plan

import java.util.UUID

internal object RandomUuidSupplier : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
