/*
 * Classes of cached data, from disposable caches to pending user data.
 */
package com.pelvania.mobile.memory

enum class CacheDataClass {
    DISPOSABLE_CACHE,
    MIRROR_CACHE,
    TEMPORARY_WORKING_FILE,
    PENDING_USER_DATA,
}
