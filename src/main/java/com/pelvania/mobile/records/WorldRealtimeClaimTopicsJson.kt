/*
 * Function object that passes each string through the shared simpleJsonString extension.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.json.simpleJsonString

internal object WorldRealtimeClaimTopicsJson : (String) -> String {
    override fun invoke(value: String): String = value.simpleJsonString()
}
