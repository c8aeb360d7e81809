package com.pelvania.mobile.debug

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private object RouteSegmentDecoder : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence {
        return try {
            // Encoded slashes become a NUL placeholder so decoding cannot turn them into path separators.
            val encodedSlashProtected = segment.replace(
                "%2F",
                "\u0000",
                ignoreCase = true,
            )
            URLDecoder.decode(
                encodedSlashProtected,
                StandardCharsets.UTF_8.name(),
            )
        } catch (e: Throwable) {
            // Malformed escapes, such as a lone '%', make decode throw. The segment is then
            // returned undecoded. Note that '+' decodes to a space.
            segment
        }
    }

}
