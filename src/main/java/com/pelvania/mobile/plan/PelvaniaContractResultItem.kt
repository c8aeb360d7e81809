/*
 * Holds one result entry as four plain strings: task id, kind, action and title.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractResultItem(
    val taskId: String,
    val kind: String,
    val action: String,
    val title: String
)
