/*
 * Turns an environment name into a profile: parse trims and lowercases the input, then matches it
 * against each profile's wireValue and fails on anything unknown.
 */
package com.pelvania.mobile.runtime

enum class BackendEnvironmentProfile(val wireValue: String) {
    LOCAL_HYBRID("local_hybrid"),
    ECS_INTEGRATION("ecs_integration"),
    PRODUCTION("production");

    companion object {
        fun parse(value: String): BackendEnvironmentProfile {
            val normalized = value.trim().lowercase()
            // "staging" is accepted as an alias for the integration environment
            if (normalized == "staging") {
                return ECS_INTEGRATION
            }
            // For example, " Production " normalizes to "production" and resolves to PRODUCTION.
            return entries.firstOrNull { profile -> profile.wireValue == normalized }
                ?: error("Unknown backend environment profile: $value")
        }
    }
}
