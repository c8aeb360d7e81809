/*
 * Each gender option carries a Chinese display label and a separate lowercase wireValue string.
 */
package com.pelvania.mobile.ui

enum class NativeAuthProfileGender(
    val label: String,
    val wireValue: String,
) {
    MALE("男", "male"),
    FEMALE("女", "female"),
    OTHER("其他", "other"),
    PREFER_NOT_TO_SAY("偏好不说", "prefer_not_to_say"),
}
