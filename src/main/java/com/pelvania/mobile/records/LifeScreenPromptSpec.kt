/*
 * Defines the three fixed prompt slots, each pairing a wire value with a short label and a guiding
 * question, and maps incoming wire strings back to a slot.
 */
package com.pelvania.mobile.records

/**
 * 固定三个 prompt slot 的客户端枚举。
 */
enum class LifeScreenPromptSpec(
    val wireValue: String,
    /** 槽位短标签 */
    val shortLabel: String,
    /** 槽位引导问句 */
    val question: String
) {
    CURRENT_VIEW(
        wireValue = "current_view",
        shortLabel = "眼前",
        question = "你现在看到的东西"
    ),
    FOOD_OR_DRINK(
        wireValue = "food_or_drink",
        shortLabel = "吃喝",
        question = "你今天吃到或喝到的东西"
    ),
    STREET_VIEW(
        wireValue = "street_view",
        shortLabel = "风景",
        question = "你今天路边或身边的一个小风景"
    );

    companion object {
        /** 固定三个 slot 的迭代顺序。 */
        val ordered: List<LifeScreenPromptSpec> = entries.toList()

        fun fromWireValue(value: String): LifeScreenPromptSpec? {
            // Only surrounding whitespace is trimmed and case is not folded: " street_view "
            // matches STREET_VIEW, while "Street_View" or any unknown value returns null.
            val normalized = value.trim()
            return ordered.firstOrNull { it.wireValue == normalized }
        }
    }
}
