/*
 * Builds the card track for a contract draw and computes pixel translations for it.
 * preparePelvaniaContractDraw places the target card near the end of the track and fills every
 * other slot from a shuffled pool of the other catalog faces. It retries with different rotation
 * offsets, then forces an edit, so the track differs from the previous order fingerprint and
 * filler-set fingerprint. All randomness comes from one randomSource: track building draws first,
 * then the stop percent, then the duration. The translation helpers turn the prepared index and
 * stop percent into the offset that puts that point at the container's horizontal centre.
 */
package com.pelvania.mobile.plan

import kotlin.math.max

/**
 * 根据转盘面宽度、卡牌宽度和精确停点预计算卡轴平移。
 *
 * 中心点始终位于目标卡宽度的固定百分比位置。
 */
fun pelvaniaContractTargetTrackTranslationPx(
    containerWidthPx: Float,
    cardWidthPx: Float,
    gapPx: Float,
    preparation: PelvaniaContractDrawPreparation
): Float = containerWidthPx / 2f -
    preparation.targetCardIndex * (cardWidthPx + gapPx) -
    cardWidthPx * preparation.targetStopPercent / 100f

/** 返回目标卡内的本地停点；该值与平移目标使用同一百分比公式。 */
fun pelvaniaContractTargetPointPx(
    cardWidthPx: Float,
    preparation: PelvaniaContractDrawPreparation
): Float = cardWidthPx * preparation.targetStopPercent / 100f

/**
 * 用目标卡面 ID 构造一条完整卡牌轨道。
 *
 * 停点和时长都在这里随机生成并封装在 preparation 内。
 * 调用方可直接传入上次的抽卡指纹，也可将 [previousTrackFingerprint] 与
 * [previousTrackBatchFingerprint] 分别传 null，本函数会依次校验两层防重复。
 */
fun preparePelvaniaContractDraw(
    drawId: String,
    targetCardFaceId: String,
    cardFaceCatalog: List<PelvaniaContractCardFace>,
    previousTrackFingerprint: String? = null,
    previousTrackBatchFingerprint: String? = null,
    randomSource: PelvaniaContractRandomSource = KotlinPelvaniaContractRandomSource(),
    trackCardCount: Int = 43,
    isDebugOnly: Boolean = false
): PelvaniaContractDrawPreparation {
    // The id is trimmed before the blank check and the catalog lookup, so an id with surrounding
    // spaces still matches a catalog entry.
    val target = targetCardFaceId.trim()
    require(drawId.isNotBlank()) { "drawId must not be blank" }
    require(target.isNotBlank()) { "targetCardFaceId must not be blank" }
    require(cardFaceCatalog.isNotEmpty()) { "cardFaceCatalog must not be empty" }
    require(trackCardCount >= 2) { "trackCardCount must be at least two" }

    // An id missing from the catalog still gets a target face built from the id alone.
    val targetFace = cardFaceCatalog.firstOrNull { it.id == target }
        ?: PelvaniaContractCardFace(target)
    // If the catalog holds only the target, this pool is empty and buildTrack fills the track with
    // copies of the target face instead.
    val fillerPool = cardFaceCatalog.filter { it.id != target }
    // With the default 43 cards the bounds are 34 and 40, which keeps the target in the last few
    // slots.
    val targetMinimumIndex = (trackCardCount - 9).coerceAtLeast(1)
    val targetMaximumIndex = (trackCardCount - 3).coerceAtMost(trackCardCount)

    var track = buildTrack(fillerPool, targetFace, trackCardCount, randomSource, targetMinimumIndex, targetMaximumIndex, attempt = 0)
    var fingerprint = trackFingerprint(track)
    var batchFingerprint = trackBatchFingerprint(track)
    var attempt = 1
    // 本次结构（ID + 目标位置）和负卡 ID 集合都应与上次不同；最多以确定性偏移再重试 7 次。
    while ((fingerprint == previousTrackFingerprint || batchFingerprint == previousTrackBatchFingerprint) && attempt < 8) {
        track = buildTrack(fillerPool, targetFace, trackCardCount, randomSource, targetMinimumIndex, targetMaximumIndex, attempt = attempt)
        fingerprint = trackFingerprint(track)
        batchFingerprint = trackBatchFingerprint(track)
        attempt += 1
    }
    // This runs only when all eight builds matched the previous filler set; replacing one filler
    // with an unused pool face changes the set.
    if (batchFingerprint == previousTrackBatchFingerprint) {
        track = forceDifferentBatch(track, fillerPool)
        fingerprint = trackFingerprint(track)
        batchFingerprint = trackBatchFingerprint(track)
    }
    // Swapping two fillers changes the order fingerprint but leaves the filler set untouched, so
    // it runs after the set fix.
    if (fingerprint == previousTrackFingerprint) {
        track = forceDifferentTrack(track)
        fingerprint = trackFingerprint(track)
        batchFingerprint = trackBatchFingerprint(track)
    }
    // The target index is read back from the final track, not taken from buildTrack.
    return PelvaniaContractDrawPreparation(
        drawId = drawId,
        targetCardFaceId = target,
        cards = track,
        targetCardIndex = track.indexOfFirst { it.isTarget },
        targetStopPercent = PELVANIA_CONTRACT_DRAW_STOP_PERCENT_RANGE.first +
            randomSource.nextInt(PELVANIA_CONTRACT_DRAW_STOP_PERCENT_RANGE.count()),
        durationMs = randomSource.nextInt(2001) + 4000L,
        trackFingerprint = fingerprint,
        trackBatchFingerprint = batchFingerprint,
        isDebugOnly = isDebugOnly
    )
}

/** 构造一条轨道：目标卡随机落在最小与最大下标之间，其余位置填充负卡；attempt 只改变负卡的轮转起点。 */
private fun buildTrack(
    pool: List<PelvaniaContractCardFace>,
    targetFace: PelvaniaContractCardFace,
    trackCardCount: Int,
    randomSource: PelvaniaContractRandomSource,
    targetMinimumIndex: Int,
    targetMaximumIndex: Int,
    attempt: Int
): List<PelvaniaContractDrawCard> {
    // Exactly trackCardCount - 1 fillers are built, one for every slot except the target's.
    val filters = buildFillerFaces(pool.ifEmpty { listOf(targetFace) }, trackCardCount - 1, randomSource, attempt)
    // The upper bound is exclusive, assuming nextInt(n) yields 0 until n; with bounds 34 and 40
    // the target lands on 34 to 39.
    val targetIndex = targetMinimumIndex + randomSource.nextInt(max(targetMaximumIndex - targetMinimumIndex, 1))
    var filterIndex = 0
    return buildList(trackCardCount) {
        repeat(trackCardCount) { trackIndex ->
            if (trackIndex == targetIndex) {
                add(PelvaniaContractDrawCard(targetFace, isTarget = true))
            } else {
                // filterIndex advances only on filler slots, so the fillers are used in order and
                // all of them are consumed.
                add(PelvaniaContractDrawCard(filters[filterIndex]))
                filterIndex += 1
            }
        }
    }
}

private fun buildFillerFaces(
    pool: List<PelvaniaContractCardFace>,
    count: Int,
    randomSource: PelvaniaContractRandomSource,
    attempt: Int
): List<PelvaniaContractCardFace> {
    val result = ArrayList<PelvaniaContractCardFace>(count)
    var round = 0
    // Each round takes the whole pool at most once; a pool of 5 and a count of 42 needs 9 rounds,
    // the last one taking 2.
    while (result.size < count) {
        // A fresh copy each round keeps the shuffle from changing the caller's pool.
        val round0 = pool.toMutableList()
        // attempt 改变起点，其后的 Fisher-Yates 才是随机化来源，保证负卡顺序不只是源目录顺序。
        repeat((attempt + round) % max(round0.size, 1)) { if (round0.isNotEmpty()) round0.add(round0.removeAt(0)) }
        // Walking down from the last index and swapping with a random index at or below it gives a
        // Fisher-Yates shuffle.
        for (index in round0.indices.reversed()) {
            val randomIndex = randomSource.nextInt(index + 1)
            val selected = round0[index]
            round0[index] = round0[randomIndex]
            round0[randomIndex] = selected
        }
        val needed = minOf(count - result.size, round0.size)
        result.addAll(round0.take(needed))
        round += 1
    }
    return result
}

/**
 * Tracks with fewer than three cards are returned unchanged.
 */
private fun forceDifferentTrack(track: List<PelvaniaContractDrawCard>): List<PelvaniaContractDrawCard> {
    if (track.size < 3) return track
    val result = track.toMutableList()
    val first = result.indexOfFirst { !it.isTarget }
    // The search starts after the first filler and skips the target, so the two swapped cards are
    // both fillers.
    val second = ((first + 1) until result.size).firstOrNull { !result[it].isTarget }
    if (first >= 0 && second != null) {
        val value = result[first]
        result[first] = result[second]
        result[second] = value
    }
    return result
}

private fun forceDifferentBatch(
    track: List<PelvaniaContractDrawCard>,
    fillerPool: List<PelvaniaContractCardFace>
): List<PelvaniaContractDrawCard> {
    // These are the filler ids now on the track; the replacement must come from outside this set.
    val previousIds = track.filterNot { it.isTarget }.mapTo(mutableSetOf()) { it.face.id }
    // If every pool face is already on the track, no replacement exists and the track is returned
    // as is.
    val replacement = fillerPool.firstOrNull { it.id !in previousIds }
        ?: return track
    val index = track.indexOfFirst { !it.isTarget }.takeIf { it >= 0 } ?: return track
    return track.toMutableList().also { it[index] = PelvaniaContractDrawCard(replacement) }
}

/** 按轨道顺序拼接卡面 ID，目标卡附加 ":target" 标记。 */
fun trackFingerprint(track: List<PelvaniaContractDrawCard>): String =
    track.joinToString(",") { card -> if (card.isTarget) "${card.face.id}:target" else card.face.id }

/** 负卡 ID 去重排序后的集合指纹，与顺序和目标位置无关。 */
fun trackBatchFingerprint(track: List<PelvaniaContractDrawCard>): String =
    track.asSequence()
        .filterNot(PelvaniaContractDrawCard::isTarget)
        .map { it.face.id }
        .distinct()
        .sorted()
        .joinToString(",")

/**
 * This offset puts the centre of the first card at the container's centre, before any target is
 * chosen.
 */
fun pelvaniaContractInitialTrackTranslationPx(containerWidthPx: Float, cardWidthPx: Float): Float =
    containerWidthPx / 2f - cardWidthPx / 2f
