/*
 * Three interaction feedback strengths; declaration order fixes their ordinal values.
 */
package com.pelvania.mobile.app

enum class ListenBondInteractionFeedback {
    Standard,
    Strong,
    Subtle,
}
