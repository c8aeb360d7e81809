/*
 * Declares the contract for persisting a device binding draft with its last pairing preview and
 * pairing result, plus a Serializer that turns that state into one flat JSON string and back.
 * toJson flattens the nested preview, paired result and binding into prefixed top-level keys.
 * fromJson rebuilds them through readPreview and readPairedResult and returns null instead of
 * throwing. The companion builds the SharedPreferences-backed implementation from a Context, and
 * KEY is a public, versioned key name.
 */
package com.pelvania.mobile.device

import android.content.Context
import com.pelvania.mobile.auth.NativeDeviceBinding
import com.pelvania.mobile.auth.NativeDeviceDescriptor
import com.pelvania.mobile.auth.NativeDevicePairingPreview
import com.pelvania.mobile.auth.NativeDevicePairingResponse
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Local storage for device binding draft and last results.
 * Real device tokens, challenge runtime secrets, Push credentials and P2P secrets must never be stored here.
 */
interface DeviceBindingStateStore {
  /**
   * The nullable result gives implementations a way to report absent state; Serializer.fromJson
   * already yields null both for unparsable text and for records without a pairing code.
   */
  fun read(): DeviceBindingPersistedState?
  fun save(value: DeviceBindingPersistedState)
  fun clear()

  class Serializer {
    // Each nested field gets its own key, so a missing preview, paired result or binding just
    // produces null values rather than nested objects. isPrimaryForSpace is written as the text of
    // the Boolean, and updatedAtEpochMs is passed as its raw toString() instead of going through
    // simpleJsonString.
    fun toJson(value: DeviceBindingPersistedState): String =
      simpleJsonObject(
        "accountId" to value.accountId?.let(::simpleJsonString),
        "pairingCode" to simpleJsonString(value.pairingCode),
        "aliasInput" to simpleJsonString(value.aliasInput),
        "initialSpaceIdInput" to value.initialSpaceIdInput?.let(::simpleJsonString),
        "pairingMode" to simpleJsonString(value.pairingMode),
        "previewChallengeId" to value.preview?.challengeId?.let(::simpleJsonString),
        "previewEndpointId" to value.preview?.endpointId?.let(::simpleJsonString),
        "previewDeviceId" to value.preview?.device?.id?.let(::simpleJsonString),
        "previewDevicePlatform" to value.preview?.device?.platform?.let(::simpleJsonString),
        "previewDeviceDisplayName" to value.preview?.device?.displayName?.let(::simpleJsonString),
        "previewExpiresAt" to value.preview?.expiresAt?.let(::simpleJsonString),
        "pairedResultId" to value.pairedResult?.id?.let(::simpleJsonString),
        "pairedResultAccountId" to value.pairedResult?.accountId?.let(::simpleJsonString),
        "pairedResultPlatform" to value.pairedResult?.platform?.let(::simpleJsonString),
        "pairedResultDisplayName" to value.pairedResult?.displayName?.let(::simpleJsonString),
        "bindingId" to value.pairedResult?.binding?.id?.let(::simpleJsonString),
        "bindingEndpointId" to value.pairedResult?.binding?.endpointId?.let(::simpleJsonString),
        "bindingAccountId" to value.pairedResult?.binding?.accountId?.let(::simpleJsonString),
        "bindingSpaceId" to value.pairedResult?.binding?.spaceId?.let(::simpleJsonString),
        "bindingAlias" to value.pairedResult?.binding?.alias?.let(::simpleJsonString),
        "bindingMode" to value.pairedResult?.binding?.bindingMode?.let(::simpleJsonString),
        "bindingNotificationPolicy" to value.pairedResult?.binding?.notificationPolicy?.let(::simpleJsonString),
        "bindingIsPrimaryForSpace" to value.pairedResult?.binding?.isPrimaryForSpace?.toString()?.let(::simpleJsonString),
        "bindingStatus" to value.pairedResult?.binding?.status?.let(::simpleJsonString),
        "bindingCreatedAt" to value.pairedResult?.binding?.createdAt?.let(::simpleJsonString),
        "bindingUpdatedAt" to value.pairedResult?.binding?.updatedAt?.let(::simpleJsonString),
        "confirmIdempotencyKey" to value.confirmIdempotencyKey?.let(::simpleJsonString),
        "updatedAtEpochMs" to value.updatedAtEpochMs.toString()
      )

    fun fromJson(raw: String): DeviceBindingPersistedState? {
      // Any exception during parsing or construction is caught, so a corrupt stored value reads
      // back as null rather than crashing the caller.
      return try {
        val json = SimpleJsonObject.parse(raw)
        // pairingCode is the only required key, and without it the whole record is discarded.
        // Other keys have fallbacks: aliasInput becomes empty, pairingMode becomes "ble" and
        // updatedAtEpochMs becomes 0.
        val pairingCode = json.string("pairingCode") ?: return null
        DeviceBindingPersistedState(
          accountId = json.string("accountId"),
          pairingCode = pairingCode,
          aliasInput = json.string("aliasInput").orEmpty(),
          initialSpaceIdInput = json.string("initialSpaceIdInput"),
          pairingMode = json.string("pairingMode") ?: "ble",
          preview = readPreview(json),
          pairedResult = readPairedResult(json),
          confirmIdempotencyKey = json.string("confirmIdempotencyKey"),
          updatedAtEpochMs = json.long("updatedAtEpochMs", 0L)
        )
      } catch (e: Exception) {
        null
      }
    }

    // A preview is rebuilt only when the challenge, endpoint and device ids are all present. If
    // any one is missing, the preview is dropped but the rest of the state is kept, and expiresAt
    // defaults to an empty string.
    private fun readPreview(json: SimpleJsonObject): NativeDevicePairingPreview? {
      val challengeId = json.string("previewChallengeId") ?: return null
      val endpointId = json.string("previewEndpointId") ?: return null
      val deviceId = json.string("previewDeviceId") ?: return null
      return NativeDevicePairingPreview(
        challengeId = challengeId,
        endpointId = endpointId,
        device = NativeDeviceDescriptor(
          id = deviceId,
          platform = json.string("previewDevicePlatform"),
          displayName = json.string("previewDeviceDisplayName")
        ),
        expiresAt = json.string("previewExpiresAt").orEmpty()
      )
    }

    // pairedResultId is required for a paired result. The nested binding is optional and is built
    // only when both its id and its endpoint id are non-blank.
    private fun readPairedResult(json: SimpleJsonObject): NativeDevicePairingResponse? {
      val id = json.string("pairedResultId") ?: return null
      val bindingId = json.string("bindingId")
      val bindingEndpointId = json.string("bindingEndpointId")
      // For example, a blank bindingId alongside a stored endpoint id still yields a response,
      // just with binding set to null.
      val binding = if (!bindingId.isNullOrBlank() && !bindingEndpointId.isNullOrBlank()) {
        NativeDeviceBinding(
          id = bindingId,
          endpointId = bindingEndpointId,
          accountId = json.string("bindingAccountId"),
          spaceId = json.string("bindingSpaceId"),
          alias = json.string("bindingAlias"),
          bindingMode = json.string("bindingMode"),
          notificationPolicy = json.string("bindingNotificationPolicy"),
          isPrimaryForSpace = if (json.has("bindingIsPrimaryForSpace")) {
            // The has() check keeps an absent flag as null rather than whatever boolean() gives
            // for a missing key; toJson stores this flag as the text of the Boolean.
            json.boolean("bindingIsPrimaryForSpace")
          } else {
            null
          },
          status = json.string("bindingStatus"),
          createdAt = json.string("bindingCreatedAt"),
          updatedAt = json.string("bindingUpdatedAt")
        )
      } else {
        null
      }
      return NativeDevicePairingResponse(
        id = id,
        accountId = json.string("pairedResultAccountId"),
        platform = json.string("pairedResultPlatform"),
        displayName = json.string("pairedResultDisplayName"),
        binding = binding
      )
    }
  }

  companion object {
    private const val PREFERENCES_NAME = "pelvania_mobile_shell"
    const val KEY = "device_binding_state_v1"

    /**
     * The application context is used so the store does not hold on to a short-lived Context, and
     * the preferences file is opened in private mode under PREFERENCES_NAME.
     */
    fun fromContext(context: Context): DeviceBindingStateStore =
      SharedPreferencesDeviceBindingStateStore(
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
      )
  }
}
