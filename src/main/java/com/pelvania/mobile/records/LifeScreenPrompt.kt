/*
 * One prompt: a position string and its text.
 */
package com.pelvania.mobile.records

data class LifeScreenPrompt(
    val position: String,
    val text: String,
)
