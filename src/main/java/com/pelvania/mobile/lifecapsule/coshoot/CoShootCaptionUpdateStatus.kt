/*
 * The possible states of a caption save: idle, saving, saved or failed.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootCaptionUpdateStatus {
    IDLE,
    SAVING,
    SAVED,
    FAILED,
}
