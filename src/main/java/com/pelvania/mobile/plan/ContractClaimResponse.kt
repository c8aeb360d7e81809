/*
 * Pairs an optional claimed task with an optional invitation JSON object.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.json.SimpleJsonObject

internal data class ContractClaimResponse(
    val task: ContractTaskProjection?,
    val invitation: SimpleJsonObject?,
)
