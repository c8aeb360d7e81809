/*
 * Declares how login code reports diagnostics, plus NONE, a shared implementation that drops every
 * event and failure.
 */
package com.pelvania.mobile.auth

/**
 * 登录流程诊断接口。登录模块通过它报告事件（名称与字段）和失败。
 */
interface AuthFlowDiagnostics {
    /**
     * Fields default to an empty map, so a caller may pass only a name.
     */
    fun event(name: String, fields: Map<String, String> = emptyMap())

    fun failure(name: String, error: Throwable)

    companion object {
        val NONE: AuthFlowDiagnostics = object : AuthFlowDiagnostics {
            override fun event(name: String, fields: Map<String, String>) = Unit

            override fun failure(name: String, error: Throwable) = Unit
        }
    }
}
