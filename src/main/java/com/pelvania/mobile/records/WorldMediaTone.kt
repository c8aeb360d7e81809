/*
 * Six tone constants, a required field of every media item.
 */
package com.pelvania.mobile.records

enum class WorldMediaTone {
    SKY,
    MOSS,
    ROSE,
    AMBER,
    SLATE,
    IRIS,
}
