/*
 * Keeps one PlatformProductClientConfigSnapshot in SharedPreferences as a single JSON string under
 * a fixed key. save serializes it through the nested Serializer. read parses it back and returns
 * null both when nothing is stored and when the text cannot be rebuilt. clear removes the entry,
 * and fromContext opens the private preferences file the store uses.
 */
package com.pelvania.mobile.runtime

import android.content.Context
import android.content.SharedPreferences
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class PlatformProductClientConfigStore(
    private val preferences: SharedPreferences,
    private val serializer: Serializer = Serializer()
) {
    /**
     * Returns null both when the key is absent and when fromJson rejects the stored text, so
     * callers handle corrupt data the same way as no data.
     */
    fun read(): PlatformProductClientConfigSnapshot? =
        preferences.getString(CONFIG_KEY, null)?.let(serializer::fromJson)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read sees the new snapshot, and each save replaces the previous one.
     */
    fun save(snapshot: PlatformProductClientConfigSnapshot) {
        preferences.edit()
            .putString(CONFIG_KEY, serializer.toJson(snapshot))
            .apply()
    }

    fun clear() {
        preferences.edit()
            .remove(CONFIG_KEY)
            .apply()
    }

    class Serializer {
        /**
         * updateRequired and syncedAtEpochMs are written as bare literals such as true or 1234,
         * not through simpleJsonString, because fromJson reads them back as boolean and long
         * values.
         */
        fun toJson(snapshot: PlatformProductClientConfigSnapshot): String = simpleJsonObject(
            "configVersion" to simpleJsonString(snapshot.configVersion),
            "productId" to simpleJsonString(snapshot.productId),
            "appId" to simpleJsonString(snapshot.appId),
            "platform" to simpleJsonString(snapshot.platform),
            "registrationStatus" to simpleJsonString(snapshot.registrationStatus),
            "versionPolicy" to simpleJsonObject(
                "minimumVersion" to simpleJsonString(snapshot.versionPolicy.minimumVersion),
                "recommendedVersion" to simpleJsonString(snapshot.versionPolicy.recommendedVersion),
                "updateRequired" to snapshot.versionPolicy.updateRequired.toString()
            ),
            "featureFlagsJson" to simpleJsonString(snapshot.featureFlagsJson),
            "rawJson" to simpleJsonString(snapshot.rawJson),
            "syncedAtEpochMs" to snapshot.syncedAtEpochMs.toString()
        )

        // Returns null when the stored JSON is malformed or incomplete.
        fun fromJson(raw: String): PlatformProductClientConfigSnapshot? = try {
            val json = SimpleJsonObject.parse(raw)
            // Without a versionPolicy object the snapshot is rejected before any other field is
            // read.
            val versionPolicy = json.obj("versionPolicy") ?: return null
            // Every string field is read with requiredString, while syncedAtEpochMs is read with
            // 0L passed as its fallback.
            PlatformProductClientConfigSnapshot(
                configVersion = json.requiredString("configVersion"),
                productId = json.requiredString("productId"),
                appId = json.requiredString("appId"),
                platform = json.requiredString("platform"),
                registrationStatus = json.requiredString("registrationStatus"),
                versionPolicy = PlatformProductClientVersionPolicy(
                    minimumVersion = versionPolicy.requiredString("minimumVersion"),
                    recommendedVersion = versionPolicy.requiredString("recommendedVersion"),
                    updateRequired = versionPolicy.boolean("updateRequired")
                ),
                featureFlagsJson = json.requiredString("featureFlagsJson"),
                rawJson = json.requiredString("rawJson"),
                syncedAtEpochMs = json.long("syncedAtEpochMs", 0L)
            )
        } catch (e: Exception) {
            // Any exception from parsing or field reads becomes null instead of reaching read().
            null
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pelvania_platform_product_client_config"
        /**
         * Changing this key would leave snapshots saved under the old key unread.
         */
        private const val CONFIG_KEY = "product_client_config_v1"

        /**
         * Uses the application context so the store holds no shorter-lived Context, and
         * MODE_PRIVATE keeps the file private to this app.
         */
        fun fromContext(context: Context): PlatformProductClientConfigStore =
            PlatformProductClientConfigStore(
                preferences = context.applicationContext.getSharedPreferences(
                    PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                )
            )
    }
}
