package com.pelvania.mobile.auth

fun interface PelvaniaConsentPolicyBodyProvider {
    fun resolve(policy: NativeAccountConsentPolicy): PelvaniaConsentPolicyBody?

    companion object {
        // Fallback that yields no body for every policy.
        val Missing = PelvaniaConsentPolicyBodyProvider { null }
    }
}
