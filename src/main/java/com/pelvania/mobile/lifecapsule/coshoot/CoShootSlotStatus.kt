/*
 * Lists slot lifecycle states; EMPTY and DELETED slots never count as renderable.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootSlotStatus {
    EMPTY,
    CONFIRMED,
    PENDING,
    UPLOADING,
    FAILED,
    DELETED
}
