/*
 * Splits text at its first '=' only, so "a=b=c" gives ["a", "b=c"] and "a" gives ["a"].
 */
package com.pelvania.mobile.debug

private object QueryParameterSplitter : (String) -> List<String> {
    override fun invoke(text: String): List<String> {
        return text.split('=', limit = 2)
    }

}
