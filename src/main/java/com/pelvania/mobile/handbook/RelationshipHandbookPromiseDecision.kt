/*
 * Lists the two promise decisions, each paired with its lowercase wire string.
 */
package com.pelvania.mobile.handbook

enum class RelationshipHandbookPromiseDecision(val wireValue: String) {
    ACCEPT("accept"),
    REJECT("reject"),
}
