package com.pelvania.mobile.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PlatformProductClientConfigTest {
    private val raw = """{"config_version":"7","product_id":"pelvania","app_id":"pelvania-android",
        "platform":"android","registration_status":"active","feature_flags":{"chat":true,"note":"a\"b"},
        "version_policy":{"minimum_version":"1.0.0","recommended_version":"1.2.0","update_required":true}}"""

    @Test
    fun parsedConfigSurvivesTheStoreRoundTrip() {
        val snapshot = parseProductClientConfig(raw, "pelvania", "pelvania-android", 42L)
        assertEquals("""{"chat":true,"note":"a\"b"}""", snapshot.featureFlagsJson)
        val serializer = PlatformProductClientConfigStore.Serializer()
        assertEquals(snapshot, serializer.fromJson(serializer.toJson(snapshot)))
        assertNull(serializer.fromJson("""{"configVersion":"7"}"""))
    }

    @Test
    fun rejectsConfigOfAnotherAppOrWithLooseVersions() {
        assertThrows(IllegalArgumentException::class.java) {
            parseProductClientConfig(raw, "pelvania", "other-app", 0L)
        }
        assertThrows(IllegalArgumentException::class.java) {
            parseProductClientConfig(raw.replace("\"1.2.0\"", "\"1.2\""), "pelvania", "pelvania-android", 0L)
        }
    }
}
