/*
 * Names the three sides a saved private message can belong to.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentMessageSide {
    MINE,
    OTHER,
    AI,
}
