/*
 * Turns thrown errors into user-facing failure text. An expired session supplies its own notice,
 * and a plain IllegalStateException shows its message only when that message contains Han
 * characters; everything else gets the caller's fallback. The co-reading variant first matches a
 * NativeAuthApiException's status together with substrings in its lowercased message, code and raw
 * JSON against fixed cases. Anything it does not recognise goes to the general function. The two
 * extension functions forward to these.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionExpiredException

fun releaseUiFailureMessage(error: Throwable, fallback: String): String {
    return when (error) {
        is NativeAuthSessionExpiredException -> error.noticeMessage
        is NativeAuthApiException ->
            when (error.statusCode) {
                401 -> fallback
                else -> fallback
            }
        is IllegalStateException -> {
            // Only the exact IllegalStateException class passes its message through; subclasses
            // always get the fallback.
            if (error.javaClass != IllegalStateException::class.java) {
                fallback
            } else {
                val detail = error.message?.trim().orEmpty()
                when {
                    detail.isBlank() -> fallback
                    detail.equals("Authentication Required", ignoreCase = true) -> fallback
                    // A message containing Han text is shown as it is, while an English message
                    // such as "timeout" gets the fallback.
                    detail.containsHanText() -> detail
                    else -> fallback
                }
            }
        }
        else -> fallback
    }
}

fun String.containsHanText(): Boolean {
    // True as soon as any char falls in one of the listed ranges; an empty string gives false.
    return any { character ->
        val code = character.code
        character in '\u4E00'..'\u9FFF' ||
            character in '\u3400'..'\u4DBF' ||
            code in 0x20000..0x2A6DF ||
            code in 0x2A700..0x2B73F ||
            code in 0x2B740..0x2B81F ||
            code in 0x2B820..0x2CEAF
    }
}

fun releaseCoReadingFailureMessage(error: Throwable, fallback: String): String {
    // Errors other than API exceptions go straight to the general mapping.
    if (error !is NativeAuthApiException) {
        return releaseUiFailureMessage(error, fallback)
    }

    // The message, the code and the raw JSON are each trimmed, lowercased and kept only when
    // non-empty.
    val signals = buildList {
        error.message?.trim()?.takeIf(String::isNotEmpty)?.lowercase()?.let(::add)
        error.code?.trim()?.takeIf(String::isNotEmpty)?.lowercase()?.let(::add)
        error.rawJson.trim().takeIf(String::isNotEmpty)?.lowercase()?.let(::add)
    }

    fun containsSignal(value: String): Boolean {
        val target = value.trim().lowercase()
        // A case matches when any collected piece contains the lowercased phrase as a substring.
        return signals.any { signal -> signal.contains(target) }
    }

    // Branches are tried in order and the first match wins. Example: a 409 whose raw JSON contains
    // "relationship_space_not_active" gets the space-unavailable text.
    return when {
        error.statusCode == 404 &&
            (containsSignal("active space not found") || containsSignal("space not found")) ->
            "暂时还没连上你们的共同空间，请稍后再试。"
        error.statusCode == 404 && containsSignal("co-reading content not found") ->
            "当前还没有可用的共读内容，请稍后再试。"
        error.statusCode == 404 && containsSignal("route not found") ->
            "当前连接的服务还没接上共读接口，请确认服务端已更新。"
        // && binds tighter than ||, so both phrases are tested under status 403.
        error.statusCode == 403 && containsSignal("not an active member of the active space") ||
            error.statusCode == 403 && containsSignal("not an active member of the space") ->
            "请先确认你还在这段共同关系里，再开始共读。"
        error.statusCode == 400 && containsSignal("entrysource is invalid") ->
            "当前入口不能发起共读，请从聊天输入框右侧的 + 菜单再试。"
        error.statusCode == 400 &&
            (containsSignal("purpose is invalid") || containsSignal("spaceid is required")) ->
            "当前录音上传失败，请稍后再试。"
        error.statusCode == 409 &&
            (containsSignal("relationship_space_not_active") || containsSignal("active space is not active")) ->
            "你们的共同空间暂时不可用，请稍后再试。"
        error.statusCode == 409 && containsSignal("co-reading card can only refresh before recording starts") ->
            "这张共读已经开始了，继续刚才那一段吧。"
        error.statusCode == 409 && containsSignal("co-reading card is already active in another mode") ->
            "这张共读已经开始了，请按刚才那种方式继续。"
        error.statusCode == 409 && containsSignal("co-reading card is already completed") ->
            "这张共读已经读完了，聊天里的卡片也会一起更新。"
        error.statusCode == 409 && containsSignal("co-reading session has missing segment takes") ->
            "请先读完整篇，再发布共读作品。"
        // Any 5xx status that no earlier branch matched gets the service-unavailable text.
        error.statusCode in 500..599 -> "共读服务暂时不可用，请稍后再试。"
        else -> releaseUiFailureMessage(error, fallback)
    }
}

/**
 * On the JVM this extension and the two-argument function would share a name and parameter list,
 * so JvmName gives it a distinct one.
 */
@JvmName("releaseUiFailureMessageOf")
fun Throwable.releaseUiFailureMessage(fallback: String): String = releaseUiFailureMessage(this, fallback)

/**
 * Renamed for the same reason: it would otherwise clash with
 * releaseCoReadingFailureMessage(Throwable, String).
 */
@JvmName("releaseCoReadingFailureMessageOf")
fun Throwable.releaseCoReadingFailureMessage(fallback: String): String =
    releaseCoReadingFailureMessage(this, fallback)
