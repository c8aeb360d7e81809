/*
 * Function object returning the fixed name "life-capsule-storage" on every call, usable wherever a
 * () -> String is expected.
 */
package com.pelvania.mobile.records

internal object LifeCapsuleStorageName :
    () -> String {
    override fun invoke(): String = "life-capsule-storage"
}
