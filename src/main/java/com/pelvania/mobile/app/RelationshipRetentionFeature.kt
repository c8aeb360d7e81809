/*
 * Three relationship features, each paired with a display label.
 */
package com.pelvania.mobile.app

enum class RelationshipRetentionFeature(val label: String) {
    COSHOOT("同拍"),
    INSTANT("瞬间"),
    CO_READING("共读记录");

    companion object {
        /**
         * entries keeps declaration order: COSHOOT, INSTANT, then CO_READING.
         */
        val ordered: List<RelationshipRetentionFeature> = entries
    }
}
