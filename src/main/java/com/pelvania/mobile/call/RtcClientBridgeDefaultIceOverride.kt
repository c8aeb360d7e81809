/*
 * Returns an RtcIceOverrideConfig built with no arguments on every invocation.
 */
package com.pelvania.mobile.call

private object RtcClientBridgeDefaultIceOverride : () -> RtcIceOverrideConfig {
    override fun invoke(): RtcIceOverrideConfig {
        return RtcIceOverrideConfig()
    }
}
