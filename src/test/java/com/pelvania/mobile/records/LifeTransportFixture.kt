/*
 * Builds a LifeFeaturesTransportRepository whose calls go to a loopback backend using that
 * server's session, with a mirror store kept in the Robolectric application's shared preferences.
 * The wired calls use the loopback API client: today's capsule and day, the settings update,
 * dates, the monthly view, upload intent and completion, and moment item, caption and delete.
 * Every other call throws when reached, so a test that strays into one fails loudly.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import org.robolectric.RuntimeEnvironment

/**
 * The life transport wired as its fromContext wires it, but to a loopback server and a fixed
 * session (the session store needs the Android keystore); calls no test uses fail.
 */
fun lifeTransport(server: LoopbackBackend, month: String = "2026-12"): LifeFeaturesTransportRepository {
    // The API client and the session both come from the server, so every wired call reaches it
    // under one identity.
    val client = server.apiClient
    // The same mirror instance goes to the reader and to each call, so mirror state written by one
    // call is visible to the others.
    val mirror = AppMirrorStore(RuntimeEnvironment.getApplication().getSharedPreferences("life-test", 0))
    // Captured once, so currentSessionReader returns this same snapshot every time.
    val session = server.session
    // One shared throwing lambda for the unused calls shaped (session, String) -> String.
    val unused: suspend (NativeAuthSessionSnapshot, String) -> String = { _, _ -> error("unused") }
    // Refresh returns its input and the saver does nothing, so the session never changes. Both
    // dates calls share one request type, and the form without a month argument uses the month
    // parameter. The byte upload only appends "PUT <url> <byte count>" to server.requests.
    return LifeFeaturesTransportRepository(
        currentSessionReader = { session },
        sessionSaver = {},
        appMirrorReader = mirror::read,
        refreshSessionCall = { it },
        listLifeCapsuleStorageRecordsJsonCall = { _, _, _ -> error("unused") },
        createLifeCapsuleStorageRecordCall = { _, _ -> error("unused") },
        deleteLifeCapsuleStorageRecordCall = unused,
        getLifeCapsuleTodayCall = { fetchCanonicalLifeCapsule(it, mirror, client) },
        updateLifeCapsuleSettingsCall = { s, request -> patchLifeCapsuleSettings(s, request, client, mirror) },
        createLifeCapsuleClipCall = { _, _ -> error("unused") },
        confirmLifeCapsuleClipCall = unused,
        retakeLifeCapsuleClipCall = unused,
        deleteLifeCapsuleClipCall = unused,
        getLifeScreenTodayCall = { fetchCanonicalLifeCapsuleDay(it, client, mirror) },
        listLifeScreenDatesCall = { FromContextDatesJsonRequest(mirror, client)(it, month) },
        listLifeScreenDatesForMonthCall = FromContextDatesJsonRequest(mirror, client),
        getLifeCapsuleMonthlyViewCall = FromContextMonthlyJsonRequest(mirror, client),
        getLifeScreenDayCall = unused,
        createLifeCapsuleUploadIntentCall = { s, request -> requestLifeCapsuleUploadIntent(client, mirror, s, request) },
        // The signed storage PUT goes to object storage, not the API: recorded, not sent.
        uploadLifeCapsuleBytesCall = { url, bytes, _, _ -> server.requests += LoopbackBackend.Request("PUT", url, emptyMap(), "${bytes.size}") },
        completeLifeCapsuleUploadIntentCall = { s, uploadId -> completeLifeCapsuleUpload(client, mirror, s, uploadId) },
        createLifeScreenPhotoCall = { _, _ -> error("unused") },
        deleteLifeScreenPhotoCall = unused,
        createLifeScreenVoicePostcardCall = { _, _ -> error("unused") },
        deleteLifeScreenVoicePostcardCall = unused,
        canonicalMomentItemCall = CanonicalMomentItemCall(client, mirror),
        canonicalUpdateCaptionCall = CanonicalUpdateCaptionCall(client, mirror),
        canonicalDeleteItemCall = CanonicalDeleteItemCall(mirror, client),
    )
}
