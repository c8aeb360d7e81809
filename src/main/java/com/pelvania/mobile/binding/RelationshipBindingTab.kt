/*
 * Two choices, GENERATE and JOIN, with no data or behavior of their own.
 */
package com.pelvania.mobile.binding

enum class RelationshipBindingTab {
    GENERATE,
    JOIN
}
