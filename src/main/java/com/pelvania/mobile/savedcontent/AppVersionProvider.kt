package com.pelvania.mobile.savedcontent

/** 提供固定的 App 版本号。 */
object AppVersionProvider : () -> String {
    /**
     * Fixed literal, not read from build config; it changes only when edited here.
     */
    override fun invoke(): String = "0.1.0"
}
