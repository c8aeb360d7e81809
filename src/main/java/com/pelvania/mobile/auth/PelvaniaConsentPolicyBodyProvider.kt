package com.pelvania.mobile.auth

fun interface PelvaniaConsentPolicyBodyProvider {
    fun resolve(policy: NativeAccountConsentPolicy): PelvaniaConsentPolicyBody?

    companion object {
        // Fallback that yields no body for every policy.
        val missing = PelvaniaConsentPolicyBodyProvider { null }
    }
}

/** The title and text of one consent policy, as shown before it is accepted. */
data class PelvaniaConsentPolicyBody(
    val title: String,
    val body: String,
)
