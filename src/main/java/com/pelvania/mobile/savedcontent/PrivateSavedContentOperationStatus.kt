/*
 * Operation states copying, completed and failed, each with its wire string.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentOperationStatus(val wireValue: String) {
    COPYING("copying"),
    COMPLETED("completed"),
    FAILED("failed"),
}
