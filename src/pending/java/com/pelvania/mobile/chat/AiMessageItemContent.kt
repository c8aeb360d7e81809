package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.pelvania.mobile.app.ListenBondColors

/**
 * Lazy list item for one chat message. It works out the avatar label and retry handler, then draws
 * the row.
 */
class AiMessageItemContent(
    private val items: List<AiChatMessage>,
    private val currentProfileName: String?,
    private val onRetryMessage: (AiChatMessage) -> Unit,
    private val currentAvatarUrl: String?,
    private val colors: ListenBondColors,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Records whether the scope and index arguments changed since the last composition.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty =
                changed or
                    if (composer.changed(itemScope)) {
                        4
                    } else {
                        2
                    }
        }
        if ((changed and 48) == 0) {
            dirty =
                dirty or
                    if (composer.changed(index)) {
                        32
                    } else {
                        16
                    }
        }
        // Skips only when scope and index were both reported unchanged (bits 2 and 16) and the
        // composer allows skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // This group must stay balanced by the endReplaceGroup after AiMessageRow.
            composer.startReplaceGroup(1451408113)
            val mine = item.isFromUser
            val avatarLabel =
                if (mine) {
                    // A null or blank profile name falls back to the default. For example, "  x  "
                    // shows as "x", and "   " shows as "我".
                    currentProfileName?.trim()?.takeIf { it.isNotEmpty() } ?: "我"
                } else {
                    "聆伴"
                }
            composer.startReplaceGroup(1709395008)
            val retryAction =
                if (mine) {
                    composer.startReplaceGroup(1709395704)
                    // Uses `or`, not `||`, so both changed calls always run and the values they
                    // record keep the same slot order.
                    val invalid =
                        composer.changed(onRetryMessage) or
                            composer.changed(item)
                    val remembered =
                        composer.rememberedValue()
                    // A new handler is built only when the callback or the item changed, or when
                    // nothing was remembered yet.
                    val cachedRetryAction =
                        if (!invalid &&
                            remembered != Composer.Empty
                        ) {
                            remembered
                        } else {
                            AiRetryMessageAction(
                                onRetryMessage = onRetryMessage,
                                item = item,
                            ).also {
                                composer.updateRememberedValue(it)
                            }
                        }
                    composer.endReplaceGroup()
                    // This group only ever stores an AiRetryMessageAction, so the cast holds.
                    cachedRetryAction as Function0<Unit>
                } else {
                    // Incoming messages get no retry handler.
                    null
                }
            composer.endReplaceGroup()
            AiMessageRow(
                outgoing = mine,
                content =
                    rememberComposableLambda(
                        -449092955,
                        true,
                        AiMessageRowContent(
                            mine = mine,
                            avatarLabel = avatarLabel,
                            item = item,
                            retryAction = retryAction,
                            currentAvatarUrl = currentAvatarUrl,
                            colors = colors,
                        ),
                        composer,
                        54,
                    ),
                composer = composer,
                changed = 48,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
