/*
 * Holds the fixed Chinese text for the auth screens: branding, validation hints and the agreement
 * line as constants, plus a title and a caption for each NativeAuthMode.
 */
package com.pelvania.mobile.ui

object NativeAuthRedesignCopy {
    const val brandTitle = "聆伴"
    const val brandSubtitle = "Listen & Bond"
    const val displayNameRequiredHint = "请先填写昵称。"
    const val displayNameRuleHint = "昵称请填写 1 到 80 个字符。"
    const val currentPasswordRequiredHint = "请输入当前密码。"
    const val passwordRuleHint = "密码需为 8-32 位，并包含至少一个字母和一个数字，不能含控制字符。"
    const val passwordMismatchHint = "两次输入的密码还不一致"
    const val agreement = "已阅读并同意《用户协议》和《隐私政策》"

    /**
     * The when has no else branch, so adding a NativeAuthMode value stops compilation until a
     * title is added here.
     */
    fun modeTitle(mode: NativeAuthMode): String = when (mode) {
        NativeAuthMode.OTP -> "登录 / 注册"
        NativeAuthMode.PASSWORD -> "登录"
        NativeAuthMode.MFA -> "安全验证"
        NativeAuthMode.RESET -> "找回密码"
        NativeAuthMode.PROFILE_HYDRATION -> "正在加载"
        NativeAuthMode.PASSWORD_SETUP -> "创建密码"
        NativeAuthMode.PROFILE_SETUP -> "头像和昵称"
    }

    /**
     * Exhaustive in the same way as modeTitle, so each new mode also needs a caption.
     */
    fun modeCaption(mode: NativeAuthMode): String = when (mode) {
        NativeAuthMode.OTP -> "验证手机号后即可进入，新用户会继续完成账号创建"
        NativeAuthMode.PASSWORD -> "输入手机号和密码，直接回到你们的夜晚"
        NativeAuthMode.MFA -> "再确认一次验证码，这次登录就完成了"
        NativeAuthMode.RESET -> "收一条验证码，重新设置你的登录密码"
        NativeAuthMode.PROFILE_HYDRATION -> "账号已验证，正在读取你的聆伴资料"
        NativeAuthMode.PASSWORD_SETUP -> "设置登录密码后即可进入聆伴"
        NativeAuthMode.PROFILE_SETUP -> "先完成头像和昵称设置，性别和生日可稍后补充"
    }
}
