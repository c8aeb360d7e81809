/*
 * Only INTERNAL_PHYSICAL lets an internal owner publish or drive gesture progress.
 */
package com.pelvania.mobile.app

enum class MobileShellBackOwnership {
    SHELL_PHYSICAL,
    INTERNAL_PHYSICAL,
    MODAL_STATE_ONLY,
}
