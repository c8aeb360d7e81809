/*
 * Binds a gate, event id and token into a reusable boolean check.
 */
package com.pelvania.mobile.countdown

/**
 * 判断给定 event id 与 token 的保存请求是否仍为当前请求。
 */
internal class SaveCurrentEventCheck(
    private val saveGate: CountdownDetailSaveGate,
    private val eventId: Long?,
    private val saveToken: Long
) : () -> Boolean {
    /**
     * Queries the gate on each call, so the result reflects its current state.
     */
    override fun invoke(): Boolean = saveGate.isCurrent(eventId, saveToken)
}
