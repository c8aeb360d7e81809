/*
 * Supplies an integer bounded by until, and as a fun interface it can be given as a lambda.
 */
package com.pelvania.mobile.plan

fun interface PelvaniaContractRandomSource {
    fun nextInt(until: Int): Int
}
