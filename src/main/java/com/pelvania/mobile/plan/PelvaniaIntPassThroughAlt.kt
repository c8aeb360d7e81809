package com.pelvania.mobile.plan

private object PelvaniaIntPassThroughAlt : (Int) -> Int? {
    /**
     * Same identity mapping as PelvaniaIntPassThrough; it returns the index unchanged, never null.
     */
    override fun invoke(index: Int): Int? = index
}
