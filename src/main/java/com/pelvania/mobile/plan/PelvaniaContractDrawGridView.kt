/*
 * Hosts the six-card contract draw as a two-column RecyclerView and passes selection and reveal
 * callbacks on to its adapter. render builds a string key from every input that changes the grid
 * and does nothing when the key matches the previous one. Otherwise it submits the new state to
 * the adapter and, when a reveal position is set, posts the reveal so it runs after the grid has
 * been laid out.
 */
package com.pelvania.mobile.plan

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvania.mobile.R

internal class PelvaniaContractDrawGridView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : FrameLayout(context, attrs) {
        private val recyclerView: RecyclerView
        // A single adapter lives for the whole life of the view. Callbacks set through
        // setCallbacks go onto this adapter.
        private val cardAdapter = PelvaniaContractDrawCardAdapter()
        private var lastRenderKey: String? = null

        init {
            LayoutInflater.from(context).inflate(R.layout.view_pelvania_contract_draw_grid, this, true)
            recyclerView = requireViewById(R.id.pelvania_contract_card_grid)
            // Two columns over six cards make three rows.
            recyclerView.layoutManager = GridLayoutManager(context, 2)
            recyclerView.adapter = cardAdapter
            recyclerView.setHasFixedSize(false)
            // With no item animator, resubmitting cards runs no default change animations.
            recyclerView.itemAnimator = null
            recyclerView.isNestedScrollingEnabled = false
            // Room for six cached holders lets all six cards come back without being rebound.
            recyclerView.setItemViewCacheSize(6)
        }

        fun setCallbacks(
            onCardSelected: (Int) -> Unit,
            onRevealCompleted: (Int) -> Unit,
        ) {
            cardAdapter.onCardSelected = onCardSelected
            cardAdapter.onRevealCompleted = onRevealCompleted
        }

        fun render(
            cards: List<PelvaniaContractFlipCard>,
            facePreloaded: Boolean,
            selectionEnabled: Boolean,
            loadingPosition: Int?,
            selectedPosition: Int?,
            revealPosition: Int?,
            revealToken: String?,
        ) {
            // Any list size other than 6 throws IllegalArgumentException before anything is
            // submitted.
            require(cards.size == 6) { "The contract draw grid must contain exactly six cards" }
            // Skip resubmitting when nothing that affects the grid has changed.
            val renderKey = buildString {
                append(facePreloaded).append('|')
                append(selectionEnabled).append('|')
                append(loadingPosition).append('|')
                append(selectedPosition).append('|')
                append(revealPosition).append('|')
                append(revealToken)
                // Null fields append as the text "null", so a missing face still adds to the key.
                cards.forEach { card ->
                    append('|')
                    append(card.id).append(':')
                    append(card.cardNumber).append(':')
                    append(card.holderName).append(':')
                    append(card.face?.id).append(':')
                    append(card.face?.imageUrl).append(':')
                    append(card.faceTitle).append(':')
                    append(card.allowBundledFaceFallback)
                }
            }
            // A matching key also skips the reveal post below. Changing revealToken forces a fresh
            // submit and a fresh reveal.
            if (renderKey == lastRenderKey) return
            lastRenderKey = renderKey
            cardAdapter.submit(
                cards = cards,
                selectionEnabled = selectionEnabled,
                loadingPosition = loadingPosition,
                selectedPosition = selectedPosition,
                revealPosition = revealPosition,
                revealToken = revealToken,
            )
            if (revealPosition != null) {
                // The reveal is posted rather than run straight away, so the adapter's new binding
                // has reached the RecyclerView before revealSelectedCard looks for the holder.
                recyclerView.post { cardAdapter.revealSelectedCard(recyclerView) }
            }
        }
    }
