/*
 * Implements RtcClient on a LiveKit Room. join builds an optional OkHttp client and ICE options,
 * creates the room, starts audio routing and event collection, connects, then publishes local
 * tracks. One room at a time lives in `room` and roomStateFlow; join, leave and disconnect cleanup
 * run under roomMutex. Coroutines on bridgeScope handle room events, subscription retries and
 * delayed quality changes, and each checks by identity that its room is still current. An
 * unexpected disconnect with no remote media marks the call session so the next join for it uses a
 * TCP relay ICE override.
 */
package com.pelvania.mobile.call

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoQuality
import java.net.URL
import livekit.org.webrtc.RtpParameters

/**
 * authorityHostProvider and rtcIceOverrideProvider are read again on every join, so a changed
 * value takes effect at the next join; authorityHostProvider and debugCaPem together decide
 * whether a custom OkHttp client is built.
 */
class RtcClientBridge(
    private val appContext: Context,
    private val notifier: IncomingCallNotifier,
    private val authorityHostProvider: () -> String = { "" },
    private val rtcIceOverrideProvider: () -> RtcIceOverrideConfig = { RtcIceOverrideConfig() },
    private val debugCaPem: ByteArray? = null,
    private val onUnexpectedDisconnect: () -> Unit = {},
    internal val onRemoteCameraDisabled: () -> Unit = {}
) : RtcClient {

    // Guards the room lifecycle. join, disconnectLocked callers and handleUnexpectedDisconnect
    // hold it throughout, while the media toggles take it only long enough to read `room` and then
    // call LiveKit outside the lock.
    private val roomMutex = Mutex()
    // SupervisorJob keeps one failed child (event collector, retry loop, delayed quality job) from
    // cancelling the others.
    private val bridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Observable mirror of `room`. It is set only after connect succeeds and cleared on every
    // teardown; forceRemoteTrackSubscriptions and setVideoPresentationMode read it without taking
    // the lock.
    private val roomStateFlow = MutableStateFlow<Room?>(null)
    // Snapshot for observers. synchronizeRtcState rewrites every field except the audio routes,
    // and synchronizeAudioRouteState changes only those, so each writer carries over the other's
    // fields.
    private val rtcStateFlow = MutableStateFlow(NativeRtcRoomState())
    // Written only under roomMutex. Background jobs compare it with `===` against the room they
    // were started for, and they stop or skip their work when it has changed.
    internal var room: Room? = null
    internal var roomEventsJob: Job? = null
    internal var remoteSubscriptionRetryJob: Job? = null
    internal var remoteVideoQualityPolicyJob: Job? = null
    // Kept for the current call so handleUnexpectedDisconnect knows which callSessionId to mark
    // for TCP relay fallback.
    private var lastJoinRequest: NativeRtcJoinRequest? = null
    // Set only by handleUnexpectedDisconnect. A later join with the same callSessionId consumes it
    // and uses the TCP relay override; it is also dropped once remote media arrives.
    private var tcpRelayFallbackCallSessionId: String? = null
    // True when the current join actually used the TCP relay override; handleUnexpectedDisconnect
    // then declines to schedule a second fallback.
    private var lastJoinUsedTcpRelayFallback: Boolean = false
    // Route chosen explicitly through selectAudioRoute. While it is set and a room exists,
    // synchronizeSpeakerPlayback reapplies this route instead of the speaker/earpiece preference;
    // setSpeakerEnabled clears it.
    private var preferredAudioRouteId: String? = null
    internal var preferredSpeakerEnabled: Boolean = true
    // When false, remote camera publications are unsubscribed and applyRemoteVideoQualityPolicy
    // does nothing.
    private var remoteVideoEnabled: Boolean = true
    // One shared value for the whole room: each remote participant's quality report overwrites it.
    internal var remoteConnectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
    internal var videoPresentationMode: NativeRtcVideoPresentationMode = NativeRtcVideoPresentationMode.STANDARD
    // Profile last applied to remote cameras; it is compared with the target to choose the
    // transition delay. Initially STANDARD with UNKNOWN quality: MEDIUM, 640x360, 15 fps.
    private var remoteVideoProfile: RemoteVideoAdaptationProfile = resolveRemoteVideoAdaptationProfile(
        connectionQuality = remoteConnectionQuality,
        presentationMode = videoPresentationMode
    )
    // Kept as a field so that startRoomAudioSession installs, and stopRoomAudioSession removes,
    // the same instance; each device change republishes the audio route list.
    private val audioDeviceChangeListener: (List<AudioDevice>, AudioDevice?) -> Unit = { availableAudioDevices, selectedDevice ->
        synchronizeAudioRouteState(availableAudioDevices, selectedDevice)
    }
    val roomState: StateFlow<Room?> = roomStateFlow.asStateFlow()
    val rtcState: StateFlow<NativeRtcRoomState> = rtcStateFlow.asStateFlow()
    override val transport: String = "livekit"

    // The whole join runs under roomMutex: it tears down any previous room, resets per-call state,
    // then creates and connects a new room. If connect throws, the half-built room is released,
    // audio mode is reset and the error is rethrown with `room` still null.
    override suspend fun join(request: NativeRtcJoinRequest): NativeRtcJoinResult {
        return roomMutex.withLock {
            // Dismisses the incoming-call notification as soon as a join begins.
            notifier.cancelIncoming()
            // disconnectLocked clears tcpRelayFallbackCallSessionId, so it is saved and restored
            // around the teardown; without this, selectRtcIceOverrideForJoin could never see a
            // fallback scheduled by the previous unexpected disconnect.
            val pendingTcpRelayFallbackCallSessionId = tcpRelayFallbackCallSessionId
            disconnectLocked()
            tcpRelayFallbackCallSessionId = pendingTcpRelayFallbackCallSessionId
            // Remote camera subscription starts enabled only for video media modes, so an audio
            // call keeps remote cameras unsubscribed.
            remoteVideoEnabled = isNativeCallVideoMediaMode(request.mediaMode)
            remoteConnectionQuality = ConnectionQuality.UNKNOWN
            videoPresentationMode = NativeRtcVideoPresentationMode.STANDARD
            remoteVideoProfile = resolveRemoteVideoAdaptationProfile(
                connectionQuality = remoteConnectionQuality,
                presentationMode = videoPresentationMode
            )
            preferredSpeakerEnabled = true
            preferredAudioRouteId = null
            Log.d(
                TAG,
                "join start callSessionId=${request.callSessionId} mediaMode=${request.mediaMode} " +
                    "mic=${request.microphoneEnabled} camera=${request.cameraEnabled} speaker=$preferredSpeakerEnabled"
            )
            // Puts the system into communication mode with the speaker on before the room exists;
            // the AudioManager fallback in selectSpeakerDevice reads this flag back.
            updateCommunicationAudioMode(active = true, speakerEnabled = preferredSpeakerEnabled)
            val rtcIceOverrideForRequest = selectRtcIceOverrideForJoin(
                request = request,
                baseRtcIceOverride = rtcIceOverrideProvider()
            )
            // Recorded before connecting; handleUnexpectedDisconnect later reads it to decide on
            // TCP relay fallback for this callSessionId.
            lastJoinRequest = request
            Log.d(
                TAG,
                buildString {
                    append("rtcIceOverride iceServers=")
                    append(rtcIceOverrideForRequest.iceServers.size)
                    append(" forceRelay=")
                    append(rtcIceOverrideForRequest.forceRelay)
                    append(" tcpRelayFallback=")
                    append(lastJoinUsedTcpRelayFallback)
                    append(" urls=")
                    append(rtcIceOverrideForRequest.iceServers.flatMap { it.urls.orEmpty() })
                }
            )
            // Null unless an authority override or a debug CA is configured; createRoom then uses
            // LiveKit's default client.
            val okHttpClient = buildRtcOkHttpClient(
                serverUrl = request.serverUrl,
                authorityHost = authorityHostProvider(),
                debugCaPem = debugCaPem
            )
            // Events are collected and audio routing starts before connect, so events emitted
            // during connection reach the collector. Until `room` is assigned, however, the
            // collector's state sync is skipped.
            val activeRoom = withContext(Dispatchers.Default) {
                createRoom(okHttpClient = okHttpClient).also { nextRoom ->
                    observeRoomEvents(nextRoom)
                    // The pre-join audio setup asks for speaker on, which matches
                    // preferredSpeakerEnabled just reset above.
                    startRoomAudioSession(nextRoom, speakerEnabled = true)
                    synchronizeSpeakerPlayback(nextRoom, preferredSpeakerEnabled = true, reason = "preJoin")
                    // Applies the requested microphone mute before connecting; it is applied again
                    // after publishing, under the reason postJoin.
                    synchronizeRoomAudioMuteState(
                        activeRoom = nextRoom,
                        microphoneEnabled = request.microphoneEnabled,
                        reason = "preJoin"
                    )
                    try {
                        nextRoom.connect(
                            url = request.serverUrl,
                            token = request.accessToken,
                            options = buildRtcConnectOptions(request, rtcIceOverrideForRequest)
                        )
                    } catch (error: Throwable) {
                        // `room` and roomStateFlow have not been assigned yet, so only the local
                        // room, its event job and the system audio mode need undoing here.
                        roomEventsJob?.cancel()
                        roomEventsJob = null
                        stopRoomAudioSession(nextRoom)
                        runCatching { nextRoom.disconnect() }
                        runCatching { nextRoom.release() }
                        updateCommunicationAudioMode(active = false, speakerEnabled = false)
                        throw error
                    }
                }
            }
            // The room becomes visible only after a successful connect; from here on, the `room
            // === activeRoom` checks in background jobs pass.
            room = activeRoom
            roomStateFlow.value = activeRoom
            publishLocalTracks(activeRoom.localParticipant, request)
            synchronizeRoomAudioMuteState(
                activeRoom = activeRoom,
                microphoneEnabled = request.microphoneEnabled,
                reason = "postJoin"
            )
            // Bumps videoTrackRevision so the first snapshot after the join differs from the reset
            // state that disconnectLocked published.
            synchronizeRtcState(
                activeRoom = activeRoom,
                bumpVideoTrackRevision = true
            )
            NativeRtcJoinResult(
                transport = transport,
                roomName = request.roomName,
                participantIdentity = request.participantIdentity
            )
        }
    }

    // Resets the remote video state before taking the lock, and disconnectLocked repeats this
    // reset. It then tears down under roomMutex and stops the foreground service, ignoring any
    // failure from the stop.
    override suspend fun leave() {
        Log.d(TAG, "leave requested")
        // Clears every call notification, not only the incoming one.
        notifier.cancelAll()
        remoteVideoEnabled = true
        remoteConnectionQuality = ConnectionQuality.UNKNOWN
        videoPresentationMode = NativeRtcVideoPresentationMode.STANDARD
        remoteVideoProfile = resolveRemoteVideoAdaptationProfile(
            connectionQuality = remoteConnectionQuality,
            presentationMode = videoPresentationMode
        )
        roomMutex.withLock {
            disconnectLocked()
        }
        runCatching { CallForegroundService.stop(appContext) }
    }

    // Does nothing without a room. If enabling leaves no MICROPHONE publication, the second call
    // retries the publish once.
    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        roomMutex.withLock { room }?.let { activeRoom ->
            withContext(Dispatchers.Default) {
                val localParticipant = activeRoom.localParticipant
                localParticipant.setMicrophoneEnabled(enabled)
                if (enabled && localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
                    localParticipant.setMicrophoneEnabled(true)
                }
            }
            Log.d(TAG, "setMicrophoneEnabled enabled=$enabled")
            CallForegroundService.refresh(appContext)
        }
    }

    // Same pattern as the microphone: with no CAMERA publication after enabling, the call is
    // retried once, then the foreground service is refreshed.
    override suspend fun setCameraEnabled(enabled: Boolean) {
        roomMutex.withLock { room }?.let { activeRoom ->
            withContext(Dispatchers.Default) {
                val localParticipant = activeRoom.localParticipant
                localParticipant.setCameraEnabled(enabled)
                if (enabled && localParticipant.getTrackPublication(Track.Source.CAMERA) == null) {
                    localParticipant.setCameraEnabled(true)
                }
            }
            Log.d(TAG, "setCameraEnabled enabled=$enabled")
            CallForegroundService.refresh(appContext)
        }
    }

    // The flag is stored even without a room, so forceRemoteTrackSubscription honours it later.
    // With a room, every remote camera publication is subscribed or unsubscribed directly, and
    // failures on single publications are ignored.
    override suspend fun setRemoteVideoEnabled(enabled: Boolean) {
        remoteVideoEnabled = enabled
        roomMutex.withLock { room }?.let { activeRoom ->
            withContext(Dispatchers.Default) {
                activeRoom.remoteParticipants.values.forEach { participant ->
                    participant.trackPublications.values
                        .filterIsInstance<RemoteTrackPublication>()
                        .filter { publication -> publication.source == Track.Source.CAMERA }
                        .forEach { publication ->
                            runCatching {
                                publication.setSubscribed(enabled)
                            }
                        }
                }
                synchronizeRtcState(activeRoom)
            }
            Log.d(TAG, "setRemoteVideoEnabled enabled=$enabled")
        }
    }

    // Clears any explicit route, so later reinforcement follows the speaker preference. It returns
    // the speaker state actually reached, which can differ from enabled when AudioSwitch chooses
    // another device or AudioManager reports otherwise.
    override suspend fun setSpeakerEnabled(enabled: Boolean): Boolean {
        val activeRoom = roomMutex.withLock { room }
        preferredAudioRouteId = null
        preferredSpeakerEnabled = withContext(Dispatchers.Default) {
            selectSpeakerDevice(activeRoom, enabled)
        }
        Log.d(TAG, "setSpeakerEnabled requested=$enabled resolved=$preferredSpeakerEnabled")
        return preferredSpeakerEnabled
    }

    // Blank ids change nothing and return the current preference. Otherwise the trimmed id is
    // stored even if no device currently matches it, so later reinforcement keeps aiming for that
    // route.
    override suspend fun selectAudioRoute(routeId: String): Boolean {
        val normalizedRouteId = routeId.trim()
        if (normalizedRouteId.isEmpty()) {
            return preferredSpeakerEnabled
        }
        val activeRoom = roomMutex.withLock { room }
        val resolvedSpeakerEnabled = withContext(Dispatchers.Default) {
            selectAudioRouteDevice(
                activeRoom = activeRoom,
                routeId = normalizedRouteId,
                reason = "selectAudioRoute"
            )
        }
        preferredAudioRouteId = normalizedRouteId
        preferredSpeakerEnabled = resolvedSpeakerEnabled
        Log.d(
            TAG,
            "selectAudioRoute routeId=$normalizedRouteId resolvedSpeaker=$resolvedSpeakerEnabled"
        )
        return resolvedSpeakerEnabled
    }

    override suspend fun switchCamera() {
        val activeRoom = roomMutex.withLock { room } ?: return
        withContext(Dispatchers.Default) {
            val localParticipant = activeRoom.localParticipant
            // Only a published camera track is switched; an unpublished one would be discarded.
            if (localParticipant.getTrackPublication(Track.Source.CAMERA)?.track !is LocalVideoTrack) {
                return@withContext
            }
            // Because of the guard above, resolveLocalVideoTrack returns the published track here
            // rather than creating a new one.
            resolveLocalVideoTrack(localParticipant).switchCamera()
        }
    }

    // Reads the last synchronized snapshot rather than the `room` field.
    fun hasActiveRoom(): Boolean = rtcStateFlow.value.roomConnected

    fun currentRoom(): Room? = roomStateFlow.value

    // Not lock-protected, and it bypasses the transition delay that connection-quality changes
    // use. remoteVideoProfile is updated first, so applyRemoteVideoQualityPolicy sees no profile
    // change and skips its log, yet still pushes the profile to every camera publication.
    fun setVideoPresentationMode(mode: NativeRtcVideoPresentationMode) {
        if (videoPresentationMode == mode) {
            return
        }
        videoPresentationMode = mode
        remoteVideoProfile = resolveRemoteVideoAdaptationProfile(
            connectionQuality = remoteConnectionQuality,
            presentationMode = mode
        )
        // Without a room only the profile changes; it reaches publications the next time they are
        // forced or adapted.
        val activeRoom = roomStateFlow.value ?: return
        bridgeScope.launch {
            activeRoom.remoteParticipants.values.forEach { participant ->
                applyRemoteVideoQualityPolicy(
                    activeRoom = activeRoom,
                    participant = participant,
                    reason = "videoPresentationMode"
                )
            }
            synchronizeRtcState(activeRoom)
        }
    }

    // Publishes or mutes microphone and camera according to the request; the log records whether
    // each publication exists afterwards.
    private suspend fun publishLocalTracks(
        localParticipant: LocalParticipant,
        request: NativeRtcJoinRequest
    ) {
        withContext(Dispatchers.Default) {
            localParticipant.setMicrophoneEnabled(request.microphoneEnabled)
            localParticipant.setCameraEnabled(request.cameraEnabled)
        }
        Log.d(
            TAG,
            "publishLocalTracks mic=${request.microphoneEnabled} camera=${request.cameraEnabled} " +
                "hasMicPub=${localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null} " +
                "hasCamPub=${localParticipant.getTrackPublication(Track.Source.CAMERA) != null}"
        )
    }

    // Falls back to creating a new track, which is not published, when no local camera track is
    // published.
    internal fun resolveLocalVideoTrack(localParticipant: LocalParticipant): LocalVideoTrack {
        val publishedTrack = localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        return publishedTrack ?: localParticipant.createVideoTrack()
    }

    // Sets the AudioManager mode first. Through AudioSwitch it picks Speakerphone when enabled;
    // otherwise the first Bluetooth, wired or earpiece device, else any non-speaker device, and it
    // returns whether the pick is Speakerphone. Without a handler or a match it returns
    // AudioManager's speakerphone flag, or enabled when there is no AudioManager.
    internal fun selectSpeakerDevice(activeRoom: Room?, enabled: Boolean): Boolean {
        updateCommunicationAudioMode(active = true, speakerEnabled = enabled)
        resolveAudioSwitchHandler(activeRoom)?.let { audioSwitchHandler ->
            audioSwitchHandler.preferredDeviceList = preferredAudioDeviceList(speakerEnabled = enabled)
            val devices = audioSwitchHandler.availableAudioDevices
            val selectedDevice = if (enabled) {
                devices.firstOrNull { device -> device is AudioDevice.Speakerphone }
            } else {
                // Device-list order decides, not the preferred list: with [Speakerphone, Earpiece,
                // BluetoothHeadset] and enabled=false, Earpiece is picked because it comes first.
                devices.firstOrNull { device ->
                    device is AudioDevice.BluetoothHeadset ||
                        device is AudioDevice.WiredHeadset ||
                        device is AudioDevice.Earpiece
                } ?: devices.firstOrNull { device ->
                    device !is AudioDevice.Speakerphone
                }
            }
            if (selectedDevice != null) {
                audioSwitchHandler.selectDevice(selectedDevice)
                // The result reflects the requested device, while route state uses what
                // AudioSwitch reports as selected, so the two can disagree.
                val resolvedEnabled = selectedDevice is AudioDevice.Speakerphone
                synchronizeAudioRouteState(
                    availableAudioDevices = devices,
                    selectedDevice = audioSwitchHandler.selectedAudioDevice ?: selectedDevice
                )
                Log.d(
                    TAG,
                    "selectSpeakerDevice via AudioSwitch requested=$enabled resolved=$resolvedEnabled " +
                        "devices=${devices.joinToString { device -> device.javaClass.simpleName }} " +
                        "selected=${selectedDevice.javaClass.simpleName}"
                )
                return resolvedEnabled
            }
        }
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return enabled
        val resolvedEnabled = audioManager.isSpeakerphoneOn
        Log.d(TAG, "selectSpeakerDevice via AudioManager requested=$enabled resolved=$resolvedEnabled mode=${audioManager.mode}")
        return resolvedEnabled
    }

    // Ids that map to no route type return the current preference without touching audio.
    // Otherwise AudioManager is preset for the route type; with no AudioSwitchHandler the result
    // is just whether that type is SPEAKER.
    internal fun selectAudioRouteDevice(
        activeRoom: Room?,
        routeId: String,
        reason: String
    ): Boolean {
        val routeType = nativeRtcAudioRouteTypeForId(routeId) ?: return preferredSpeakerEnabled
        val fallbackSpeakerEnabled = routeType == NativeRtcAudioRouteType.SPEAKER
        updateCommunicationAudioMode(active = true, speakerEnabled = fallbackSpeakerEnabled)
        val audioSwitchHandler = resolveAudioSwitchHandler(activeRoom) ?: return fallbackSpeakerEnabled
        val devices = audioSwitchHandler.availableAudioDevices
        val selectedDevice = devices.firstOrNull { device ->
            nativeRtcAudioRouteIdForDevice(device) == routeId
        }
        // No device currently has this id, so the route list is refreshed and the result reflects
        // AudioSwitch's existing selection.
        if (selectedDevice == null) {
            synchronizeAudioRouteState(
                availableAudioDevices = devices,
                selectedDevice = audioSwitchHandler.selectedAudioDevice
            )
            return audioSwitchHandler.selectedAudioDevice is AudioDevice.Speakerphone
        }
        // Puts the selected device's type first in the preference list, so AudioSwitch's automatic
        // choice favours it when devices change.
        audioSwitchHandler.preferredDeviceList = preferredAudioDeviceList(
            routeType = nativeRtcAudioRouteType(selectedDevice) ?: routeType
        )
        audioSwitchHandler.selectDevice(selectedDevice)
        val selectedAudioDevice = audioSwitchHandler.selectedAudioDevice ?: selectedDevice
        val resolvedSpeakerEnabled = selectedAudioDevice is AudioDevice.Speakerphone
        activeRoom?.let { room ->
            runCatching {
                room.setSpeakerMute(false)
            }.onFailure { error ->
                Log.e(TAG, "setSpeakerMute(false) failed reason=$reason", error)
            }
        }
        synchronizeAudioRouteState(
            availableAudioDevices = devices,
            selectedDevice = selectedAudioDevice
        )
        Log.d(
            TAG,
            "selectAudioRouteDevice routeId=$routeId reason=$reason resolvedSpeaker=$resolvedSpeakerEnabled " +
                "devices=${devices.joinToString { device -> device.javaClass.simpleName }} " +
                "selected=${selectedAudioDevice.javaClass.simpleName}"
        )
        return resolvedSpeakerEnabled
    }

    // Only an AudioSwitchHandler gets routing settings and the change listener; any other handler
    // is only started. Start failures are logged, not thrown, so the join continues.
    internal fun startRoomAudioSession(activeRoom: Room, speakerEnabled: Boolean) {
        val handler = activeRoom.audioHandler
        if (handler is AudioSwitchHandler) {
            handler.forceHandleAudioRouting = true
            handler.audioMode = AudioManager.MODE_IN_COMMUNICATION
            handler.preferredDeviceList = preferredAudioDeviceList(speakerEnabled = speakerEnabled)
            handler.audioDeviceChangeListener = audioDeviceChangeListener
        }
        runCatching { handler.start() }
            .onFailure { error -> Log.e(TAG, "audioHandler.start failed", error) }
            .onSuccess { Log.d(TAG, "audioHandler.start success handler=${handler.javaClass.simpleName}") }
        if (handler is AudioSwitchHandler) {
            synchronizeSpeakerPlayback(activeRoom, speakerEnabled, reason = "startRoomAudioSession")
        }
    }

    // Removes the listener before stopping, so device callbacks for a room being torn down no
    // longer rewrite rtcState.
    internal fun stopRoomAudioSession(activeRoom: Room) {
        val handler = activeRoom.audioHandler
        (handler as? AudioSwitchHandler)?.audioDeviceChangeListener = null
        runCatching { handler.stop() }
            .onFailure { error -> Log.e(TAG, "audioHandler.stop failed", error) }
            .onSuccess { Log.d(TAG, "audioHandler.stop success handler=${handler.javaClass.simpleName}") }
    }

    private fun preferredAudioDeviceList(speakerEnabled: Boolean): List<Class<out AudioDevice>> {
        return preferredAudioDeviceList(
            if (speakerEnabled) NativeRtcAudioRouteType.SPEAKER else NativeRtcAudioRouteType.EARPIECE
        )
    }

    // The primary type comes first, then the fixed fallback order. For example, WIRED_HEADSET
    // gives [WiredHeadset, BluetoothHeadset, Earpiece, Speakerphone]; distinct drops the repeat of
    // the primary.
    private fun preferredAudioDeviceList(
        routeType: NativeRtcAudioRouteType
    ): List<Class<out AudioDevice>> {
        val primaryDevice = when (routeType) {
            NativeRtcAudioRouteType.EARPIECE -> AudioDevice.Earpiece::class.java
            NativeRtcAudioRouteType.SPEAKER -> AudioDevice.Speakerphone::class.java
            NativeRtcAudioRouteType.WIRED_HEADSET -> AudioDevice.WiredHeadset::class.java
            NativeRtcAudioRouteType.BLUETOOTH -> AudioDevice.BluetoothHeadset::class.java
        }
        val fallbackDevices = listOf(
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.Earpiece::class.java,
            AudioDevice.Speakerphone::class.java
        )
        return (listOf(primaryDevice) + fallbackDevices).distinct()
    }

    private fun resolveAudioSwitchHandler(activeRoom: Room?): AudioSwitchHandler? {
        return activeRoom?.audioHandler as? AudioSwitchHandler
    }

    // Touches only audioRoutes and selectedAudioRouteId, and emits and logs only when they change.
    // The selected id is null when no listed route matches the selected device.
    private fun synchronizeAudioRouteState(
        availableAudioDevices: List<AudioDevice>,
        selectedDevice: AudioDevice?
    ) {
        val audioRoutes = buildNativeRtcAudioRoutes(
            availableDevices = availableAudioDevices,
            selectedDevice = selectedDevice
        )
        val selectedAudioRouteId = audioRoutes.firstOrNull { route -> route.selected }?.id
        val currentState = rtcStateFlow.value
        val nextState = currentState.copy(
            audioRoutes = audioRoutes,
            selectedAudioRouteId = selectedAudioRouteId
        )
        if (currentState != nextState) {
            Log.d(
                TAG,
                "audioRoutes available=${audioRoutes.joinToString { route -> "${route.id}:${route.type}:${route.selected}" }} " +
                    "selected=$selectedAudioRouteId"
            )
            rtcStateFlow.value = nextState
        }
    }

    // The caller must hold roomMutex. It cancels all three jobs, stops audio, disconnects and
    // releases the room while ignoring errors, resets every per-call field and both flows, and
    // restores normal audio mode. With no room it still performs the resets.
    private fun disconnectLocked() {
        roomEventsJob?.cancel()
        roomEventsJob = null
        remoteSubscriptionRetryJob?.cancel()
        remoteSubscriptionRetryJob = null
        remoteVideoQualityPolicyJob?.cancel()
        remoteVideoQualityPolicyJob = null
        remoteVideoEnabled = true
        remoteConnectionQuality = ConnectionQuality.UNKNOWN
        videoPresentationMode = NativeRtcVideoPresentationMode.STANDARD
        remoteVideoProfile = resolveRemoteVideoAdaptationProfile(
            connectionQuality = remoteConnectionQuality,
            presentationMode = videoPresentationMode
        )
        room?.let { activeRoom ->
            Log.d(
                TAG,
                "disconnectLocked roomName=${activeRoom.name} sid=${activeRoom.sid}"
            )
            stopRoomAudioSession(activeRoom)
            runCatching { activeRoom.disconnect() }
            runCatching { activeRoom.release() }
        }
        room = null
        roomStateFlow.value = null
        rtcStateFlow.value = NativeRtcRoomState()
        lastJoinRequest = null
        tcpRelayFallbackCallSessionId = null
        lastJoinUsedTcpRelayFallback = false
        preferredSpeakerEnabled = true
        preferredAudioRouteId = null
        updateCommunicationAudioMode(active = false, speakerEnabled = false)
    }

    // Does nothing when the audio service is unavailable. On deactivation the speaker is switched
    // off before the mode returns to MODE_NORMAL.
    private fun updateCommunicationAudioMode(active: Boolean, speakerEnabled: Boolean) {
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (active) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = speakerEnabled
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    // A null client leaves LiveKit's own HTTP stack in place; a custom client is passed only as an
    // override.
    internal fun createRoom(okHttpClient: OkHttpClient?): Room {
        val roomOptions = buildRoomOptions()
        return if (okHttpClient == null) {
            LiveKit.create(
                appContext = appContext,
                options = roomOptions
            )
        } else {
            LiveKit.create(
                appContext = appContext,
                options = roomOptions,
                overrides = LiveKitOverrides(okHttpClient = okHttpClient)
            )
        }
    }

    // With the default config this yields 1280x720 capture at 20 fps, a 1.5 Mbps cap, simulcast on
    // because three layers are listed, and MAINTAIN_FRAMERATE degradation. Dynacast is always
    // enabled.
    private fun buildRoomOptions(): RoomOptions {
        val videoCallConfig = defaultNativeRtcVideoCallConfig()
        return RoomOptions(
            adaptiveStream = videoCallConfig.adaptiveStream,
            dynacast = true,
            videoTrackCaptureDefaults = LocalVideoTrackOptions(
                captureParams = VideoCaptureParameter(
                    videoCallConfig.captureWidth,
                    videoCallConfig.captureHeight,
                    videoCallConfig.maxFps,
                )
            ),
            videoTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(
                    maxBitrate = videoCallConfig.maxBitrateBps,
                    maxFps = videoCallConfig.maxFps
                ),
                simulcast = videoCallConfig.simulcastLayers.size > 1,
                degradationPreference = videoCallConfig.degradationPreference,
            )
        )
    }

    // An empty ICE list becomes null instead of an empty list. The audio and video flags make
    // LiveKit publish the microphone and camera as part of connect.
    internal fun buildRtcConnectOptions(
        request: NativeRtcJoinRequest,
        rtcIceOverride: RtcIceOverrideConfig
    ): ConnectOptions {
        val iceServers = rtcIceOverride.iceServers.takeIf { it.isNotEmpty() }
        val rtcConfig = rtcIceOverride.rtcConfigOrNull()
        return ConnectOptions(
            autoSubscribe = true,
            iceServers = iceServers,
            rtcConfig = rtcConfig,
            audio = request.microphoneEnabled,
            video = request.cameraEnabled
        )
    }

    // The fallback is single-use: the scheduled id is cleared whether or not TCP TURN candidates
    // exist. lastJoinUsedTcpRelayFallback records whether the override was actually applied.
    private fun selectRtcIceOverrideForJoin(
        request: NativeRtcJoinRequest,
        baseRtcIceOverride: RtcIceOverrideConfig
    ): RtcIceOverrideConfig {
        val forceTcpRelay = tcpRelayFallbackCallSessionId == request.callSessionId
        if (!forceTcpRelay) {
            lastJoinUsedTcpRelayFallback = false
            return baseRtcIceOverride
        }
        tcpRelayFallbackCallSessionId = null
        val tcpRelayOverride = baseRtcIceOverride.tcpRelayFallbackOrNull()
        lastJoinUsedTcpRelayFallback = tcpRelayOverride != null
        if (tcpRelayOverride == null) {
            Log.w(
                TAG,
                "tcp relay fallback requested for callSessionId=${request.callSessionId} but no tcp TURN candidates were available"
            )
            return baseRtcIceOverride
        }
        Log.w(
            TAG,
            "using tcp relay fallback for callSessionId=${request.callSessionId}"
        )
        return tcpRelayOverride
    }

    // Replaces any previous collector. Participant and track-published events force subscriptions,
    // subscribed audio reasserts playback routing, remote quality changes schedule adaptation, and
    // Disconnected triggers cleanup. After each other event rtcState is recomputed, but only while
    // this room is current.
    internal fun observeRoomEvents(activeRoom: Room) {
        roomEventsJob?.cancel()
        roomEventsJob = bridgeScope.launch {
            activeRoom.events.collect { event ->
                when (event) {
                    is RoomEvent.ParticipantConnected -> {
                        forceRemoteTrackSubscriptions(event.participant, "participantConnected")
                    }
                    is RoomEvent.TrackPublished -> {
                        val participant = event.participant
                        val publication = event.publication
                        if (participant is RemoteParticipant && publication is RemoteTrackPublication) {
                            forceRemoteTrackSubscription(participant, publication, "trackPublished")
                        }
                    }
                    is RoomEvent.TrackSubscribed -> {
                        val track = event.track
                        if (track is RemoteAudioTrack) {
                            prepareRemoteAudioPlayback(activeRoom, track, "trackSubscribed")
                        }
                    }
                    is RoomEvent.ConnectionQualityChanged -> {
                        val participant = event.participant
                        if (participant is RemoteParticipant) {
                            // With several remote peers, the most recent report wins.
                            remoteConnectionQuality = event.quality
                            scheduleRemoteVideoQualityPolicy(activeRoom, participant, "connectionQualityChanged")
                        }
                    }
                    is RoomEvent.Disconnected -> {
                        // return@collect only skips the state sync for this event; collection
                        // itself goes on. handleUnexpectedDisconnect cancels this job when the
                        // room is still current.
                        handleUnexpectedDisconnect(activeRoom)
                        return@collect
                    }
                    else -> Unit
                }
                if (room === activeRoom) {
                    synchronizeRtcState(
                        activeRoom = activeRoom,
                        bumpVideoTrackRevision = shouldBumpVideoTrackRevision(event)
                    )
                }
            }
        }
    }

    internal fun forceRemoteTrackSubscriptions(activeRoom: Room, reason: String) {
        activeRoom.remoteParticipants.values.forEach { participant ->
            forceRemoteTrackSubscriptions(participant, reason)
        }
    }

    // Skips when a retry loop for the current room is already active. Otherwise it makes six
    // attempts after 400, 800, 1200, 1600, 2000 and 2400 ms (8.4 s in all), stopping if the room
    // changes. The `.retryN` suffix lets planRemoteTrackSubscription toggle off first from attempt
    // 3 onward.
    internal fun scheduleRemoteSubscriptionRetries(activeRoom: Room, reason: String) {
        if (remoteSubscriptionRetryJob?.isActive == true && room === activeRoom) {
            Log.d(
                TAG,
                "scheduleRemoteSubscriptionRetries skipped reason=$reason room=${activeRoom.name}"
            )
            return
        }
        remoteSubscriptionRetryJob?.cancel()
        remoteSubscriptionRetryJob = bridgeScope.launch {
            repeat(6) { attempt ->
                delay(400L * (attempt + 1))
                if (room !== activeRoom) {
                    return@launch
                }
                forceRemoteTrackSubscriptions(
                    activeRoom = activeRoom,
                    reason = "$reason.retry${attempt + 1}"
                )
                synchronizeRtcState(activeRoom)
            }
        }
    }

    // Pushes the quality profile to the participant's cameras first, under a `.preflight` reason,
    // then plans every remote publication. Before join publishes the room, roomStateFlow is null,
    // so no state sync happens.
    internal fun forceRemoteTrackSubscriptions(participant: RemoteParticipant, reason: String) {
        applyRemoteVideoQualityPolicy(
            activeRoom = roomStateFlow.value,
            participant = participant,
            reason = "$reason.preflight"
        )
        participant.trackPublications.values
            .filterIsInstance<RemoteTrackPublication>()
            .forEach { publication -> forceRemoteTrackSubscription(participant, publication, reason) }
    }

    // With remote video off, a camera publication is only unsubscribed, and only when it is
    // subscribed. Otherwise the camera quality is applied and the plan decides. Example:
    // subscribed=true, no track, reason `remoteMediaPending.retry3` gives a subscribe preceded by
    // a toggle off.
    internal fun forceRemoteTrackSubscription(
        participant: RemoteParticipant,
        publication: RemoteTrackPublication,
        reason: String
    ) {
        if (publication.source == Track.Source.CAMERA && !remoteVideoEnabled) {
            if (publication.subscribed) {
                runCatching {
                    publication.setSubscribed(false)
                }.onFailure { error ->
                    Log.e(
                        TAG,
                        "forceRemoteTrackSubscription disable failed participant=${participant.identity} " +
                            "source=${publication.source} sid=${publication.sid} reason=$reason",
                        error
                    )
                }
            }
            return
        }
        logRemoteTrackPublication(participant, publication, reason)
        if (publication.source == Track.Source.CAMERA) {
            applyRemoteTrackPublicationVideoQuality(
                publication = publication,
                reason = reason
            )
        }
        val plan = planRemoteTrackSubscription(
            subscribed = publication.subscribed,
            trackPresent = publication.track != null,
            subscriptionAllowed = publication.subscriptionAllowed,
            reason = reason
        )
        if (!plan.shouldSetSubscribed) {
            return
        }
        // Turning the subscription off and on again re-requests a publication that is flagged
        // subscribed but has no track.
        if (plan.shouldToggleOffBeforeResubscribe) {
            runCatching {
                publication.setSubscribed(false)
            }.onSuccess {
                Log.d(
                    TAG,
                    "forceRemoteTrackSubscription reset participant=${participant.identity} " +
                        "source=${publication.source} sid=${publication.sid} reason=$reason"
                )
            }.onFailure { error ->
                Log.e(
                    TAG,
                    "forceRemoteTrackSubscription reset failed participant=${participant.identity} " +
                        "source=${publication.source} sid=${publication.sid} reason=$reason",
                    error
                )
            }
        }
        runCatching {
            publication.setSubscribed(true)
        }.onSuccess {
            Log.d(
                TAG,
                "forceRemoteTrackSubscription requested participant=${participant.identity} " +
                    "source=${publication.source} sid=${publication.sid} reason=$reason"
            )
        }.onFailure { error ->
            Log.e(
                TAG,
                "forceRemoteTrackSubscription failed participant=${participant.identity} " +
                    "source=${publication.source} sid=${publication.sid} reason=$reason",
                error
            )
        }
    }

    // Does nothing while remote video is disabled. The target defaults to the profile for the
    // current quality and mode; when it differs it is logged and becomes remoteVideoProfile, which
    // is then sent to each camera publication of this participant. State is resynced only when a
    // room is given.
    internal fun applyRemoteVideoQualityPolicy(
        activeRoom: Room?,
        participant: RemoteParticipant,
        reason: String,
        targetProfile: RemoteVideoAdaptationProfile = resolveRemoteVideoAdaptationProfile(
            connectionQuality = remoteConnectionQuality,
            presentationMode = videoPresentationMode
        )
    ) {
        if (!remoteVideoEnabled) {
            return
        }
        if (remoteVideoProfile != targetProfile) {
            Log.d(
                TAG,
                "remote video quality policy quality=$remoteConnectionQuality " +
                    "targetQuality=${targetProfile.quality} " +
                    "targetSize=${targetProfile.dimensions.width}x${targetProfile.dimensions.height} " +
                    "targetFps=${targetProfile.fps} reason=$reason participant=${participant.identity}"
            )
            remoteVideoProfile = targetProfile
        }
        participant.trackPublications.values
            .filterIsInstance<RemoteTrackPublication>()
            .filter { publication -> publication.source == Track.Source.CAMERA }
            .forEach { publication ->
                applyRemoteTrackPublicationVideoQuality(
                    publication = publication,
                    reason = reason
                )
            }
        activeRoom?.let { room -> synchronizeRtcState(room) }
    }

    // A delay of 0 means the target equals the current profile, which is applied at once without
    // cancelling a pending job. Otherwise the single shared job is replaced, even if it was
    // scheduled for another participant. Example: STANDARD, EXCELLENT to POOR drops HIGH to LOW
    // and waits 420 ms; the reverse waits 1800 ms.
    internal fun scheduleRemoteVideoQualityPolicy(
        activeRoom: Room,
        participant: RemoteParticipant,
        reason: String
    ) {
        val currentProfile = remoteVideoProfile
        val targetProfile = resolveRemoteVideoAdaptationProfile(
            connectionQuality = remoteConnectionQuality,
            presentationMode = videoPresentationMode
        )
        val delayMillis = remoteVideoProfileTransitionDelayMillis(
            current = currentProfile,
            target = targetProfile
        )
        if (delayMillis == 0L) {
            applyRemoteVideoQualityPolicy(
                activeRoom = activeRoom,
                participant = participant,
                reason = "$reason.immediate",
                targetProfile = targetProfile
            )
            return
        }
        remoteVideoQualityPolicyJob?.cancel()
        remoteVideoQualityPolicyJob = bridgeScope.launch {
            delay(delayMillis)
            if (room !== activeRoom) {
                return@launch
            }
            // The delayed apply recomputes the target from the quality and mode at firing time; it
            // does not reuse targetProfile.
            applyRemoteVideoQualityPolicy(
                activeRoom = activeRoom,
                participant = participant,
                reason = "$reason.delayed"
            )
        }
    }

    // Reads remoteVideoProfile at call time. All three setters share one runCatching, so a failure
    // in one skips the setters after it.
    private fun applyRemoteTrackPublicationVideoQuality(
        publication: RemoteTrackPublication,
        reason: String
    ) {
        val profile = remoteVideoProfile
        runCatching {
            publication.setVideoQuality(profile.quality)
            publication.setVideoDimensions(profile.dimensions)
            publication.setVideoFps(profile.fps)
        }.onFailure { error ->
            Log.e(
                TAG,
                "applyRemoteTrackPublicationVideoQuality failed sid=${publication.sid} " +
                    "quality=${profile.quality} size=${profile.dimensions.width}x${profile.dimensions.height} " +
                    "fps=${profile.fps} reason=$reason",
                error
            )
        }.onSuccess {
            Log.d(
                TAG,
                "applyRemoteTrackPublicationVideoQuality sid=${publication.sid} " +
                    "quality=${profile.quality} size=${profile.dimensions.width}x${profile.dimensions.height} " +
                    "fps=${profile.fps} reason=$reason"
            )
        }
    }

    private fun logRemoteTrackPublication(
        participant: RemoteParticipant,
        publication: TrackPublication,
        reason: String
    ) {
        val remotePublication = publication as? RemoteTrackPublication
        Log.d(
            TAG,
            "remotePublication participant=${participant.identity} source=${publication.source} " +
                "sid=${publication.sid} subscribed=${publication.subscribed} trackPresent=${publication.track != null} " +
                "allowed=${remotePublication?.subscriptionAllowed} reason=$reason"
        )
    }

    // Counts only MICROPHONE publications that currently carry a track, so a publication that is
    // merely announced does not count as received audio.
    private fun hasRemoteAudioTrack(participant: RemoteParticipant): Boolean {
        return participant.audioTrackPublications.any { (publication, track) ->
            publication.source == Track.Source.MICROPHONE && track != null
        }
    }

    private fun hasRemoteVideoTrack(participant: RemoteParticipant): Boolean {
        return participant.videoTrackPublications.any { (publication, track) ->
            publication.source == Track.Source.CAMERA && track != null
        }
    }

    // Yields `identity[none]` when the participant has no remote publications.
    private fun remoteParticipantPublicationSummary(participant: RemoteParticipant): String {
        val publicationSummary = participant.trackPublications.values
            .filterIsInstance<RemoteTrackPublication>()
            .joinToString(separator = ",") { publication ->
                "${publication.source}:subscribed=${publication.subscribed}:trackPresent=${publication.track != null}:allowed=${publication.subscriptionAllowed}"
            }
        return "${participant.identity}[${publicationSummary.ifBlank { "none" }}]"
    }

    // True only for events about a CAMERA publication. TrackSubscriptionFailed carries just a sid,
    // so the publication is looked up on the participant.
    internal fun shouldBumpVideoTrackRevision(event: RoomEvent): Boolean {
        return when (event) {
            is RoomEvent.TrackPublished -> isCameraTrackPublication(event.publication)
            is RoomEvent.TrackSubscribed -> isCameraTrackPublication(event.publication)
            is RoomEvent.TrackSubscriptionFailed -> event.participant.trackPublications.values.any { publication ->
                publication.sid == event.sid && publication.source == Track.Source.CAMERA
            }
            is RoomEvent.TrackSubscriptionPermissionChanged -> isCameraTrackPublication(event.trackPublication)
            is RoomEvent.TrackUnsubscribed -> isCameraTrackPublication(event.publications)
            is RoomEvent.LocalTrackSubscribed -> isCameraTrackPublication(event.publication)
            is RoomEvent.TrackUnpublished -> isCameraTrackPublication(event.publication)
            is RoomEvent.TrackMuted -> isCameraTrackPublication(event.publication)
            is RoomEvent.TrackUnmuted -> isCameraTrackPublication(event.publication)
            else -> false
        }
    }

    private fun isCameraTrackPublication(publication: TrackPublication?): Boolean {
        return publication?.source == Track.Source.CAMERA
    }

    // Fallback is decided from the last snapshot before locking: only when no remote audio or
    // video was received and this join did not already use TCP relay. Cleanup runs only if
    // disconnectedRoom is still current, so a room already replaced by join or leave changes
    // nothing. The service stop and the callback run in every case.
    internal suspend fun handleUnexpectedDisconnect(disconnectedRoom: Room) {
        val currentRtcState = rtcStateFlow.value
        val existingRequest = lastJoinRequest
        val shouldScheduleTcpRelayFallback = existingRequest
            ?.takeIf {
                !currentRtcState.remoteAudioSubscribed &&
                    !currentRtcState.remoteVideoSubscribed &&
                    !lastJoinUsedTcpRelayFallback
            }
            ?.callSessionId
        roomMutex.withLock {
            if (room === disconnectedRoom) {
                Log.d(
                    TAG,
                    "handleUnexpectedDisconnect roomName=${disconnectedRoom.name} sid=${disconnectedRoom.sid}"
                )
                stopRoomAudioSession(disconnectedRoom)
                // Only release is called here, because this room has already reported
                // Disconnected.
                runCatching { disconnectedRoom.release() }
                room = null
                roomStateFlow.value = null
                rtcStateFlow.value = NativeRtcRoomState()
                remoteVideoEnabled = true
                preferredAudioRouteId = null
                remoteConnectionQuality = ConnectionQuality.UNKNOWN
                remoteVideoProfile = resolveRemoteVideoAdaptationProfile(
                    connectionQuality = remoteConnectionQuality
                )
                roomEventsJob?.cancel()
                roomEventsJob = null
                remoteSubscriptionRetryJob?.cancel()
                remoteSubscriptionRetryJob = null
                // Survives until the next join, which restores it across disconnectLocked.
                // lastJoinRequest is kept here, unlike in disconnectLocked.
                tcpRelayFallbackCallSessionId = shouldScheduleTcpRelayFallback
                updateCommunicationAudioMode(active = false, speakerEnabled = false)
            }
        }
        if (shouldScheduleTcpRelayFallback != null) {
            Log.w(
                TAG,
                "scheduling tcp relay fallback for callSessionId=$shouldScheduleTcpRelayFallback after disconnect without remote media"
            )
        }
        runCatching { CallForegroundService.stop(appContext) }
        // A throwing callback is logged and does not propagate into the event collector.
        runCatching { onUnexpectedDisconnect() }
            .onFailure { error -> Log.e(TAG, "onUnexpectedDisconnect callback failed", error) }
    }

    // Rebuilds the snapshot from the room and carries over the revision (plus one when asked) and
    // the audio route fields. The flow is always written, but logging happens only on change. The
    // side effects that follow depend on comparing the old snapshot with the new one.
    internal fun synchronizeRtcState(
        activeRoom: Room,
        roomConnected: Boolean = true,
        bumpVideoTrackRevision: Boolean = false
    ) {
        val previousState = rtcStateFlow.value
        val remoteParticipants = activeRoom.remoteParticipants.values
        val nextState = NativeRtcRoomState(
            roomConnected = roomConnected,
            remoteParticipantConnected = remoteParticipants.isNotEmpty(),
            remoteAudioSubscribed = remoteParticipants.any { participant ->
                hasRemoteAudioTrack(participant)
            },
            remoteVideoSubscribed = remoteParticipants.any { participant ->
                hasRemoteVideoTrack(participant)
            },
            localSpeaking = activeRoom.localParticipant.isSpeaking,
            remoteSpeaking = remoteParticipants.any { participant ->
                participant.isSpeaking
            },
            remoteConnectionQuality = remoteConnectionQuality,
            videoPresentationMode = videoPresentationMode,
            videoTrackRevision = if (bumpVideoTrackRevision) {
                previousState.videoTrackRevision + 1L
            } else {
                previousState.videoTrackRevision
            },
            audioRoutes = previousState.audioRoutes,
            selectedAudioRouteId = previousState.selectedAudioRouteId
        )
        if (rtcStateFlow.value != nextState) {
            val remoteParticipantSummary = remoteParticipants.joinToString(separator = "; ") { participant ->
                remoteParticipantPublicationSummary(participant)
            }
            Log.d(
                TAG,
                "rtcState roomConnected=${nextState.roomConnected} " +
                    "remoteParticipantConnected=${nextState.remoteParticipantConnected} " +
                    "remoteAudioSubscribed=${nextState.remoteAudioSubscribed} " +
                    "remoteVideoSubscribed=${nextState.remoteVideoSubscribed} " +
                    "localSpeaking=${nextState.localSpeaking} " +
                    "remoteSpeaking=${nextState.remoteSpeaking} " +
                    "quality=${nextState.remoteConnectionQuality} " +
                    "presentation=${nextState.videoPresentationMode} " +
                    "videoTrackRevision=${nextState.videoTrackRevision} " +
                    "participants=${remoteParticipantSummary.ifBlank { "none" }}"
            )
        }
        // Once remote media flows, any fallback id still pending is dropped.
        if (nextState.remoteAudioSubscribed || nextState.remoteVideoSubscribed) {
            tcpRelayFallbackCallSessionId = null
        }
        rtcStateFlow.value = nextState
        val justReceivedRemoteAudio = nextState.remoteAudioSubscribed && !previousState.remoteAudioSubscribed
        // Edge-triggered: retries start when there are remote peers but no remote media and the
        // previous snapshot had either no peers or some media. Without this condition, every event
        // while media stays missing would reschedule retries.
        if (roomConnected && nextState.remoteParticipantConnected &&
            !nextState.remoteAudioSubscribed &&
            !nextState.remoteVideoSubscribed &&
            (!previousState.remoteParticipantConnected ||
                previousState.remoteAudioSubscribed ||
                previousState.remoteVideoSubscribed)
        ) {
            scheduleRemoteSubscriptionRetries(
                activeRoom = activeRoom,
                reason = "remoteMediaPending"
            )
        }
        // When remote audio first appears, reinforce the current route once.
        if (justReceivedRemoteAudio) {
            reinforceAudioRoute(activeRoom)
        }
    }

    /** Re-applies the preferred speaker route for the room, if it is still the active one. */
    private fun reinforceAudioRoute(activeRoom: Room) {
        // Launched rather than run inline because join calls synchronizeRtcState while holding
        // roomMutex, and Mutex is not reentrant, so locking here directly would deadlock.
        bridgeScope.launch {
            roomMutex.withLock {
                if (room !== activeRoom) return@withLock
                val resolvedSpeaker = synchronizeSpeakerPlayback(
                    activeRoom = activeRoom,
                    preferredSpeakerEnabled = preferredSpeakerEnabled,
                    reason = "reinforceAudioRoute"
                )
                preferredSpeakerEnabled = resolvedSpeaker
                Log.d(
                    TAG,
                    "reinforceAudioRoute remoteAudioSubscribed=true resolvedSpeaker=$resolvedSpeaker"
                )
            }
        }
    }

    // An explicit route wins when a room exists. Otherwise the speaker preference is applied and
    // speaker output is unmuted. Callers decide whether to store the result: reinforceAudioRoute
    // does, while join and prepareRemoteAudioPlayback discard it.
    internal fun synchronizeSpeakerPlayback(
        activeRoom: Room?,
        preferredSpeakerEnabled: Boolean,
        reason: String
    ): Boolean {
        val routeId = preferredAudioRouteId
        if (activeRoom != null && routeId != null) {
            return selectAudioRouteDevice(
                activeRoom = activeRoom,
                routeId = routeId,
                reason = reason
            )
        }
        val resolvedSpeakerEnabled = selectSpeakerDevice(activeRoom, preferredSpeakerEnabled)
        activeRoom?.let { room ->
            runCatching {
                room.setSpeakerMute(false)
            }.onFailure { error ->
                Log.e(TAG, "setSpeakerMute(false) failed reason=$reason", error)
            }.onSuccess {
                Log.d(TAG, "setSpeakerMute(false) success reason=$reason")
            }
        }
        return resolvedSpeakerEnabled
    }

    // Microphone mute follows the requested state, while speaker output is always unmuted; the
    // calls are separate, so one failing does not skip the other.
    internal fun synchronizeRoomAudioMuteState(
        activeRoom: Room,
        microphoneEnabled: Boolean,
        reason: String
    ) {
        runCatching {
            activeRoom.setMicrophoneMute(!microphoneEnabled)
        }.onFailure { error ->
            Log.e(TAG, "setMicrophoneMute(${!microphoneEnabled}) failed reason=$reason", error)
        }.onSuccess {
            Log.d(TAG, "setMicrophoneMute(${!microphoneEnabled}) success reason=$reason")
        }
        runCatching {
            activeRoom.setSpeakerMute(false)
        }.onFailure { error ->
            Log.e(TAG, "setSpeakerMute(false) failed reason=$reason", error)
        }.onSuccess {
            Log.d(TAG, "setSpeakerMute(false) success reason=$reason")
        }
    }

    // Raises the track volume to 1.0, then reapplies routing; the resolved speaker state is
    // discarded, so preferredSpeakerEnabled stays unchanged.
    internal fun prepareRemoteAudioPlayback(
        activeRoom: Room,
        remoteAudioTrack: RemoteAudioTrack,
        reason: String
    ) {
        runCatching {
            remoteAudioTrack.setVolume(1.0)
        }.onFailure { error ->
            Log.e(TAG, "remoteAudioTrack.setVolume failed reason=$reason", error)
        }.onSuccess {
            Log.d(TAG, "remoteAudioTrack.setVolume(1.0) success reason=$reason")
        }
        synchronizeSpeakerPlayback(
            activeRoom = activeRoom,
            preferredSpeakerEnabled = preferredSpeakerEnabled,
            reason = reason
        )
    }

    companion object {
        private const val TAG = "RtcClientBridge"
    }
}

/**
 * Matches the first `retry` followed by digits; callers apply it to lowercased text.
 */
private val REMOTE_SUBSCRIPTION_RETRY_REASON_PATTERN = Regex("retry(\\d+)")

/**
 * Drops unsupported device types and keeps the first route for each duplicate id. Two Bluetooth
 * headsets whose names normalize alike share one id, so only one appears. A route is selected when
 * its id equals the selected device's id.
 */
fun buildNativeRtcAudioRoutes(
    availableDevices: List<AudioDevice>,
    selectedDevice: AudioDevice?,
): List<NativeRtcAudioRoute> {
    return availableDevices.mapNotNull { device ->
        val type = nativeRtcAudioRouteType(device) ?: return@mapNotNull null
        NativeRtcAudioRoute(
            id = nativeRtcAudioRouteId(type, device.name),
            type = type,
            label = nativeRtcAudioRouteLabel(type, device.name),
            selected = selectedDevice != null &&
                nativeRtcAudioRouteIdForDevice(selectedDevice) == nativeRtcAudioRouteId(type, device.name),
        )
    }
        .distinctBy { it.id }
        .sortedWith(
            compareBy<NativeRtcAudioRoute> {
                // Fixed display order: earpiece, speaker, wired, Bluetooth; ties are broken by
                // label.
                when (it.type) {
                    NativeRtcAudioRouteType.EARPIECE -> 0
                    NativeRtcAudioRouteType.SPEAKER -> 1
                    NativeRtcAudioRouteType.WIRED_HEADSET -> 2
                    NativeRtcAudioRouteType.BLUETOOTH -> 3
                }
            }.thenBy { it.label },
        )
}

fun nativeRtcAudioRouteIdForDevice(device: AudioDevice): String? {
    return nativeRtcAudioRouteType(device)?.let { type ->
        nativeRtcAudioRouteId(type, device.name)
    }
}

fun nativeRtcAudioRouteType(device: AudioDevice): NativeRtcAudioRouteType? {
    return when (device) {
        is AudioDevice.Earpiece -> NativeRtcAudioRouteType.EARPIECE
        is AudioDevice.Speakerphone -> NativeRtcAudioRouteType.SPEAKER
        is AudioDevice.WiredHeadset -> NativeRtcAudioRouteType.WIRED_HEADSET
        is AudioDevice.BluetoothHeadset -> NativeRtcAudioRouteType.BLUETOOTH
        else -> null
    }
}

/**
 * Only Bluetooth ids carry the device name, so several headsets can be told apart; the other types
 * have one fixed id each. Example: ` My Buds 2 ` becomes `bluetooth:my-buds-2`. A name without
 * letters or digits yields plain `bluetooth`.
 */
private fun nativeRtcAudioRouteId(type: NativeRtcAudioRouteType, deviceName: String?): String {
    val base = when (type) {
        NativeRtcAudioRouteType.EARPIECE -> "earpiece"
        NativeRtcAudioRouteType.SPEAKER -> "speaker"
        NativeRtcAudioRouteType.WIRED_HEADSET -> "wired_headset"
        NativeRtcAudioRouteType.BLUETOOTH -> "bluetooth"
    }
    if (type != NativeRtcAudioRouteType.BLUETOOTH) {
        return base
    }
    val normalizedName = deviceName
        ?.trim()
        ?.lowercase()
        ?.replace(Regex("[^\\p{L}\\p{N}]+"), "-")
        ?.trim('-')
        ?.takeIf { it.isNotEmpty() }
    return if (normalizedName == null) base else "$base:$normalizedName"
}

/**
 * A fixed label per type; Bluetooth appends the trimmed device name after a middle dot when one is
 * present.
 */
private fun nativeRtcAudioRouteLabel(type: NativeRtcAudioRouteType, deviceName: String?): String {
    return when (type) {
        NativeRtcAudioRouteType.EARPIECE -> "听筒"
        NativeRtcAudioRouteType.SPEAKER -> "扬声器"
        NativeRtcAudioRouteType.WIRED_HEADSET -> "有线耳机"
        NativeRtcAudioRouteType.BLUETOOTH -> {
            val name = deviceName?.trim().orEmpty()
            if (name.isEmpty()) "蓝牙" else "蓝牙 · $name"
        }
    }
}

/**
 * Its captureWidth, captureHeight and maxFps match the top layer of the three-layer simulcast
 * list.
 */
fun defaultNativeRtcVideoCallConfig(): NativeRtcVideoCallConfig {
    return NativeRtcVideoCallConfig(
        captureWidth = 1280,
        captureHeight = 720,
        maxFps = 20,
        maxBitrateBps = 1_500_000,
        adaptiveStream = true,
        degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE,
        simulcastLayers = listOf(VideoPreset169.H720, VideoPreset169.H540, VideoPreset169.H360),
    )
}

/**
 * Any mode other than the two co-reading ones uses the standard table. The tops are 1280x720 at 20
 * fps for standard, 960x540 at 18 for expanded, and 480x270 at 12 for collapsed. UNKNOWN sits
 * between GOOD and POOR, and POOR and LOST share the lowest profile.
 */
fun resolveRemoteVideoAdaptationProfile(
    connectionQuality: ConnectionQuality,
    presentationMode: NativeRtcVideoPresentationMode = NativeRtcVideoPresentationMode.STANDARD,
): RemoteVideoAdaptationProfile {
    return when (presentationMode) {
        NativeRtcVideoPresentationMode.CO_READING_EXPANDED -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 960, height = 540),
                fps = 18,
            )
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 640, height = 360),
                fps = 15,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 480, height = 270),
                fps = 15,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
        }
        NativeRtcVideoPresentationMode.CO_READING_COLLAPSED -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT,
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 480, height = 270),
                fps = 12,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 256, height = 144),
                fps = 10,
            )
        }
        else -> when (connectionQuality) {
            ConnectionQuality.EXCELLENT -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 1280, height = 720),
                fps = 20,
            )
            ConnectionQuality.GOOD -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.HIGH,
                dimensions = Track.Dimensions(width = 960, height = 540),
                fps = 18,
            )
            ConnectionQuality.UNKNOWN -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.MEDIUM,
                dimensions = Track.Dimensions(width = 640, height = 360),
                fps = 15,
            )
            ConnectionQuality.POOR,
            ConnectionQuality.LOST -> RemoteVideoAdaptationProfile(
                quality = VideoQuality.LOW,
                dimensions = Track.Dimensions(width = 320, height = 180),
                fps = 12,
            )
        }
    }
}

/**
 * Ranks by quality layer alone, so profiles with the same layer but different sizes count as
 * equal; any other layer ranks 0.
 */
private fun remoteVideoProfilePriority(profile: RemoteVideoAdaptationProfile): Int {
    return when (profile.quality) {
        VideoQuality.HIGH -> 3
        VideoQuality.MEDIUM -> 2
        VideoQuality.LOW -> 1
        else -> 0
    }
}

/**
 * A lower-priority target waits 420 ms; upgrades and same-layer changes wait 1800 ms. Example:
 * collapsed GOOD (MEDIUM 480x270) to collapsed UNKNOWN (MEDIUM 320x180) has equal priority, so it
 * waits 1800 ms even though it is smaller.
 */
internal fun remoteVideoProfileTransitionDelayMillis(
    current: RemoteVideoAdaptationProfile,
    target: RemoteVideoAdaptationProfile,
): Long {
    if (current == target) return 0L
    return if (remoteVideoProfilePriority(target) < remoteVideoProfilePriority(current)) {
        420L
    } else {
        1_800L
    }
}

/**
 * Example: `pending.retry4` gives 4. The result is null when no digits follow `retry`, or when
 * they overflow Int.
 */
fun parseRemoteSubscriptionRetryAttempt(reason: String): Int? {
    val normalized = reason.trim().lowercase()
    val match = REMOTE_SUBSCRIPTION_RETRY_REASON_PATTERN.find(normalized) ?: return null
    return match.groupValues.getOrNull(1)?.toIntOrNull()
}

/**
 * Not allowed gives nothing; not subscribed gives subscribe; subscribed with a track gives
 * nothing. Subscribed without a track resubscribes only for reasons containing retry,
 * tracksubscriptionfailed, trackunsubscribed or remotemediapending, turning off first on failure
 * or from retry 3. Example: `participantConnected`, subscribed, no track yields no action.
 */
fun planRemoteTrackSubscription(
    subscribed: Boolean,
    trackPresent: Boolean,
    subscriptionAllowed: Boolean,
    reason: String,
): RemoteTrackSubscriptionPlan {
    if (!subscriptionAllowed) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = false,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    if (!subscribed) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = true,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    if (trackPresent) {
        return RemoteTrackSubscriptionPlan(
            shouldSetSubscribed = false,
            shouldToggleOffBeforeResubscribe = false,
        )
    }
    val normalized = reason.trim().lowercase()
    // Reasons without a retry number count as attempt 0, so they never trigger the toggle on the
    // attempt rule alone.
    val attempt = parseRemoteSubscriptionRetryAttempt(normalized) ?: 0
    val subscriptionFailedReason = normalized.contains("tracksubscriptionfailed")
    return RemoteTrackSubscriptionPlan(
        shouldSetSubscribed = normalized.contains("retry") ||
            subscriptionFailedReason ||
            normalized.contains("trackunsubscribed") ||
            normalized.contains("remotemediapending"),
        shouldToggleOffBeforeResubscribe = subscriptionFailedReason || attempt >= 3,
    )
}

/**
 * Returns null, leaving LiveKit's default client in place, when the URL does not parse or when
 * neither an authority override nor a debug CA is present.
 */
fun buildRtcOkHttpClient(
    serverUrl: String,
    authorityHost: String?,
    debugCaPem: ByteArray?,
): OkHttpClient? {
    val baseUrl = toTlsCompatibleRtcUrl(serverUrl) ?: return null
    val authorityOverride = buildTlsAuthorityOverride(baseUrl, authorityHost)
    if (authorityOverride == null && debugCaPem == null) return null
    return buildTlsCompatOkHttpClient(
        baseUrl,
        authorityOverride,
        debugCaPem,
        true,
        authorityOverride?.hostHeaderValue,
    )
}

fun toTlsCompatibleRtcUrl(serverUrl: String): URL? {
    return runCatching {
        URL(
            serverUrl
                .trim()
                .replaceFirst("wss://", "https://")
                .replaceFirst("ws://", "http://"),
        )
    }.getOrNull()
}
