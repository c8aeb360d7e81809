/*
 * Supplies fixed Chinese display strings for the native auth gate: brand text, plus a title and
 * caption chosen per NativeAuthMode by an exhaustive when.
 */
package com.pelvania.mobile.ui

internal object NativeAuthGateCopy {
    const val brandTitle = "聆伴"
    const val brandSubtitle = "Listen & Bond"

    fun modeTitle(mode: NativeAuthMode): String = when (mode) {
        NativeAuthMode.OTP -> "验证码登录 / 注册"
        NativeAuthMode.PASSWORD -> "密码登录"
        NativeAuthMode.MFA -> "短信二次校验"
        NativeAuthMode.RESET -> "重置密码"
        NativeAuthMode.PROFILE_HYDRATION -> "加载聆伴资料"
        NativeAuthMode.PASSWORD_SETUP -> "创建登录密码"
        NativeAuthMode.PROFILE_SETUP -> "头像和昵称"
    }

    fun modeCaption(mode: NativeAuthMode): String = when (mode) {
        NativeAuthMode.OTP -> "手机号验证后即可进入聆伴，新用户会自动进入注册流程。"
        NativeAuthMode.PASSWORD -> "使用手机号与密码进入聆伴。"
        NativeAuthMode.MFA -> "短信验证码已发出，请完成二次校验。"
        NativeAuthMode.RESET -> "重设密码后，可继续使用原账号进入聆伴。"
        NativeAuthMode.PROFILE_HYDRATION -> "账号已验证，正在读取聆伴资料。"
        NativeAuthMode.PASSWORD_SETUP -> "设置登录密码后即可进入聆伴。"
        NativeAuthMode.PROFILE_SETUP -> "设置头像和昵称，性别和生日可稍后补充。"
    }

    /**
     * A blank API URL yields a try-again-later message; otherwise the URL itself is shown.
     */
    fun connectionStatus(apiUrl: String): String =
        if (apiUrl.isBlank()) "登录暂时不可用，请稍后再试。" else apiUrl

    /**
     * The badge appears only in the blank-URL case, matching the fallback text above.
     */
    fun shouldShowConnectionBadge(apiUrl: String): Boolean = apiUrl.isBlank()
}
