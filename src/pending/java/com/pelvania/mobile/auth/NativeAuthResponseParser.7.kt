package com.pelvania.mobile.auth

import com.pelvania.mobile.json.simpleJsonBoolean
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class NativeAuthResponseParser {
    /**
     * Builds the same JSON shape as buildCredentialStorageJson but with no token values. It has no
     * sessionToken, accessToken or refreshToken key, and its session object has no session_token.
     * Any key added to one builder should be matched here, minus tokens.
     */
    private fun buildRedactedMirrorJson(
        baseUrl: String,
        accountId: String,
        endpointId: String,
        expiresAt: String,
        refreshExpiresAt: String,
        authStage: String,
        displayName: String?,
        phoneNumber: String?,
        avatarUrl: String?,
        gender: String?,
        birthDate: String?,
        authProvider: String,
        productProfileStatus: NativeProductProfileStatus?,
        productProfileStatusSource: String?,
        sessionId: String?,
        installationId: String?,
        sessionClass: String?,
        identityDomain: String?,
        productId: String?,
        appId: String?,
        accessMode: String?,
        assuranceLevel: String?,
        assuranceFirstFactor: String?,
        tokenType: String?,
        sameClassSessionReplaced: Boolean?,
        registrationStatus: String?,
        expiresIn: Long?
    ): String {
        // Only this exact provider string turns on the account-session keys and defaults. Every
        // other provider maps those keys to null and gets no session object.
        val isAccountAuth = authProvider == "platform_native_account"
        // This flag picks the onboarding defaults. With authStage equal to the PASSWORD_SETUP wire
        // value and nulls passed in, access_mode is "account_onboarding", first_factor is
        // "sms_otp", account_auth_stage is "password_setup_required" and next_action is
        // "password_setup". Otherwise they are "account_authenticated", "password",
        // "account_complete" and "continue_to_pelvania_profile".
        val setupRequired = authStage == NativeAuthStage.PASSWORD_SETUP.wireValue
        // The fallback values here repeat the top-level ones below. Change them together or the
        // nested and flat copies will disagree.
        val sessionMirror = if (isAccountAuth) {
            simpleJsonObject(
                "session_id" to sessionId?.let(::simpleJsonString),
                "token_type" to simpleJsonString(tokenType ?: "Bearer"),
                "expires_in" to expiresIn?.toString(),
                "expires_at" to simpleJsonString(expiresAt),
                "identity_domain" to simpleJsonString(identityDomain ?: "pelvania"),
                "product_id" to simpleJsonString(productId ?: "pelvania"),
                "app_id" to simpleJsonString(appId ?: "pelvania-android"),
                "session_class" to simpleJsonString(sessionClass ?: "mobile"),
                "endpoint_id" to simpleJsonString(endpointId),
                "installation_id" to installationId?.let(::simpleJsonString),
                "access_mode" to simpleJsonString(
                    accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated"
                ),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(assuranceLevel ?: "aal1"),
                    "first_factor" to simpleJsonString(
                        assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password"
                    ),
                ),
                "same_class_session_replaced" to simpleJsonBoolean(sameClassSessionReplaced ?: false),
            )
        } else {
            // Non-account providers never get a session object.
            null
        }
        // Values are JSON fragments that are already encoded. simpleJsonString quotes text,
        // simpleJsonBoolean encodes a flag, and expiresIn?.toString() stays a bare number. A blank
        // refreshExpiresAt becomes null rather than an empty string.
        return simpleJsonObject(
            "baseUrl" to simpleJsonString(baseUrl),
            "accountId" to simpleJsonString(accountId),
            "endpointId" to simpleJsonString(endpointId),
            "sessionId" to sessionId?.let(::simpleJsonString),
            "installationId" to installationId?.let(::simpleJsonString),
            "sessionClass" to sessionClass?.let(::simpleJsonString),
            "expiresAt" to simpleJsonString(expiresAt),
            "refreshExpiresAt" to refreshExpiresAt.takeIf { it.isNotBlank() }?.let(::simpleJsonString),
            "authStage" to simpleJsonString(authStage),
            "authProvider" to simpleJsonString(authProvider),
            "identity_domain" to if (isAccountAuth) {
                // Flat copies of the session fields for account auth, with the same defaults as
                // the nested session object.
                simpleJsonString(identityDomain ?: "pelvania")
            } else {
                null
            },
            "product_id" to if (isAccountAuth) {
                simpleJsonString(productId ?: "pelvania")
            } else {
                null
            },
            "app_id" to if (isAccountAuth) {
                simpleJsonString(appId ?: "pelvania-android")
            } else {
                null
            },
            "access_mode" to if (isAccountAuth) {
                // An explicit accessMode from the caller always wins over the stage-derived
                // default.
                simpleJsonString(accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated")
            } else {
                null
            },
            "assurance_level" to if (isAccountAuth) {
                simpleJsonString(assuranceLevel ?: "aal1")
            } else {
                null
            },
            "assurance_first_factor" to if (isAccountAuth) {
                simpleJsonString(assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password")
            } else {
                null
            },
            "token_type" to if (isAccountAuth) {
                simpleJsonString(tokenType ?: "Bearer")
            } else {
                null
            },
            "same_class_session_replaced" to if (isAccountAuth) {
                simpleJsonBoolean(sameClassSessionReplaced ?: false)
            } else {
                null
            },
            "registration_status" to if (isAccountAuth) {
                simpleJsonString(registrationStatus ?: "existing")
            } else {
                null
            },
            "expires_in" to expiresIn?.toString(),
            "account_lifecycle_status" to if (isAccountAuth) simpleJsonString("active") else null,
            "account_auth_stage" to if (isAccountAuth) {
                // Both account_auth_stage and next_action come only from setupRequired, never from
                // the caller.
                simpleJsonString(if (setupRequired) "password_setup_required" else "account_complete")
            } else {
                null
            },
            "next_action" to if (isAccountAuth) {
                simpleJsonString(if (setupRequired) "password_setup" else "continue_to_pelvania_profile")
            } else {
                null
            },
            "session" to sessionMirror,
            "productProfileStatus" to productProfileStatus?.wireValue?.let(::simpleJsonString),
            "productProfileStatusSource" to productProfileStatusSource?.let(::simpleJsonString),
            "account" to simpleJsonObject(
                "id" to simpleJsonString(accountId),
                "displayName" to displayName?.let(::simpleJsonString),
                "phoneNumber" to phoneNumber?.let(::simpleJsonString),
                "avatarUrl" to avatarUrl?.let(::simpleJsonString),
                "gender" to gender?.let(::simpleJsonString),
                "birthDate" to birthDate?.let(::simpleJsonString)
            )
        )
    }

    /**
     * The persisted form. It is the only builder that carries token values. Optional parameters
     * default to null, so callers may omit them, and each omitted value then falls back to its
     * account default.
     */
    private fun buildCredentialStorageJson(
        baseUrl: String,
        accessToken: String,
        refreshToken: String,
        accountId: String,
        endpointId: String,
        expiresAt: String,
        refreshExpiresAt: String,
        authStage: String,
        displayName: String?,
        phoneNumber: String?,
        avatarUrl: String?,
        gender: String? = null,
        birthDate: String? = null,
        authProvider: String,
        productProfileStatus: NativeProductProfileStatus?,
        productProfileStatusSource: String? = null,
        sessionId: String? = null,
        installationId: String? = null,
        sessionClass: String? = null,
        identityDomain: String? = null,
        productId: String? = null,
        appId: String? = null,
        accessMode: String? = null,
        assuranceLevel: String? = null,
        assuranceFirstFactor: String? = null,
        tokenType: String? = null,
        sameClassSessionReplaced: Boolean? = null,
        registrationStatus: String? = null,
        expiresIn: Long? = null
    ): String {
        // Same provider and stage checks as the mirror builder. The two must stay identical so
        // that stored and mirrored JSON agree.
        val isAccountAuth = authProvider == "platform_native_account"
        val setupRequired = authStage == NativeAuthStage.PASSWORD_SETUP.wireValue
        // The session object holds the access token as session_token, next to the flat
        // sessionToken field.
        val sessionJson = if (isAccountAuth) {
            simpleJsonObject(
                "session_token" to simpleJsonString(accessToken),
                "session_id" to sessionId?.let(::simpleJsonString),
                "token_type" to simpleJsonString(tokenType ?: "Bearer"),
                "expires_in" to expiresIn?.toString(),
                "expires_at" to simpleJsonString(expiresAt),
                "identity_domain" to simpleJsonString(identityDomain ?: "pelvania"),
                "product_id" to simpleJsonString(productId ?: "pelvania"),
                "app_id" to simpleJsonString(appId ?: "pelvania-android"),
                "session_class" to simpleJsonString(sessionClass ?: "mobile"),
                "endpoint_id" to simpleJsonString(endpointId),
                "installation_id" to installationId?.let(::simpleJsonString),
                "access_mode" to simpleJsonString(
                    accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated"
                ),
                "assurance" to simpleJsonObject(
                    "level" to simpleJsonString(assuranceLevel ?: "aal1"),
                    "first_factor" to simpleJsonString(
                        assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password"
                    ),
                ),
                "same_class_session_replaced" to simpleJsonBoolean(sameClassSessionReplaced ?: false),
            )
        } else {
            null
        }
        // The list keeps insertion order, so the keys come out in the order they are added here.
        val identityFields = mutableListOf<Pair<String, String?>>()
        identityFields += "baseUrl" to simpleJsonString(baseUrl)
        // Account sessions keep the access token as a session token and store no refresh token.
        if (isAccountAuth) {
            identityFields += "sessionToken" to simpleJsonString(accessToken)
            identityFields += "refreshToken" to null
        } else {
            identityFields += "accessToken" to simpleJsonString(accessToken)
            identityFields += "refreshToken" to simpleJsonString(refreshToken)
        }
        identityFields += "accountId" to simpleJsonString(accountId)
        identityFields += "endpointId" to simpleJsonString(endpointId)
        identityFields += "sessionId" to sessionId?.let(::simpleJsonString)
        identityFields += "installationId" to installationId?.let(::simpleJsonString)
        identityFields += "sessionClass" to sessionClass?.let(::simpleJsonString)
        identityFields += "expiresAt" to simpleJsonString(expiresAt)
        // A blank refreshExpiresAt is stored as null, not as an empty string.
        identityFields += "refreshExpiresAt" to refreshExpiresAt.takeIf { it.isNotBlank() }?.let(::simpleJsonString)
        identityFields += "authStage" to simpleJsonString(authStage)
        identityFields += "authProvider" to simpleJsonString(authProvider)
        identityFields += "identity_domain" to if (isAccountAuth) {
            simpleJsonString(identityDomain ?: "pelvania")
        } else {
            null
        }
        identityFields += "product_id" to if (isAccountAuth) {
            simpleJsonString(productId ?: "pelvania")
        } else {
            null
        }
        identityFields += "app_id" to if (isAccountAuth) {
            simpleJsonString(appId ?: "pelvania-android")
        } else {
            null
        }
        identityFields += "access_mode" to if (isAccountAuth) {
            simpleJsonString(accessMode ?: if (setupRequired) "account_onboarding" else "account_authenticated")
        } else {
            null
        }
        identityFields += "assurance_level" to if (isAccountAuth) {
            simpleJsonString(assuranceLevel ?: "aal1")
        } else {
            null
        }
        identityFields += "assurance_first_factor" to if (isAccountAuth) {
            simpleJsonString(assuranceFirstFactor ?: if (setupRequired) "sms_otp" else "password")
        } else {
            null
        }
        identityFields += "token_type" to if (isAccountAuth) {
            simpleJsonString(tokenType ?: "Bearer")
        } else {
            null
        }
        identityFields += "same_class_session_replaced" to if (isAccountAuth) {
            simpleJsonBoolean(sameClassSessionReplaced ?: false)
        } else {
            null
        }
        identityFields += "registration_status" to if (isAccountAuth) {
            simpleJsonString(registrationStatus ?: "existing")
        } else {
            null
        }
        // The value stays an unquoted JSON number, or null when no lifetime was given.
        identityFields += "expires_in" to expiresIn?.toString()
        // For account auth the lifecycle status is always "active". Nothing passed in can change
        // it.
        identityFields += "account_lifecycle_status" to if (isAccountAuth) simpleJsonString("active") else null
        identityFields += "account_auth_stage" to if (isAccountAuth) {
            simpleJsonString(if (setupRequired) "password_setup_required" else "account_complete")
        } else {
            null
        }
        identityFields += "next_action" to if (isAccountAuth) {
            simpleJsonString(if (setupRequired) "password_setup" else "continue_to_pelvania_profile")
        } else {
            null
        }
        identityFields += "session" to sessionJson
        identityFields += "productProfileStatus" to productProfileStatus?.wireValue?.let(::simpleJsonString)
        identityFields += "productProfileStatusSource" to productProfileStatusSource?.let(::simpleJsonString)
        identityFields += "account" to simpleJsonObject(
            "id" to simpleJsonString(accountId),
            "displayName" to displayName?.let(::simpleJsonString),
            "phoneNumber" to phoneNumber?.let(::simpleJsonString),
            "avatarUrl" to avatarUrl?.let(::simpleJsonString),
            "gender" to gender?.let(::simpleJsonString),
            "birthDate" to birthDate?.let(::simpleJsonString)
        )
        // Spreads the pairs into the vararg builder in the order they were added.
        return simpleJsonObject(*identityFields.toTypedArray())
    }
}
