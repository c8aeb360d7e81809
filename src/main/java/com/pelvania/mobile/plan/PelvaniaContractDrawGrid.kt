/*
 * Builds the six draw cards, works out which card face should be preloaded for a given draw state,
 * and keeps a process-wide cache of remote card face images keyed by trimmed URL.
 * preloadRemoteContractCardFaces fills that cache through Coil on the IO dispatcher, and
 * cachedPelvaniaContractRemoteCardFaceDrawable reads it back as a fresh drawable for each caller.
 * A small predicate decides when the reveal retries have run out without a completion.
 */
package com.pelvania.mobile.plan

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.LruCache

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PELVANIA_CONTRACT_CARD_ASPECT_RATIO = 1.586f

/**
 * All six cards are identical apart from id 1 to 6. With no selected face, each card gets fixed
 * placeholder text for its number, and with no task title, fixed placeholder text for its holder.
 */
internal fun pelvaniaContractSixFlipCards(
    selectedTaskTitle: String?,
    selectedFace: PelvaniaContractCardFace? = null,
    selectedFaceTitle: String? = null,
    allowBundledFaceFallback: Boolean = false,
): List<PelvaniaContractFlipCard> =
    (1..6).map { index ->
        PelvaniaContractFlipCard(
            id = index,
            cardNumber = selectedFace?.id ?: "待揭晓",
            holderName = selectedTaskTitle ?: "聆伴契约",
            face = selectedFace,
            faceTitle = selectedFaceTitle,
            allowBundledFaceFallback = allowBundledFaceFallback,
        )
    }

private const val REMOTE_CARD_FACE_CACHE_SIZE = 24

private const val REVEAL_CALLBACK_FALLBACK_DELAY_MS = 1200L

private const val REVEAL_HOLDER_RETRY_LIMIT = 3

/**
 * The cache stores ConstantState rather than Drawable, so each lookup can build its own instance.
 * Once 24 URLs are held, the least recently used entry is evicted.
 */
private val remoteCardFaceDrawableStates =
    LruCache<String, Drawable.ConstantState>(REMOTE_CARD_FACE_CACHE_SIZE)

/**
 * Yields at most one face. In Animating, the committed result's face wins over the prepared target
 * card. ReadyToChoose contributes only when debugPreparation exists. A target index outside the
 * card list gives an empty list.
 */
internal fun pelvaniaContractDrawPreloadFaces(
    state: PelvaniaContractDrawState,
): List<PelvaniaContractCardFace> = listOfNotNull(
    when (state) {
        is PelvaniaContractDrawState.Ready ->
            state.preparation.cards.getOrNull(state.preparation.targetCardIndex)?.face
        is PelvaniaContractDrawState.Animating ->
            state.committedResult?.asset?.cardFace
                ?: state.preparation.cards.getOrNull(state.preparation.targetCardIndex)?.face
        is PelvaniaContractDrawState.ReadyToChoose ->
            state.debugPreparation?.let { preparation ->
                preparation.cards.getOrNull(preparation.targetCardIndex)?.face
            }
        else -> null
    },
)

/**
 * Returns null on a miss. The key must be the trimmed URL, because preload stores trimmed keys.
 * mutate keeps state changes on one card's drawable from reaching the others built from the same
 * ConstantState.
 */
internal fun cachedPelvaniaContractRemoteCardFaceDrawable(
    context: Context,
    url: String,
): Drawable? =
    remoteCardFaceDrawableStates[url]
        ?.newDrawable(context.resources)
        ?.mutate()

/**
 * Loads every distinct non-blank URL into the cache; returns true only if all of them
 * are cached afterwards. A failed URL does not stop the remaining ones from loading.
 */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal suspend fun preloadRemoteContractCardFaces(
    context: Context,
    urls: List<String>,
): Boolean = withContext(Dispatchers.IO) {
    var allLoaded = true
    val imageLoader = Coil.imageLoader(context)
    urls
        .asSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
        .forEach { url ->
            if (remoteCardFaceDrawableStates[url] != null) return@forEach
            // Both a thrown error and a non-success result leave constantState null, so either one
            // counts as a failed load.
            val constantState = try {
                // 512 by 324 is about 1.58, close to the card aspect ratio. INEXACT precision lets
                // Coil return a size that does not match exactly. allowHardware(false) keeps the
                // bitmap in software memory.
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(512, 324)
                    .precision(Precision.INEXACT)
                    .allowHardware(false)
                    .build()
                (imageLoader.execute(request) as? SuccessResult)?.drawable?.constantState
            } catch (_: Throwable) {
                null
            }
            // Only successes are cached, so a failed URL is tried again on the next call.
            if (constantState != null) {
                remoteCardFaceDrawableStates.put(url, constantState)
            } else {
                allLoaded = false
            }
        }
    // For example, ["a", " a ", ""] loads "a" once and returns whether it ended up cached. An
    // empty list returns true.
    allLoaded
}

/**
 * With a limit of 3, retryCount 3 and no completion gives true, while retryCount 2 gives false.
 * Once completion is delivered, the result is always false.
 */
internal fun pelvaniaContractRevealFallbackNeeded(
    retryCount: Int,
    completionDelivered: Boolean,
): Boolean = retryCount >= REVEAL_HOLDER_RETRY_LIMIT && !completionDelivered
