/*
 * Tests the relationship ring repository against a fixed JSON payload returned by a stubbed
 * authorized GET call. The stub records each requested path and returns the body. The repository
 * parses the body into a snapshot, and the snapshot is then turned into a per-account curve set. A
 * second test checks that an extra field in a curve and a badly formatted anchor date both raise
 * IllegalArgumentException.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.app.RelationshipRingDimension
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RelationshipRingRepositoryTest {
    /**
     * Account id "a1" is the same id later passed to toRelationshipRingCurveSet, so the curve set
     * is built for this session's account.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1", accessToken = "t", refreshToken = "", accountId = "a1", endpointId = "e1",
        expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    /**
     * Builds one dimension object for every RelationshipRingDimension entry. private_pet_chat
     * carries a band while every other entry carries a numeric value. Whatever is in extra is
     * spliced into the single curve object right after its dimensions.
     */
    private fun payload(extra: String = ""): String {
        val dims = RelationshipRingDimension.entries.joinToString(",") { d ->
            val v = if (d.analyticsKey == "private_pet_chat") "\"band\":\"high\"" else "\"value\":2.5"
            """{"key":"${d.analyticsKey}","self":{$v,"normalizedScore":0.5},"partner":{$v,"normalizedScore":1.0}}"""
        }
        return """{"contractVersion":"1.0.0","relationshipSegmentId":"seg 1","surface":"history","viewLevel":"month",
            "anchor":{"periodId":"2026-03","startDate":"2026-03-01","endDate":"2026-03-31"},"timezone":"Asia/Shanghai",
            "maturity":"final","projectionVersion":"p1","etag":"e","curves":[{"curveId":"c1","periodId":"2026-W10",
            "periodLevel":"week","range":{"startDate":"2026-03-02","endDate":"2026-03-08"},"includedProductDays":7,
            "maturity":"final","projectionVersion":"p1","policyVersion":"v1","baseline":{"semanticScore":0.0},
            "dimensions":[$dims]$extra}]}"""
    }

    private fun repository(body: String, paths: MutableList<String>) = RelationshipRingRepository(
        currentSessionReader = { session },
        api = NativeRelationshipRingApiClient(getAuthorizedJsonCall = { _, path -> paths += path; body }),
    )

    @Test
    fun historyLoadRequestsSegmentPathAndBuildsMonthCurves() = runBlocking {
        val paths = mutableListOf<String>()
        val query = RelationshipRingQuery(RelationshipRingRemoteViewLevel.MONTH, "2026-03-01", RelationshipRingSurface.HISTORY, "seg 1")
        val snapshot = repository(payload(), paths).load(query)
        // The segment id "seg 1" is percent-encoded as seg%201 in the path, and the view level
        // goes into the query in lower case.
        assertEquals(listOf("/relationship-history/seg%201/relationship-ring?viewLevel=month&anchorDate=2026-03-01"), paths)
        // The curve's week 2026-W10 falls inside March 2026, so exactly one curve is listed for
        // month 2026-03.
        val week = snapshot.toRelationshipRingCurveSet("a1").monthCurvesFor("2026-03").single()
        assertEquals("2026-03-08", week.periodEnd)
        // The payload value 2.5 comes back as rawValue 3, so the value is rounded with the half
        // going up.
        assertEquals(3, week.dimensions.first().personA.rawValue)
        assertEquals("high", week.dimensions.single { it.dimension == RelationshipRingDimension.PRIVATE_PET_CHAT }.personB.displayText)
    }

    @Test
    fun unknownCurveFieldOrBadQueryIsRejected() {
        assertThrows(IllegalArgumentException::class.java) {
            // An unknown curve field is rejected rather than ignored, even with a default query.
            runBlocking { repository(payload(",\"extra\":1"), mutableListOf()).load(RelationshipRingQuery()) }
        }
        // The anchor date is checked when the query is built, so a date not in year-month-day form
        // fails before any request is made.
        assertThrows(IllegalArgumentException::class.java) { RelationshipRingQuery(anchorDate = "03/01/2026") }
    }
}
