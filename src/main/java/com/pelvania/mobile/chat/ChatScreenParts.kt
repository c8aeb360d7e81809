/*
 * Connects chat media and tool UI to the platform. A picked image or video is read through the
 * content resolver into a size-checked ChatOutgoingMediaDraft, and a Result of that shape is
 * turned into either a send callback or an error message. Received media opens full screen in a
 * dialog whose actions are rebuilt for each request, and opening it elsewhere goes through a VIEW
 * intent built only from the signed URL. The tool panel mode picks the title and tiles of a page.
 * Each sent interaction runs a short heart rain, seeded by its id, that reports the id when it
 * ends.
 */
package com.pelvania.mobile.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondOnMediaTextColor

/**
 * Opens a media message in another app. Only the signed URL can be handed out (a local file
 * would need a content provider); false when there is nothing to open or no app takes it.
 */
internal fun openChatMediaExternally(
    context: Context,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
    mimeType: String?,
): Boolean {
    // The URL is trimmed and a blank one counts as missing, so media with only a local attachment
    // path always ends here with a toast and false; the log records only whether a local path
    // existed, not the path.
    val url = signedUrl?.trim()?.takeIf(String::isNotEmpty)
    if (url == null) {
        logChatMedia("open_external_unavailable local=${localAttachmentPath != null} host=$remoteHostHeader")
        Toast.makeText(context, "当前还没法打开这条媒体消息", Toast.LENGTH_SHORT).show()
        return false
    }
    // Without a MIME type only the URI is set, so apps are matched on the URI alone; with one,
    // setDataAndType also matches on the type. FLAG_ACTIVITY_NEW_TASK lets a context that is not
    // an Activity start the intent.
    val intent = Intent(Intent.ACTION_VIEW).apply {
        val uri = Uri.parse(url)
        if (mimeType.isNullOrBlank()) data = uri else setDataAndType(uri, mimeType)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Only ActivityNotFoundException becomes a toast and false; any other exception from
    // startActivity reaches the caller.
    return try {
        context.startActivity(intent)
        true
    } catch (error: ActivityNotFoundException) {
        Toast.makeText(context, "没有可以打开它的应用", Toast.LENGTH_SHORT).show()
        false
    }
}

/** Sends a picked draft, or reports why the pick failed; a cancelled pick (null) does nothing. */
internal fun handleMediaSelectionResult(
    result: Result<ChatOutgoingMediaDraft?>,
    mediaMode: String?,
    onMediaSelected: (ChatOutgoingMediaDraft) -> Unit,
    onError: (String?) -> Unit,
) {
    // A success holding null, which is a cancelled pick, calls neither callback. On failure a
    // non-blank trimmed exception message is passed on verbatim, for example a require message
    // like those in readChatMediaDraft. Otherwise the fallback text depends on whether mediaMode
    // is exactly "camera".
    result.onSuccess { draft -> draft?.let(onMediaSelected) }
        .onFailure { error ->
            onError(error.message?.trim()?.ifEmpty { null } ?: if (mediaMode == "camera") "拍摄没有成功，请再试一次。" else "没能读取所选媒体。")
        }
}

/** Reads a picked image or video into a draft; null when the pick was cancelled. */
internal fun readChatMediaDraft(context: Context, uri: Uri?, source: String? = null): Result<ChatOutgoingMediaDraft?> = runCatching {
    // runCatching turns every exception below, including require and requireNotNull failures, into
    // a failed Result carrying the message in braces; this early return is the only success with a
    // null draft.
    if (uri == null) return@runCatching null
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri).orEmpty()
    // The kind is the MIME type's top-level part, so "video/mp4" gives "video"; a null type
    // becomes an empty string, whose kind is empty and fails the check.
    val kind = mimeType.substringBefore('/')
    require(kind == "image" || kind == "video") { "Only image or video attachments are supported." }
    // A missing or empty cursor leaves the name or size null; the draft is still built without a
    // name, and the size is then checked only on the bytes read.
    val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
    val size = resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
    }
    // Checking the reported size first rejects an oversize file before it is loaded; the second
    // check covers a provider that reports no size, and its lower bound of 1 rejects an empty
    // stream. The limit is 67,108,864 bytes, and exactly that size passes both checks.
    require(size == null || size <= 64 * 1024 * 1024) { "选择的媒体不能超过 64 MB。" }
    val bytes = requireNotNull(resolver.openInputStream(uri)) { "没能读取所选媒体。" }.use { it.readBytes() }
    require(bytes.size in 1..64 * 1024 * 1024) { "选择的媒体不能超过 64 MB。" }
    ChatOutgoingMediaDraft(kind = kind, mimeType = mimeType, bytes = bytes, fileName = fileName, source = source)
}

/** The tiles of each tool panel page: the root, the call choices and Pelvania's commands. */
internal fun pairToolSheetModel(mode: PairChatToolPanelMode): PairToolSheetModel = when (mode) {
    // Any mode other than CALL, CAMERA and PELVANIA, the draft jar mode included, gets the root
    // page; only the sub-pages set showBack, and only the PELVANIA page fills in tile details.
    PairChatToolPanelMode.CALL -> PairToolSheetModel(
        title = "通话",
        showBack = true,
        tiles = listOf(
            PairToolTileModel(PairToolActionKey.VOICE_CALL, "语音通话", ""),
            PairToolTileModel(PairToolActionKey.VIDEO_CALL, "视频通话", ""),
        ),
    )
    PairChatToolPanelMode.CAMERA -> PairToolSheetModel(
        title = "拍摄",
        showBack = true,
        tiles = listOf(
            PairToolTileModel(PairToolActionKey.CAMERA, "拍摄", ""),
            PairToolTileModel(PairToolActionKey.ALBUM, "相册", ""),
        ),
    )
    PairChatToolPanelMode.PELVANIA -> PairToolSheetModel(
        title = "灵伴",
        showBack = true,
        tiles = listOf(
            PairToolTileModel(PairToolActionKey.TODAY_TOPIC, PairChatPelvaniaCommand.TODAY_TOPIC.label, PairChatPelvaniaCommand.TODAY_TOPIC.detail),
            PairToolTileModel(PairToolActionKey.TACIT_QUIZ, PairChatPelvaniaCommand.TACIT_QUIZ.label, PairChatPelvaniaCommand.TACIT_QUIZ.detail),
            PairToolTileModel(PairToolActionKey.DECISION_WHEEL, PairChatPelvaniaCommand.DECISION_WHEEL.label, PairChatPelvaniaCommand.DECISION_WHEEL.detail),
            PairToolTileModel(PairToolActionKey.MEDIATE, PairChatPelvaniaCommand.MEDIATE.label, PairChatPelvaniaCommand.MEDIATE.detail),
            PairToolTileModel(PairToolActionKey.COOLDOWN, PairChatPelvaniaCommand.COOLDOWN.label, PairChatPelvaniaCommand.COOLDOWN.detail),
        ),
    )
    else -> PairToolSheetModel(
        title = "工具",
        tiles = listOf(
            PairToolTileModel(PairToolActionKey.ALBUM, "相册", ""),
            PairToolTileModel(PairToolActionKey.CAMERA, "拍摄", ""),
            PairToolTileModel(PairToolActionKey.CALL, "通话", ""),
            PairToolTileModel(PairToolActionKey.PELVANIA_STICKERS, "表情", ""),
            PairToolTileModel(PairToolActionKey.CO_READING, PairChatPelvaniaCommand.CO_READING.label, ""),
            PairToolTileModel(PairToolActionKey.TODAY_TOPIC, PairChatPelvaniaCommand.TODAY_TOPIC.label, ""),
            PairToolTileModel(PairToolActionKey.TACIT_QUIZ, PairChatPelvaniaCommand.TACIT_QUIZ.label, ""),
            PairToolTileModel(PairToolActionKey.DECISION_WHEEL, PairChatPelvaniaCommand.DECISION_WHEEL.label, ""),
            PairToolTileModel(PairToolActionKey.MEDIATE, PairChatPelvaniaCommand.MEDIATE.label, ""),
            PairToolTileModel(PairToolActionKey.COOLDOWN, PairChatPelvaniaCommand.COOLDOWN.label, ""),
        ),
    )
}

/** A tapped image or video, full screen, with save, open-elsewhere and close. */
@Composable
internal fun ChatMediaPreviewOverlay(
    request: ChatMediaPreviewRequest,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying on request makes each new preview start with saving false and rebuild both actions;
    // the save action gets the same state, and the save button stays disabled while it is true.
    val saving = remember(request) { mutableStateOf(false) }
    val onSave = remember(request) { ChatMediaPreviewSaveAction(scope, saving, context, request) }
    val onOpen = remember(request) { ChatMediaPreviewOpenAction(context, request) }
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // The looping player is declared after the still preview, so the Box draws it on
                // top at the same size; any kind other than "video" is shown as an image.
                if (request.kind == "video") {
                    ChatMediaVideoPreview(request.localAttachmentPath, request.signedUrl, request.remoteHostHeader, request.label, Modifier.fillMaxSize(), request.label, ContentScale.Fit)
                    ChatLoopingVideoPlayer(request.localAttachmentPath, request.signedUrl, request.remoteHostHeader, Modifier.fillMaxSize())
                } else {
                    ChatMediaImagePreview(request.localAttachmentPath, request.signedUrl, request.remoteHostHeader, request.label, Modifier.fillMaxSize(), request.label, ContentScale.Fit)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(ListenBondSpacing.md),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                TextButton(onClick = onSave, enabled = !saving.value) { Text("保存", color = listenBondOnMediaTextColor()) }
                TextButton(onClick = onOpen) { Text("打开", color = listenBondOnMediaTextColor()) }
                TextButton(onClick = onDismiss) { Text("关闭", color = listenBondOnMediaTextColor()) }
            }
        }
    }
}

/**
 * Length of one heart rain; a heart with a delay near the 0.4 maximum falls during the last 60%,
 * about 1,080 ms.
 */
private const val HeartRainDurationMs = 1_800

/** Hearts falling over the chat for each interaction just sent; each scene removes itself when done. */
@Composable
internal fun InteractionSceneOverlay(
    scenes: List<ActiveInteractionScene>,
    onSceneFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // key(scene.id) ties each scene's progress, seeds and effect to its id rather than its
        // list position, so adding or removing a scene does not restart another scene's animation.
        scenes.forEach { scene ->
            key(scene.id) {
                val progress = remember { Animatable(0f) }
                // Runs once per keyed scene; if the scene leaves composition first, animateTo is
                // cancelled and the id is never reported.
                LaunchedEffect(Unit) {
                    progress.animateTo(1f, tween(HeartRainDurationMs, easing = LinearEasing))
                    onSceneFinished(scene.id)
                }
                // Seeding with the scene id gives each scene a fixed set of 12 hearts: x anywhere
                // across the width, delay below 0.4, size 16 to 30 sp, sway up to 6% of the width
                // and a tilt of -20 to 20 degrees.
                val seeds = remember {
                    val random = Random(scene.id)
                    List(12) {
                        HeartRainSeed(
                            xFraction = random.nextFloat(),
                            delay = random.nextFloat() * 0.4f,
                            sizeDp = 16f + random.nextFloat() * 14f,
                            swayFraction = random.nextFloat() * 0.06f,
                            phase = random.nextFloat() * 6.28f,
                            rotation = random.nextFloat() * 40f - 20f,
                        )
                    }
                }
                // Each heart runs its own t from its delay to the end, so delay 0.2 at overall
                // progress 0.6 gives t = 0.4 / 0.8 = 0.5; hearts are drawn only while t is
                // strictly between 0 and 1.
                seeds.forEach { seed ->
                    val t = ((progress.value - seed.delay) / (1f - seed.delay)).coerceIn(0f, 1f)
                    if (t > 0f && t < 1f) {
                        val x = widthPx * (seed.xFraction + seed.swayFraction * sin(seed.phase + t * 6.28f))
                        // The fall starts at the scene's window y if positive, capped at the
                        // overlay height, else at the top, and moves linearly to 90% of the
                        // height. With height 1000, start 400 and t 0.5, y = 200 + 450 = 650, and
                        // alpha fades from 1 to 0.4.
                        val startY = scene.centerInWindow.y.takeIf { it > 0f }?.coerceAtMost(heightPx) ?: 0f
                        val y = startY * (1f - t) + heightPx * t * 0.9f
                        Text(
                            text = "❤",
                            fontSize = seed.sizeDp.sp,
                            color = Color(0xFFE8556D).copy(alpha = 1f - t * 0.6f),
                            modifier = Modifier
                                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                                .rotate(seed.rotation),
                        )
                    }
                }
            }
        }
    }
}
