/*
 * Function object that maps any item to a null content type.
 */
package com.pelvania.mobile.memory

private object MemoryCleanupItemContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
