/*
 * Keeps one HomeMirrorSnapshot as a JSON string under a single SharedPreferences key and converts
 * it through the nested Serializer. read always returns a snapshot: it falls back to a
 * default-constructed one when the key is absent or the text fails to parse. save and clear write
 * with apply. On write, blank strings are passed as null. On read, missing strings come back as
 * null or empty, missing flags as false, and missing numbers as zero. The credit block is checked
 * on read and dropped by itself if it is invalid or expired.
 */
package com.pelvania.mobile.home

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.time.Instant

class HomeMirrorStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer(),
) {
    fun read(): HomeMirrorSnapshot {
        // An absent key yields a default snapshot rather than null, so callers never handle a
        // missing value.
        val raw = preferences.getString(MIRROR_KEY, null) ?: return HomeMirrorSnapshot()
        // Text that cannot be parsed also yields the default, but it stays in preferences until
        // the next save or clear replaces it.
        return serializer.fromJson(raw) ?: HomeMirrorSnapshot()
    }

    fun save(value: HomeMirrorSnapshot) {
        // apply writes to disk asynchronously, but the in-memory preferences are updated at once,
        // so a read straight after save sees the new snapshot.
        preferences.edit().putString(MIRROR_KEY, serializer.toJson(value)).apply()
    }

    fun clear() {
        preferences.edit().remove(MIRROR_KEY).apply()
    }

    /**
     * Has no state. truthSource and the binding strings do not round-trip exactly: a blank value
     * is written as null and read back as an empty string.
     */
    class Serializer {
        fun toJson(value: HomeMirrorSnapshot): String {
            // Every value is passed as ready-made JSON text. Strings go through simpleJsonString,
            // booleans and numbers through toString, and nested objects are built first and
            // embedded as strings.
            return simpleJsonObject(
                "availability" to serializeAvailability(value.availability),
                "binding" to serializeBinding(value.binding),
                "presence" to value.presence?.simpleJsonString(),
                "expressionLayer" to value.expressionLayer.simpleJsonString(),
                "batteryExpressionState" to value.batteryExpressionState?.simpleJsonString(),
                "homepageEligible" to value.homepageEligible.toString(),
                "ttlMs" to value.ttlMs.toString(),
                "expiresAt" to value.expiresAt?.simpleJsonString(),
                "snapshotAt" to value.snapshotAt?.simpleJsonString(),
                "truthSource" to value.truthSource.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "agentPetId" to value.agentPetId?.simpleJsonString(),
                "pelvaniaCredit" to value.pelvaniaCredit?.let { serializePelvaniaCredit(it) },
            )
        }

        /**
         * Returns null only when parsing throws. A missing nested object falls back to its
         * default, and an invalid credit block drops only pelvaniaCredit.
         */
        fun fromJson(raw: String): HomeMirrorSnapshot? {
            // Any exception from parse or from the readers below is caught, so a malformed nested
            // object also ends in null.
            return try {
                val root = SimpleJsonObject.parse(raw)
                HomeMirrorSnapshot(
                    availability = root.obj("availability")?.let { readAvailability(it) } ?: HomeMirrorAvailability(),
                    binding = root.obj("binding")?.let { readBinding(it) } ?: HomeMirrorBinding(),
                    presence = root.string("presence"),
                    expressionLayer = root.string("expressionLayer") ?: "default",
                    batteryExpressionState = root.string("batteryExpressionState"),
                    homepageEligible = root.boolean("homepageEligible", false),
                    ttlMs = root.long("ttlMs", 0L),
                    expiresAt = root.string("expiresAt"),
                    snapshotAt = root.string("snapshotAt"),
                    truthSource = root.string("truthSource").orEmpty(),
                    agentPetId = root.string("agentPetId"),
                    pelvaniaCredit = root.obj("pelvaniaCredit")?.let { readPelvaniaCredit(it) },
                )
            } catch (_: Exception) {
                // read replaces this null with a default snapshot.
                null
            }
        }

        private fun serializeAvailability(value: HomeMirrorAvailability): String {
            return simpleJsonObject(
                "totalOnline" to value.totalOnline.toString(),
                "deviceOnline" to value.deviceOnline.toString(),
                "appOnline" to value.appOnline.toString(),
            )
        }

        /**
         * A blank accountId, endpointId, deviceBinding, mode or status is passed as null here and
         * comes back as an empty string through orEmpty in readBinding.
         */
        private fun serializeBinding(value: HomeMirrorBinding): String {
            return simpleJsonObject(
                "accountId" to value.accountId.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "endpointId" to value.endpointId.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "activeSpaceId" to value.activeSpaceId?.simpleJsonString(),
                "deviceBinding" to value.deviceBinding.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "endpointSpaceBindingMode" to value.endpointSpaceBindingMode.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "endpointSpaceBindingStatus" to value.endpointSpaceBindingStatus.takeIf { it.isNotBlank() }?.simpleJsonString(),
                "activeSpaceType" to value.activeSpaceType?.simpleJsonString(),
            )
        }

        /**
         * Enum-like fields are stored by their wireValue and restored with the matching fromWire
         * in readPelvaniaCredit. evaluatedAt and the first four fields are always written.
         */
        private fun serializePelvaniaCredit(value: HomePelvaniaCreditSnapshot): String {
            return simpleJsonObject(
                "snapshotVersion" to value.snapshotVersion.simpleJsonString(),
                "accountId" to value.accountId.simpleJsonString(),
                "quotaPoolCode" to value.quotaPoolCode.simpleJsonString(),
                "creditStatus" to value.creditStatus.wireValue.simpleJsonString(),
                "remainingCredits" to value.remainingCredits?.toString(),
                "activeSourceType" to value.activeSourceType?.wireValue?.simpleJsonString(),
                "activePeriodEndAt" to value.activePeriodEndAt?.simpleJsonString(),
                "degradationState" to value.degradationState?.wireValue?.simpleJsonString(),
                "localDate" to value.localDate?.simpleJsonString(),
                "timezone" to value.timezone?.simpleJsonString(),
                "expiresAt" to value.expiresAt?.simpleJsonString(),
                "asOf" to value.asOf?.simpleJsonString(),
                "stateVersion" to value.stateVersion?.simpleJsonString(),
                "evaluatedAt" to value.evaluatedAt.simpleJsonString(),
            )
        }

        /**
         * A missing or absent flag reads as false.
         */
        private fun readAvailability(json: SimpleJsonObject): HomeMirrorAvailability {
            return HomeMirrorAvailability(
                totalOnline = json.boolean("totalOnline", false),
                deviceOnline = json.boolean("deviceOnline", false),
                appOnline = json.boolean("appOnline", false),
            )
        }

        private fun readBinding(json: SimpleJsonObject): HomeMirrorBinding {
            return HomeMirrorBinding(
                accountId = json.string("accountId").orEmpty(),
                endpointId = json.string("endpointId").orEmpty(),
                activeSpaceId = json.string("activeSpaceId"),
                deviceBinding = json.string("deviceBinding").orEmpty(),
                endpointSpaceBindingMode = json.string("endpointSpaceBindingMode").orEmpty(),
                endpointSpaceBindingStatus = json.string("endpointSpaceBindingStatus").orEmpty(),
                activeSpaceType = json.string("activeSpaceType"),
            )
        }

        /**
         * Returning null drops only the credit block, not the whole snapshot. That happens when a
         * required field is missing, creditStatus is unknown, the version or pool code differs,
         * the expiry has passed, or an optional enum has an unknown value.
         */
        private fun readPelvaniaCredit(json: SimpleJsonObject): HomePelvaniaCreditSnapshot? {
            val snapshotVersion = json.string("snapshotVersion") ?: return null
            val accountId = json.string("accountId") ?: return null
            val quotaPoolCode = json.string("quotaPoolCode") ?: return null
            val creditStatus = HomePelvaniaCreditStatus.fromWire(json.string("creditStatus")) ?: return null
            val evaluatedAt = json.string("evaluatedAt") ?: return null
            // Both checks need an exact string match, so a snapshot written under any other
            // version or pool is discarded.
            if (snapshotVersion != "pelvania_client_energy_projection.v1") return null
            if (quotaPoolCode != "pelvania_credits") return null
            val expiresAt = json.string("expiresAt")
            // projectionExpired treats an expiry equal to now as expired, because isAfter is
            // false, and it treats an expiry that cannot be parsed as expired too. A missing
            // expiresAt skips the check entirely.
            if (expiresAt != null && projectionExpired(expiresAt, Instant.now())) return null
            // The return inside let leaves readPelvaniaCredit itself. An unknown source type
            // therefore rejects the whole credit block, while an absent one just stays null.
            val activeSourceType = json.string("activeSourceType")?.let { HomePelvaniaCreditSourceType.fromWire(it) ?: return null }
            val degradationState = json.string("degradationState")?.let { HomePelvaniaCreditDegradationState.fromWire(it) ?: return null }
            // A negative value counts as absent. For example, a missing field gives the -1
            // default, which becomes null, while a stored 5 becomes 5.
            val remainingCredits = json.long("remainingCredits", -1L).takeIf { it >= 0L }?.toInt()

            return HomePelvaniaCreditSnapshot(
                accountId = accountId,
                creditStatus = creditStatus,
                remainingCredits = remainingCredits,
                activeSourceType = activeSourceType,
                activePeriodEndAt = json.string("activePeriodEndAt"),
                degradationState = degradationState,
                localDate = json.string("localDate"),
                timezone = json.string("timezone"),
                expiresAt = expiresAt,
                asOf = json.string("asOf"),
                stateVersion = json.string("stateVersion"),
                evaluatedAt = evaluatedAt,
            )
        }
    }

    companion object {
        /**
         * Opens the private preferences through the application context, so the store keeps no
         * reference to the Context it was given.
         */
        fun fromContext(context: Context): HomeMirrorStore {
            return HomeMirrorStore(
                context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
            )
        }

        private const val PREFERENCES_NAME = "pelvania_mobile_shell"
        private const val MIRROR_KEY = "home_mirror_v1"
    }
}
