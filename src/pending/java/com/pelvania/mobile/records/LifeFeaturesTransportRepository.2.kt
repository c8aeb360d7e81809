package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import java.util.UUID

// Timeouts for the life capsule byte upload transport.
private const val LIFE_CAPSULE_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
/**
 * Reading and writing the capsule bytes each get six times the connect allowance, since moving a
 * body takes far longer than opening a connection.
 */
private const val LIFE_CAPSULE_UPLOAD_READ_TIMEOUT_MS = 180_000L
private const val LIFE_CAPSULE_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
/**
 * The whole-call ceiling of 240 s is below connect plus write plus read (30 + 180 + 180 = 390 s),
 * so it bounds a slow upload even when no single phase times out.
 */
private const val LIFE_CAPSULE_UPLOAD_CALL_TIMEOUT_MS = 240_000L
// Validation patterns for canonical identifiers, product dates (yyyy-MM-dd) and months (yyyy-MM).
private val CANONICAL_IDENTIFIER_PATTERN = Regex("""^[A-Za-z0-9][A-Za-z0-9._:-]*$""")
/**
 * Only the shape is checked, so a 31st day passes in any month, including February.
 */
private val CANONICAL_PRODUCT_DATE_PATTERN = Regex("""^\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\d|3[01])$""")
/**
 * A month is exactly yyyy-MM, so a month of 13 or a single-digit month is rejected.
 */
private val CANONICAL_MONTH_PATTERN = Regex("""^\d{4}-(0[1-9]|1[0-2])$""")

/**
 * Every backend operation is injected as a function. The two month-scoped calls are nullable with
 * no default, so each caller must pass them or null. The canonical calls default to returning
 * null, and each source reference id defaults to a fresh random UUID.
 */
class LifeFeaturesTransportRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val appMirrorReader: () -> AppMirrorSnapshot?,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot?,
    private val listLifeCapsuleStorageRecordsJsonCall: suspend (NativeAuthSessionSnapshot, String, String?) -> String?,
    private val createLifeCapsuleStorageRecordCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleStorageRecordRequest) -> String?,
    private val deleteLifeCapsuleStorageRecordCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val getLifeCapsuleTodayCall: suspend (NativeAuthSessionSnapshot) -> String?,
    private val updateLifeCapsuleSettingsCall: suspend (NativeAuthSessionSnapshot, UpdateLifeCapsuleSettingsRequest) -> String?,
    private val createLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, CreateLifeCapsuleClipRequest) -> String?,
    private val confirmLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val retakeLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val deleteLifeCapsuleClipCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val getLifeScreenTodayCall: suspend (NativeAuthSessionSnapshot) -> String?,
    private val listLifeScreenDatesCall: suspend (NativeAuthSessionSnapshot) -> String?,
    private val listLifeScreenDatesForMonthCall: (suspend (NativeAuthSessionSnapshot, String) -> String?)?,
    private val getLifeCapsuleMonthlyViewCall: (suspend (NativeAuthSessionSnapshot, String, Int) -> String?)?,
    private val getLifeScreenDayCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val createLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, LifeCapsuleUploadIntentRequest) -> LifeCapsuleUploadIntent,
    private val uploadLifeCapsuleBytesCall: suspend (String, ByteArray, Map<String, String>, String?) -> Unit,
    private val completeLifeCapsuleUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    private val createLifeScreenPhotoCall: suspend (NativeAuthSessionSnapshot, CreateLifeScreenPhotoRequest) -> String?,
    private val deleteLifeScreenPhotoCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val createLifeScreenVoicePostcardCall: suspend (NativeAuthSessionSnapshot, CreateVoicePostcardRequest) -> String?,
    private val deleteLifeScreenVoicePostcardCall: suspend (NativeAuthSessionSnapshot, String) -> String?,
    private val lifeCapsuleStorageSourceReferenceIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val canonicalCaptureSessionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String?)? = { _, _, _ -> null },
    private val canonicalSetlogSubmissionCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String?)? = { _, _, _ -> null },
    private val canonicalMomentItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String?)? = { _, _, _ -> null },
    private val canonicalUpdateCaptionCall: (suspend (NativeAuthSessionSnapshot, String, String, String) -> String?)? = { _, _, _, _ -> null },
    private val canonicalDeleteItemCall: (suspend (NativeAuthSessionSnapshot, String, String) -> String?)? = { _, _, _ -> null },
    private val canonicalMediaReadUrlFactory: ((mediaId: String) -> String?)? = { null },
    private val canonicalProductionTransport: Boolean = false
)
