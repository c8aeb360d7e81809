/*
 * Lists the eight behaviors that a BehaviorScore is keyed by.
 */
package com.pelvania.mobile.home.hero

enum class BehaviorId {
    WarmAcknowledge,
    SoftSmile,
    CuriousTilt,
    SparkleDelight,
    ShyGlow,
    PlayfulAngry,
    Dizzy,
    InvertedFluster
}
