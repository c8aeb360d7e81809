/*
 * Turns a snapshot JSON string into a RelationshipRingSnapshot and rejects any input that strays
 * from the contract, through require checks and the SimpleJsonObject required-field helpers. parse
 * checks the top-level keys and fixed values, derives from viewLevel the period level every curve
 * must carry, and then passes each curve object to toRemoteCurve. That method validates dimensions
 * in contract order through toRemoteDimension and toSemanticValue, and reads the range and
 * baseline through their own helpers. The object holds no state, so calls are independent.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.json.SimpleJsonObject
import kotlin.math.roundToInt

object RelationshipRingRemoteParser {
    fun parse(rawJson: String): RelationshipRingSnapshot {
        val root = SimpleJsonObject.parse(rawJson)
        // Unknown top-level keys are rejected. requireOnlyKeys is also called on every nested
        // object, so the whole payload has a closed key set.
        root.requireOnlyKeys(
            "contractVersion",
            "relationshipSegmentId",
            "surface",
            "viewLevel",
            "anchor",
            "timezone",
            "maturity",
            "projectionVersion",
            "etag",
            "curves",
        )
        // Both values are pinned, which is why the snapshot below is built from the same literals
        // instead of from the strings read here.
        root.requireStringEquals("contractVersion", "1.0.0")
        root.requireStringEquals("timezone", "Asia/Shanghai")
        val viewLevel = RelationshipRingRemoteViewLevel.parse(root.requiredString("viewLevel"))
        // viewLevel is parsed before the curves so each curve can be checked against this single
        // expected level, and a snapshot that mixes levels fails.
        val childCurvePeriodLevel = expectedChildCurvePeriodLevel(viewLevel)
        val curves = root.requiredObjectList("curves").map { curveObject ->
            curveObject.toRemoteCurve(childCurvePeriodLevel)
        }
        // This runs after mapping, so an empty list passes the per-curve checks and fails only
        // here.
        require(curves.isNotEmpty()) { "relationship-ring curves must not be empty" }
        return RelationshipRingSnapshot(
            contractVersion = "1.0.0",
            relationshipSegmentId = root.requiredIdentifier("relationshipSegmentId"),
            surface = RelationshipRingSurface.parse(root.requiredString("surface")),
            viewLevel = viewLevel,
            anchor = root.requiredObject("anchor").toAnchor(),
            timezone = "Asia/Shanghai",
            maturity = RelationshipRingProjectionMaturity.parse(root.requiredString("maturity")),
            projectionVersion = root.requiredNonEmptyString("projectionVersion"),
            etag = root.requiredNonEmptyString("etag"),
            curves = curves,
        )
    }

    private fun SimpleJsonObject.toAnchor(): RelationshipRingAnchor {
        requireOnlyKeys("periodId", "startDate", "endDate")
        return RelationshipRingAnchor(
            periodId = requiredNonEmptyString("periodId"),
            startDate = requiredDate("startDate"),
            endDate = requiredDate("endDate"),
        )
    }

    private fun SimpleJsonObject.toRemoteCurve(
        expectedPeriodLevel: RelationshipRingCurvePeriodLevel,
    ): RelationshipRingRemoteCurve {
        requireOnlyKeys(
            "curveId",
            "periodId",
            "periodLevel",
            "range",
            "includedProductDays",
            "maturity",
            "projectionVersion",
            "policyVersion",
            "baseline",
            "dimensions",
        )
        val periodLevel = RelationshipRingCurvePeriodLevel.parse(requiredString("periodLevel"))
        // Requires the level derived from the snapshot's viewLevel, not just any valid level.
        require(periodLevel == expectedPeriodLevel) {
            "relationship-ring curve periodLevel must be ${expectedPeriodLevel.wireValue}"
        }
        // Each dimension is checked against the key at its index. An extra dimension past the end
        // of the order gets null as its expected key and fails inside toRemoteDimension.
        val dimensions = requiredObjectList("dimensions").mapIndexed { index, dimensionObject ->
            dimensionObject.toRemoteDimension(RelationshipRingDimensionOrder.getOrNull(index))
        }
        val dimensionKeys = dimensions.map { it.key }
        // Catches the case the per-index check cannot: a list two entries shorter than the order
        // passes every item check but differs here.
        require(dimensionKeys == RelationshipRingDimensionOrder) {
            "relationship-ring dimensions must match contract order"
        }
        val includedProductDays = requiredInt("includedProductDays")
        // Zero or negative day counts are rejected.
        require(includedProductDays >= 1) { "relationship-ring includedProductDays must be positive" }
        return RelationshipRingRemoteCurve(
            curveId = requiredNonEmptyString("curveId"),
            periodId = requiredNonEmptyString("periodId"),
            periodLevel = periodLevel,
            range = requiredObject("range").toDateRange(),
            includedProductDays = includedProductDays,
            maturity = RelationshipRingProjectionMaturity.parse(requiredString("maturity")),
            projectionVersion = requiredNonEmptyString("projectionVersion"),
            policyVersion = requiredNonEmptyString("policyVersion"),
            baselineSemanticScore = requiredObject("baseline").toBaselineSemanticScore(),
            dimensions = dimensions,
        )
    }

    private fun SimpleJsonObject.toDateRange(): RelationshipRingDateRange {
        requireOnlyKeys("startDate", "endDate")
        return RelationshipRingDateRange(
            startDate = requiredDate("startDate"),
            endDate = requiredDate("endDate"),
        )
    }

    private fun SimpleJsonObject.toBaselineSemanticScore(): Double {
        requireOnlyKeys("semanticScore")
        val semanticScore = requiredNumber("semanticScore")
        // The comparison is exact, so any nonzero baseline, however small, is rejected.
        require(semanticScore == 0.0) { "relationship-ring baseline semanticScore must be 0" }
        return semanticScore
    }

    private fun SimpleJsonObject.toRemoteDimension(
        expectedKey: String?,
    ): RelationshipRingRemoteDimension {
        requireOnlyKeys("key", "self", "partner")
        val key = requiredString("key")
        // expectedKey is null when the list is longer than the contract order, so any key fails
        // here.
        require(key == expectedKey) { "relationship-ring dimension order drift: $key" }
        return RelationshipRingRemoteDimension(
            key = key,
            self = requiredObject("self").toSemanticValue(key),
            partner = requiredObject("partner").toSemanticValue(key),
        )
    }

    private fun SimpleJsonObject.toSemanticValue(key: String): RelationshipRingSemanticValue {
        // The range check runs before the key set is checked, so an out-of-range score is reported
        // even when other keys are wrong.
        val normalizedScore = requiredNumber("normalizedScore")
        require(normalizedScore in 0.0..1.0) {
            "relationship-ring normalizedScore must be between 0 and 1"
        }
        // private_pet_chat carries a band string instead of a numeric value, and the two shapes
        // allow different keys.
        return if (key == "private_pet_chat") {
            requireOnlyKeys("band", "normalizedScore")
            val band = requiredString("band")
            requirePrivateBandScore(band, normalizedScore)
            RelationshipRingSemanticValue(
                value = null,
                band = band,
                normalizedScore = normalizedScore,
            )
        } else {
            requireOnlyKeys("value", "normalizedScore")
            val value = requiredNumber("value")
            require(value >= 0.0) { "relationship-ring value must be non-negative" }
            RelationshipRingSemanticValue(
                value = value.roundToInt(),
                band = null,
                normalizedScore = normalizedScore,
            )
        }
    }
}
