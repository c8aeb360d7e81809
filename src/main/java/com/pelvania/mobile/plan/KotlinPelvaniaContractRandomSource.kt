/*
 * Backs PelvaniaContractRandomSource with Kotlin's Random, using Random.Default unless another
 * generator is passed in.
 */
package com.pelvania.mobile.plan

import kotlin.random.Random

class KotlinPelvaniaContractRandomSource(
    private val random: Random = Random.Default
) : PelvaniaContractRandomSource {
    /**
     * Yields a value from 0 up to but not including until; Random.nextInt throws
     * IllegalArgumentException unless until is positive.
     */
    override fun nextInt(until: Int): Int {
        return random.nextInt(until)
    }
}
