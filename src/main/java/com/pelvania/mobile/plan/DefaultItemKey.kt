package com.pelvania.mobile.plan

// Default content type for list items: none.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null

}
