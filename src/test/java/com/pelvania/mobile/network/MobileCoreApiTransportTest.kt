/*
 * Checks how MobileCoreApiTransport builds request URLs and headers from the base URL its lambda
 * returns. Paths join base URLs without doubling the slash, extra headers are trimmed and
 * filtered, and the auth and content headers depend on the token and the body.
 */
package com.pelvania.mobile.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MobileCoreApiTransportTest {
    @Test
    fun buildsUrlAndHeadersOfAnAuthorizedJsonRequest() {
        val transport = MobileCoreApiTransport { "https://api.app.example/" }
        val request = AuthorizedRequest("/spaces/s1", " token ", "POST", "{}")
        // The base URL's trailing slash and the path's leading slash are joined into a single
        // slash.
        assertEquals("https://api.app.example/spaces/s1", transport.buildUrl(request))
        // An explicit base URL replaces the one from the provider.
        assertEquals("https://local.example/spaces/s1", transport.buildUrl(request, "https://local.example/"))
        assertEquals(
            mapOf(
                "accept" to "application/json",
                "idempotency-key" to "k1",
                "authorization" to "Bearer token",
                "content-type" to "application/json",
            ),
            transport.buildHeaders(request, mapOf("idempotency-key" to " k1 ", "authorization" to "x", " " to "y")),
        )
        // A blank token adds no authorization header, and with no body there is no content-type.
        assertEquals(mapOf("accept" to "application/json"), transport.buildHeaders(accessToken = " "))
    }

    @Test
    fun blankBaseUrlFails() {
        // A base URL that is blank after trimming fails with IllegalStateException instead of
        // building a relative URL.
        assertThrows(IllegalStateException::class.java) { MobileCoreApiTransport { " " }.buildUrl("/x") }
    }
}
