/*
 * Higher values win in beginTransaction, so MODAL outranks EDITOR, PAGE and ROUTE.
 */
package com.pelvania.mobile.app

internal object MobileShellBackPriority {
    const val ROUTE = 0
    const val PAGE = 100
    const val EDITOR = 200
    const val MODAL = 300
}
