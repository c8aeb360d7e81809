/*
 * Builds a fixed catalog of bundled card-face images from each face kind's count, resolves stored
 * raw values and markdown headings back to those faces, and loads the artwork from app assets.
 * Faces are generated kind by kind with LIMIT placed last; that one ordered list drives the public
 * catalog, the debug cards, raw-value lookup and the code index used when parsing card copy.
 * Decoding tries a .webp asset before the .png, optionally downsamples by a power of two, then
 * crops away a near-white or near-black border plus a small safe inset. Two bitmap caches are
 * involved: preload fills the draw cache at a 512 px bound, and the preview composable fills the
 * preview cache. The viewer dialog loads card copy text on the IO dispatcher.
 */
package com.pelvania.mobile.plan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PELVANIA_CONTRACT_CARD_COPY_ASSET = "card.md"

/**
 * One catalog entry per asset face, in deck order: every non-LIMIT kind in enum order, then the
 * LIMIT faces.
 */
fun standardPelvaniaContractCardFaceCatalog(): List<PelvaniaContractCardFace> =
    allPelvaniaContractAssetCardFaces.map { PelvaniaContractCardFace(it.codeLabel) }

/**
 * Ids and face ids derive from the code label, so they are unique while code labels are. Rarity
 * goes through catalogRarity, so building this list throws if any WORK face is numbered past 29.
 */
fun debugPelvaniaContractAssetCards(): List<PelvaniaContractAssetCard> =
    allPelvaniaContractAssetCardFaces.mapIndexed { index, face ->
        PelvaniaContractAssetCard(
            id = "debug-contract-asset-${face.codeLabel}",
            cardFaceId = face.codeLabel,
            cardFace = PelvaniaContractCardFace(face.codeLabel),
            title = "调试资产卡 · ${face.codeLabel}",
            story = "调试版本的完整资产卡面，用于检查卡包、卡面详情和抽卡结果展示。",
            rarity = face.catalogRarity(),
            theme = face.kind.seriesName,
            seriesCode = face.kind.codePrefix,
            sourceTaskTitle = "调试任务 · ${face.codeLabel}",
            sourceTaskKind = if (index % 2 == 0) {
                // Source kinds alternate by position: index 0 gets ONE_OFF, index 1 gets CHECK_IN,
                // and so on.
                PelvaniaContractPlanKind.ONE_OFF
            } else {
                PelvaniaContractPlanKind.CHECK_IN
            },
            useBundledCopyFallback = true
        )
    }

/**
 * WORK rarity depends on its number and throws outside 1..29. Every face goes through here in
 * debugPelvaniaContractAssetCards, so the WORK count must stay within 29.
 */
fun PelvaniaContractAssetCardFace.catalogRarity(): PelvaniaContractRarity =
    when (kind) {
        PelvaniaContractAssetCardFaceKind.NORMAL,
        PelvaniaContractAssetCardFaceKind.GAME -> PelvaniaContractRarity.ORDINARY

        PelvaniaContractAssetCardFaceKind.MOVIE,
        PelvaniaContractAssetCardFaceKind.AMUSEMENT -> PelvaniaContractRarity.RARE

        PelvaniaContractAssetCardFaceKind.TRAVEL,
        PelvaniaContractAssetCardFaceKind.HOLIDAY -> PelvaniaContractRarity.COLLECTIBLE

        PelvaniaContractAssetCardFaceKind.LIMIT -> PelvaniaContractRarity.MEMORABLE

        // WORK is the only kind whose rarity depends on the face number; for example, number 14
        // falls in 13..20 and gives RARE, and number 27 gives MEMORABLE.
        PelvaniaContractAssetCardFaceKind.WORK ->
            when (number) {
                in 1..12 -> PelvaniaContractRarity.ORDINARY
                in 13..20 -> PelvaniaContractRarity.RARE
                in 21..26 -> PelvaniaContractRarity.COLLECTIBLE
                in 27..29 -> PelvaniaContractRarity.MEMORABLE
                else -> error("职业系列卡面编号超出配置范围: W-$number")
            }
    }

/**
 * Faces are numbered 1..count, so a count of zero or less yields no faces. The file name uses the
 * bare number, for example prefix plus "3.png", while the code label pads the same number to two
 * digits.
 */
private fun pelvaniaContractAssetCardFaces(
    kind: PelvaniaContractAssetCardFaceKind
): List<PelvaniaContractAssetCardFace> =
    (1..kind.count).map { number ->
        PelvaniaContractAssetCardFace(
            fileName = "${kind.filePrefix}$number.png",
            codeLabel = pelvaniaContractAssetCardCode(kind, number),
            kind = kind,
            number = number
        )
    }

/**
 * Pads to at least two digits: 3 becomes "<prefix>-03", 12 stays "<prefix>-12", and 100 becomes
 * "<prefix>-100".
 */
private fun pelvaniaContractAssetCardCode(
    kind: PelvaniaContractAssetCardFaceKind,
    number: Int
): String = "${kind.codePrefix}-${number.toString().padStart(2, '0')}"

/**
 * Each line matching cardHeadingPattern opens a section, and the lines after it up to the next
 * heading form its body. Results keep first-appearance order. A repeated code overwrites the
 * earlier body but keeps its original map position. Lines before the first heading are dropped,
 * and so is any section whose code is not a known face.
 */
internal fun parsePelvaniaContractAssetCardCopies(markdown: String): Map<String, PelvaniaContractAssetCardCopy> {
    val result = linkedMapOf<String, PelvaniaContractAssetCardCopy>()
    val lines = markdown.replace("\r\n", "\n").replace('\r', '\n').lines()
    var currentCode: String? = null
    var currentTitle = ""
    var currentCopy = mutableListOf<String>()

    // Stores the open section only when its code resolved to a known face. The body is trimmed, so
    // blank lines between the heading and the text, or before the next heading, do not survive.
    fun flushCurrent() {
        val code = currentCode ?: return
        result[code] = PelvaniaContractAssetCardCopy(
            codeLabel = code,
            title = currentTitle,
            body = currentCopy.joinToString(separator = "\n").trim()
        )
    }

    lines.forEach { line ->
        val heading = cardHeadingPattern.matchEntire(line)
        if (heading != null) {
            // The previous section must be stored before the state is reset for the new heading,
            // or its body would be lost.
            flushCurrent()
            // Normalizes the number the same way as pelvaniaContractAssetCardCode, so a heading
            // "W-5 · …" and one written "W-05 · …" both map to "W-05". toInt cannot fail, because
            // the pattern admits only one or two digits.
            val code = "${heading.groupValues[1]}-${heading.groupValues[2].toInt().toString().padStart(2, '0')}"
            // Unknown codes, such as number 00 or a number above the kind's count, leave
            // currentCode null, and the lines that follow are skipped.
            currentCode = code.takeIf { it in pelvaniaContractAssetCardFacesByCode }
            currentTitle = heading.groupValues[3].trim()
            currentCopy = mutableListOf()
        } else if (currentCode != null) {
            currentCopy += line
        }
    }
    // Stores the last section, which has no following heading to trigger the flush.
    flushCurrent()
    return result
}

/**
 * Every kind except LIMIT, in enum declaration order; LIMIT faces are appended afterwards in
 * allPelvaniaContractAssetCardFaces.
 */
private val standardPelvaniaContractAssetCardFaceDeck: List<PelvaniaContractAssetCardFace> = buildList {
    PelvaniaContractAssetCardFaceKind.entries
        .filter { it != PelvaniaContractAssetCardFaceKind.LIMIT }
        .forEach { kind -> addAll(pelvaniaContractAssetCardFaces(kind)) }
}
private val limitPelvaniaContractAssetCardFaceDeck: List<PelvaniaContractAssetCardFace> =
    pelvaniaContractAssetCardFaces(PelvaniaContractAssetCardFaceKind.LIMIT)
/**
 * This order decides which face firstOrNull returns in the raw-value lookup and the order of both
 * public lists.
 */
private val allPelvaniaContractAssetCardFaces: List<PelvaniaContractAssetCardFace> =
    standardPelvaniaContractAssetCardFaceDeck + limitPelvaniaContractAssetCardFaceDeck
/**
 * Matches optional surrounding whitespace, a prefix from a fixed set, a one- or two-digit number,
 * a "·" or "•" separator, and a title. For example, "  T-3 • Beach " yields T, 3 and Beach. A
 * heading resolves only if its prefix equals the kind's codePrefix.
 */
private val cardHeadingPattern = Regex(
    pattern = """^\s*(N|T|G|M|A|H|W|LIMIT)-(\d{1,2})\s*[·•]\s*(.+?)\s*$"""
)
/**
 * These top-level properties initialize in file order, so this index must stay below
 * allPelvaniaContractAssetCardFaces. If two faces shared a label, the later one would win.
 */
private val pelvaniaContractAssetCardFacesByCode = allPelvaniaContractAssetCardFaces.associateBy { it.codeLabel }

/**
 * Accepts a file name, an asset path or a code label in loose form. It strips "assets/" and then
 * "card/", drops one image extension, removes underscores and hyphens, and uppercases. The result
 * is compared with each face's uppercased file stem or its code label without the hyphen. For
 * example, " x-05 " becomes "X05", which matches label "X-05". Returns null when nothing matches.
 */
fun pelvaniaContractAssetCardFaceFromRawValue(rawValue: String): PelvaniaContractAssetCardFace? {
    val normalized = rawValue.trim()
        .removePrefix("assets/")
        .removePrefix("card/")
        .removeSuffix(".png")
        .removeSuffix(".webp")
        .replace("_", "")
        .replace("-", "")
        .uppercase()
    return allPelvaniaContractAssetCardFaces.firstOrNull { face ->
        normalized == face.fileName.removeSuffix(".png").uppercase() ||
            normalized == face.codeLabel.replace("-", "").uppercase()
    }
}

/**
 * Runs the cache load on the IO dispatcher and returns null when the copy has no section for this
 * face's code label.
 */
internal suspend fun loadPelvaniaContractAssetCardCopy(
    context: Context,
    face: PelvaniaContractAssetCardFace
): PelvaniaContractAssetCardCopy? {
    return withContext(Dispatchers.IO) {
        PelvaniaContractAssetCardCopyCache.load(context)[face.codeLabel]
    }
}

/**
 * Looks only in memory and never decodes. The downsampled draw bitmap is preferred here, whereas
 * the preview composable checks the preview cache first.
 */
fun cachedPelvaniaContractAssetCardFaceBitmap(face: PelvaniaContractAssetCardFace): Bitmap? =
    PelvaniaContractAssetCardFaceDrawBitmapCache.get(face.fileName)
        ?: PelvaniaContractAssetCardFaceBitmapCache.get(face.fileName)

/**
 * The .webp variant is tried first, and the .png named by the face is the fallback.
 */
private fun pelvaniaContractAssetCardFaceAssetCandidates(face: PelvaniaContractAssetCardFace): List<String> =
    listOf(
        "${face.fileName.removeSuffix(".png")}.webp",
        face.fileName
    )

/**
 * Any exception, such as a missing asset or a failed decode, is swallowed by runCatching, as is a
 * null decode; either one moves on to the next candidate. With no maxDimension the asset is
 * decoded at full size. Otherwise a bounds-only pass reads the dimensions, and a second pass
 * decodes with a sample size. Each pass reopens the asset, because the stream is consumed by the
 * previous pass.
 */
internal fun loadPelvaniaContractAssetCardFaceBitmap(
    context: Context,
    face: PelvaniaContractAssetCardFace,
    maxDimension: Int? = null
): Bitmap? {
    for (assetPath in pelvaniaContractAssetCardFaceAssetCandidates(face)) {
        val bitmap = runCatching {
            val source = if (maxDimension == null) {
                context.assets.open(assetPath).use(BitmapFactory::decodeStream)
            } else {
                val bounds = BitmapFactory.Options().apply {
                    // With this flag decodeStream returns no bitmap and only fills outWidth and
                    // outHeight, which feed the sample size below.
                    inJustDecodeBounds = true
                }
                context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, bounds) }
                val options = BitmapFactory.Options().apply {
                    inSampleSize = calculatePelvaniaContractAssetCardFaceSampleSize(
                        width = bounds.outWidth,
                        height = bounds.outHeight,
                        maxDimension = maxDimension
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, options) }
            }
            // Every bitmap returned from here has already been cropped by
            // normalizePelvaniaContractAssetCardFaceBitmap.
            source?.let { raw ->
                normalizePelvaniaContractAssetCardFaceBitmap(raw)
            }
        }.getOrNull()
        if (bitmap != null) return bitmap
    }
    return null
}

/**
 * Returns the smallest power of two that brings both sides within maxDimension. For example,
 * 1800x1200 with a max of 512: a factor of 2 gives 900, so it still doubles, and 4 gives 450x300,
 * so it returns 4. Unknown sizes or a non-positive max return 1, which means a full-size decode.
 */
private fun calculatePelvaniaContractAssetCardFaceSampleSize(
    width: Int,
    height: Int,
    maxDimension: Int
): Int {
    if (width <= 0 || height <= 0 || maxDimension <= 0) return 1
    var sampleSize = 1
    while (width / sampleSize > maxDimension || height / sampleSize > maxDimension) {
        sampleSize *= 2
    }
    return sampleSize
}

/**
 * Fills the draw cache at a 512 px bound, skipping duplicate file names and faces already cached.
 * A failure does not stop the loop; it only makes the result false. An empty list returns true.
 */
suspend fun preloadPelvaniaContractAssetCardFaces(
    context: Context,
    faces: List<PelvaniaContractAssetCardFace>
): Boolean = withContext(Dispatchers.IO) {
    var allLoaded = true
    faces.distinctBy { it.fileName }.forEach { face ->
        if (PelvaniaContractAssetCardFaceDrawBitmapCache.get(face.fileName) != null) return@forEach
        val drawBitmap = loadPelvaniaContractAssetCardFaceBitmap(
            context = context,
            face = face,
            maxDimension = PELVANIA_CONTRACT_CARD_FACE_DRAW_MAX_DIMENSION
        )
        if (drawBitmap != null) {
            PelvaniaContractAssetCardFaceDrawBitmapCache.put(face.fileName, drawBitmap)
        } else {
            allLoaded = false
        }
    }
    allLoaded
}

/**
 * Each side is trimmed by its detected matte plus a safe inset of 2% of the short side, at least 2
 * px, and every side is capped at a quarter of its dimension. For example, a 512x323 bitmap gets
 * an inset of round(6.46) = 6, a scan limit of round(51.68) = 52, and with a 10 px top matte
 * cropTop is 16. The inset is removed even when no matte is found.
 */
private fun normalizePelvaniaContractAssetCardFaceBitmap(bitmap: Bitmap): Bitmap {
    val width = bitmap.width
    val height = bitmap.height
    val shortSide = minOf(width, height).toFloat()
    val targetSafeInset = (shortSide * PELVANIA_CONTRACT_CARD_FACE_SAFE_INSET_RATIO)
        .roundToInt()
        .coerceAtLeast(2)
    val maxDetectedInset = (shortSide * PELVANIA_CONTRACT_CARD_FACE_MAX_DETECTED_INSET_RATIO)
        .roundToInt()
        .coerceAtLeast(24)
    val insets = detectPelvaniaContractAssetCardFaceInsets(bitmap, maxDetectedInset)
    val cropLeft = (insets.left + targetSafeInset).coerceAtMost(width / 4)
    val cropTop = (insets.top + targetSafeInset).coerceAtMost(height / 4)
    val cropRight = (insets.right + targetSafeInset).coerceAtMost(width / 4)
    val cropBottom = (insets.bottom + targetSafeInset).coerceAtMost(height / 4)
    val cropWidth = width - cropLeft - cropRight
    val cropHeight = height - cropTop - cropBottom
    // The guard returns the uncropped bitmap instead of passing a non-positive size to
    // createBitmap.
    if (cropWidth <= 0 || cropHeight <= 0) return bitmap
    return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight)
}

/**
 * Copies the whole bitmap once into a row-major ARGB array that all four edge scans share; its
 * size is width times height ints.
 */
private fun detectPelvaniaContractAssetCardFaceInsets(
    bitmap: Bitmap,
    maxDetectedInset: Int
): PelvaniaContractAssetCardFaceInsets {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return PelvaniaContractAssetCardFaceInsets(
        top = detectPelvaniaContractAssetCardFaceEdgeRun(pixels, bitmap.width, bitmap.height, PelvaniaContractAssetCardFaceEdge.TOP, maxDetectedInset),
        bottom = detectPelvaniaContractAssetCardFaceEdgeRun(pixels, bitmap.width, bitmap.height, PelvaniaContractAssetCardFaceEdge.BOTTOM, maxDetectedInset),
        left = detectPelvaniaContractAssetCardFaceEdgeRun(pixels, bitmap.width, bitmap.height, PelvaniaContractAssetCardFaceEdge.LEFT, maxDetectedInset),
        right = detectPelvaniaContractAssetCardFaceEdgeRun(pixels, bitmap.width, bitmap.height, PelvaniaContractAssetCardFaceEdge.RIGHT, maxDetectedInset)
    )
}

/**
 * The sample step targets about 320 samples along the edge. A width of 512 gives step 1 and 512
 * samples; 1000 gives step 3 and 334 samples. The longer of the white and black runs wins. Runs
 * shorter than 3 count as 0, so a thin line along the edge is not cropped.
 */
private fun detectPelvaniaContractAssetCardFaceEdgeRun(
    pixels: IntArray,
    width: Int,
    height: Int,
    edge: PelvaniaContractAssetCardFaceEdge,
    maxDetectedInset: Int
): Int {
    val lineLength = when (edge) {
        PelvaniaContractAssetCardFaceEdge.TOP, PelvaniaContractAssetCardFaceEdge.BOTTOM -> width
        PelvaniaContractAssetCardFaceEdge.LEFT, PelvaniaContractAssetCardFaceEdge.RIGHT -> height
    }
    val crossLength = when (edge) {
        PelvaniaContractAssetCardFaceEdge.TOP, PelvaniaContractAssetCardFaceEdge.BOTTOM -> height
        PelvaniaContractAssetCardFaceEdge.LEFT, PelvaniaContractAssetCardFaceEdge.RIGHT -> width
    }
    val sampleStep = (lineLength / PELVANIA_CONTRACT_CARD_FACE_EDGE_SAMPLE_COUNT).coerceAtLeast(1)
    val scanLimit = minOf(maxDetectedInset, crossLength)
    val whiteRun = pelvaniaContractAssetCardFaceEdgeRunForColor(pixels, width, height, edge, sampleStep, scanLimit, nearWhite = true)
    val blackRun = pelvaniaContractAssetCardFaceEdgeRunForColor(pixels, width, height, edge, sampleStep, scanLimit, nearWhite = false)
    val run = maxOf(whiteRun, blackRun)
    return if (run >= 3) run else 0
}

/**
 * Steps inward one row or column at a time, where fixed counts from the last row or column for
 * BOTTOM and RIGHT. A line counts as matte when at least 88% of its samples match, and the scan
 * stops at the first line that falls short or at scanLimit. Index math: TOP and BOTTOM use row *
 * width + along, while LEFT and RIGHT use along * width + column.
 */
private fun pelvaniaContractAssetCardFaceEdgeRunForColor(
    pixels: IntArray,
    width: Int,
    height: Int,
    edge: PelvaniaContractAssetCardFaceEdge,
    sampleStep: Int,
    scanLimit: Int,
    nearWhite: Boolean
): Int {
    val lineLength = when (edge) {
        PelvaniaContractAssetCardFaceEdge.TOP, PelvaniaContractAssetCardFaceEdge.BOTTOM -> width
        PelvaniaContractAssetCardFaceEdge.LEFT, PelvaniaContractAssetCardFaceEdge.RIGHT -> height
    }
    var run = 0
    for (offset in 0 until scanLimit) {
        val fixed = when (edge) {
            PelvaniaContractAssetCardFaceEdge.TOP, PelvaniaContractAssetCardFaceEdge.LEFT -> offset
            PelvaniaContractAssetCardFaceEdge.BOTTOM -> height - 1 - offset
            PelvaniaContractAssetCardFaceEdge.RIGHT -> width - 1 - offset
        }
        var matched = 0
        var sampled = 0
        for (along in 0 until lineLength step sampleStep) {
            val index = when (edge) {
                PelvaniaContractAssetCardFaceEdge.TOP, PelvaniaContractAssetCardFaceEdge.BOTTOM -> fixed * width + along
                PelvaniaContractAssetCardFaceEdge.LEFT, PelvaniaContractAssetCardFaceEdge.RIGHT -> along * width + fixed
            }
            if (isPelvaniaContractAssetCardFaceMattePixel(pixels[index], nearWhite)) {
                matched += 1
            }
            sampled += 1
        }
        if (matched.toFloat() / sampled.toFloat() < PELVANIA_CONTRACT_CARD_FACE_EDGE_MATCH_RATIO) {
            break
        }
        run += 1
    }
    return run
}

/**
 * Reads the RGB channels of an ARGB int and ignores alpha, so a transparent pixel is judged by its
 * color bits alone. Near-white means all channels are at least 230; near-black means all are at
 * most 30.
 */
private fun isPelvaniaContractAssetCardFaceMattePixel(pixel: Int, nearWhite: Boolean): Boolean {
    val red = pixel shr 16 and 0xFF
    val green = pixel shr 8 and 0xFF
    val blue = pixel and 0xFF
    return if (nearWhite) {
        red >= 230 && green >= 230 && blue >= 230
    } else {
        red <= 30 && green <= 30 && blue <= 30
    }
}

@Composable
fun PelvaniaContractAssetCardFacePreview(
    face: PelvaniaContractAssetCardFace,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val context = LocalContext.current.applicationContext
    // A draw-cache bitmap can show as a placeholder, but only a preview-cache hit marks loading
    // finished. Otherwise the effect below still decodes the preview.
    val cachedBitmap = remember(face.fileName) {
        mutableStateOf(
            PelvaniaContractAssetCardFaceBitmapCache.get(face.fileName)
                ?: PelvaniaContractAssetCardFaceDrawBitmapCache.get(face.fileName)
        )
    }
    val loadFinished = remember(face.fileName) {
        mutableStateOf(
            PelvaniaContractAssetCardFaceBitmapCache.get(face.fileName) != null
        )
    }

    LaunchedEffect(context, face.fileName) {
        // The cache is rechecked because another preview of the same file may have filled it since
        // composition.
        val immediate = PelvaniaContractAssetCardFaceBitmapCache.get(face.fileName)
        if (immediate != null) {
            cachedBitmap.value = immediate
            loadFinished.value = true
            return@LaunchedEffect
        }
        val decoded = withContext(Dispatchers.IO) {
            decodePelvaniaContractAssetCardFacePreview(context, face)
        }
        if (decoded != null) {
            // The bitmap shown is whatever the cache's put returns, not necessarily the one just
            // decoded.
            cachedBitmap.value = PelvaniaContractAssetCardFaceBitmapCache.put(face.fileName, decoded)
        }
        // This is set even when decoding failed, so the spinner gives way to the code label text.
        loadFinished.value = true
    }

    Box(
        modifier = modifier
            .aspectRatio(PELVANIA_CONTRACT_CARD_FACE_ASPECT_RATIO)
            .then(
                if (onClick != null) {
                    Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = "放大查看${face.codeLabel}卡面",
                        onClick = onClick
                    )
                } else {
                    Modifier
                }
            )
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .semantics {
                contentDescription = "${face.codeLabel}资产卡卡面"
                // The semantic role follows clickability: Button with an onClick, Image without.
                role = if (onClick != null) Role.Button else Role.Image
            },
        contentAlignment = Alignment.Center
    ) {
        val bitmap = cachedBitmap.value
        // Precedence is any bitmap, then the label fallback once loading ends, then the spinner
        // while loading.
        when {
            bitmap != null -> {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "${face.codeLabel}资产卡卡面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            loadFinished.value -> {
                Text(
                    text = face.codeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            else -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@Composable
fun PelvaniaContractAssetCardFaceViewer(
    face: PelvaniaContractAssetCardFace,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    // The copy resets to null whenever the code label changes and stays null if no copy exists for
    // that face.
    val copy = remember(face.codeLabel) {
        mutableStateOf<PelvaniaContractAssetCardCopy?>(null)
    }
    LaunchedEffect(context, face.codeLabel) {
        copy.value = loadPelvaniaContractAssetCardCopy(context, face)
    }
    // The scroll state is not keyed on the face, so the scroll position carries over if the face
    // changes while the viewer stays composed.
    val copyScrollState = rememberScrollState()

    // The dialog drops the platform width and does not fit the system windows. The status bar,
    // navigation bar and IME insets are applied manually below, before the fixed padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.78f))
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            pelvaniaContractAssetCardFaceViewerContent(
                onDismiss = onDismiss,
                face = face,
                copy = copy,
                copyScrollState = copyScrollState
            )
        }
    }
}

/**
 * Width divided by height for previews, applied through aspectRatio.
 */
private const val PELVANIA_CONTRACT_CARD_FACE_ASPECT_RATIO = 1.586f
private const val PELVANIA_CONTRACT_CARD_FACE_SAFE_INSET_RATIO = 0.02f
private const val PELVANIA_CONTRACT_CARD_FACE_MAX_DETECTED_INSET_RATIO = 0.16f
/**
 * Target number of samples per scanned edge line; shorter lines use a step of 1.
 */
private const val PELVANIA_CONTRACT_CARD_FACE_EDGE_SAMPLE_COUNT = 320
/**
 * Fraction of samples in a line that must be matte for that line to count toward the border run.
 */
private const val PELVANIA_CONTRACT_CARD_FACE_EDGE_MATCH_RATIO = 0.88f
/**
 * Longest side in pixels for bitmaps decoded into the draw cache.
 */
private const val PELVANIA_CONTRACT_CARD_FACE_DRAW_MAX_DIMENSION = 512
