package com.pelvania.mobile.coreadingrecords

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.InstallationIdStore
import com.pelvania.mobile.auth.PelvaniaPlatformHttpClient
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.PlatformPelvaniaAuthClient
import com.pelvania.mobile.auth.SecurePlatformTokenStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

/**
 * Record source built from injected calls. If no session reader is given it reports no session,
 * and the default saver discards sessions. If no page call is given, paging falls back to the list
 * call and ignores the query.
 */
class CoReadingRecordsRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { unsupported("refreshSession") },
    private val listCall: suspend (NativeAuthSessionSnapshot) -> String = { unsupported("list") },
    // Without a dedicated page call, fall back to the plain list call and ignore the query.
    private val pageCall: suspend (NativeAuthSessionSnapshot, CoReadingRecordsQuery) -> String =
        { session, _ -> listCall(session) },
    private val detailCall: suspend (NativeAuthSessionSnapshot, String) -> String =
        { _, _ -> unsupported("detail") },
    private val removeRecordCall: suspend (NativeAuthSessionSnapshot, String) -> Unit =
        { _, _ -> unsupported("removeRecord") },
) : CoReadingRecordsSource {

    override suspend fun load(): List<CoReadingRecord> {
        // Only the first page of up to 100 records is returned; later pages are never requested
        // here.
        return loadPage(CoReadingRecordsQuery(pageSize = 100)).records
    }

    // The query goes to pageCall unchanged, so paging depends on the page call that was injected.
    override suspend fun loadPage(query: CoReadingRecordsQuery): CoReadingRecordsPage = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        failureMessage = "暂时无法加载共读记录，请重新登录后再试。",
    ) { session ->
        parseCoReadingRecordsPage(pageCall(session, query))
    }

    override suspend fun removeRecord(recordId: String) = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        failureMessage = "暂时无法移除共读记录，请重新登录后再试。",
    ) { session ->
        removeRecordCall(session, requireCoReadingRecordId(recordId))
    }

    // Null is a possible result here, so callers must handle a missing record.
    override suspend fun loadRecord(recordId: String): CoReadingRecord? = withSessionRefreshRetry(
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        refreshSessionCall = refreshSessionCall,
        failureMessage = "暂时无法加载这条共读记录，请重新登录后再试。",
    ) { session ->
        parseCoReadingRecord(detailCall(session, requireCoReadingRecordId(recordId)))
    }

    companion object {
        fun fromContext(context: Context): CoReadingRecordsRepository {
            // Uses the application context so the long-lived stores built below do not hold an
            // Activity.
            val appContext = context.applicationContext
            val runtimeConfigProvider = RuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val installationStore = InstallationIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // Read once and shared by both HTTP clients. Null when the asset is absent.
            val caPem = loadBundledDebugCaPem(appContext)
            val platformHttpClient = PelvaniaPlatformHttpClient(
                platformAccountAuthorityHostProvider = { runtimeConfigProvider.read().platformAccountAuthorityHost },
                caPem = caPem,
            )
            val platformClient = PlatformPelvaniaAuthClient(
                runtimeConfigProvider = runtimeConfigProvider::read,
                endpointIdProvider = { endpointIdStore.ensure() },
                installationIdProvider = { installationStore.ensure() },
                httpClient = platformHttpClient,
                currentNativeSessionReader = sessionStore::read,
                currentNativeSessionSaver = sessionStore::save,
                appVersion = { "0.1.0" },
                tokenStore = SecurePlatformTokenStore.fromContext(appContext),
            )
            val nativeAuthClient = NativeAuthApiClient(
                apiBaseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                apiAuthorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = { endpointIdStore.ensure() },
                caPem = caPem,
            )
            return CoReadingRecordsRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = platformClient::refreshSession,
                listCall = { session ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsPath(CoReadingRecordsQuery(pageSize = 100)),
                    )
                },
                pageCall = { session, query ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsPath(query),
                    )
                },
                detailCall = { session, recordId ->
                    nativeAuthClient.getAuthorizedJson(
                        session = session,
                        path = coReadingRecordsDetailPath(recordId),
                    )
                },
                removeRecordCall = { session, recordId ->
                    nativeAuthClient.deleteAuthorizedJson(
                        session = session,
                        path = coReadingRecordsRemovePath(recordId),
                    )
                },
            )
        }

        // Returns null when the debug CA asset is not bundled.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }
}
