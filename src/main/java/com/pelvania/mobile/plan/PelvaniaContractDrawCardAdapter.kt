/*
 * Shows a row of flip cards for a draw. `submit` replaces the whole state, and binding then sets
 * each card's face, click rules and accessibility text from it. `revealSelectedCard` flips the
 * card at `revealPosition`. It retries while that card's holder is not laid out yet, and it arms a
 * timed fallback. The flip listener, the fallback timer and the already-on-back case all report
 * through `deliverRevealCompletion`. That function calls `onRevealCompleted` once, until `submit`
 * brings a new reveal token or position.
 */
package com.pelvania.mobile.plan

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.pelvania.mobile.R
import com.wajahatkarim3.easyflipview.EasyFlipView

class PelvaniaContractDrawCardAdapter(
) : RecyclerView.Adapter<PelvaniaContractDrawCardAdapter.CardViewHolder>() {
    private var cards: List<PelvaniaContractFlipCard> = emptyList()
    private var selectionEnabled: Boolean = false
    /**
     * While non-null, taps neither select nor flip back, and this position is announced as
     * confirming.
     */
    private var loadingPosition: Int? = null
    private var selectedPosition: Int? = null
    private var revealPosition: Int? = null
    private var revealToken: String? = null
    /**
     * Set when the reveal flip animation starts, so rebinding keeps that card on its back and the
     * delayed fallback knows a flip is pending.
     */
    private var revealTriggered: Boolean = false
    /**
     * Guards `onRevealCompleted` so it fires once per reveal token and position.
     */
    private var revealCompletionDelivered = false
    /**
     * Receives the card id, not the adapter position, while `onRevealCompleted` receives a
     * position.
     */
    var onCardSelected: (Int) -> Unit = {}
    var onRevealCompleted: (Int) -> Unit = {}

    init {
        // Ids come from `card.id` in `getItemId`, so card ids should be distinct within one
        // submitted list.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = cards[position].id.toLong()

    fun submit(
        cards: List<PelvaniaContractFlipCard>,
        selectionEnabled: Boolean,
        loadingPosition: Int?,
        selectedPosition: Int?,
        revealPosition: Int?,
        revealToken: String?,
    ) {
        // Resubmitting the same token and position keeps both flags, so a reveal that already
        // completed is neither replayed nor reported again.
        if (
            this.revealToken != revealToken ||
            this.revealPosition != revealPosition
        ) {
            revealTriggered = false
            revealCompletionDelivered = false
        }
        this.cards = cards
        this.selectionEnabled = selectionEnabled
        this.loadingPosition = loadingPosition
        this.selectedPosition = selectedPosition
        this.revealPosition = revealPosition
        this.revealToken = revealToken
        // Everything is rebound because any change in selection, loading or reveal alters the look
        // and clickability of several cards.
        notifyDataSetChanged()
    }

    fun revealSelectedCard(recyclerView: RecyclerView, retryCount: Int = 0) {
        val position = revealPosition ?: return
        // Returns when no reveal is pending, when one is already running or done, or when the
        // position is outside the current list.
        if (revealCompletionDelivered || revealTriggered || position !in cards.indices) return
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? CardViewHolder
        if (holder == null) {
            // The holder may not be laid out yet; retry a few times before falling back.
            if (retryCount < 3) {
                // With `retryCount` 0, 1 and 2 the check is re-posted. At 3 it stops posting and
                // only the fallback check remains.
                recyclerView.post {
                    revealSelectedCard(recyclerView, retryCount + 1)
                }
            } else if (
                pelvaniaContractRevealFallbackNeeded(
                    retryCount,
                    revealCompletionDelivered,
                )
            ) {
                deliverRevealCompletion(position)
            }
            return
        }
        // A card already showing its back completes at once, without animating.
        if (holder.flipView.isBackSide) {
            deliverRevealCompletion(position)
            return
        }
        // Set before flipping so the flip listener and any rebind see the reveal as started.
        revealTriggered = true
        holder.flipView.flipTheView()
        // Completes the reveal after 1.2 seconds if the flip listener has not already done so.
        recyclerView.postDelayed(
            {
                if (revealTriggered && !revealCompletionDelivered) {
                    deliverRevealCompletion(position)
                }
            },
            1_200L,
        )
    }

    private fun deliverRevealCompletion(position: Int) {
        // Runs from the listener, the timer and the direct paths alike, so only the first caller
        // fires the callback.
        if (revealCompletionDelivered) return
        revealCompletionDelivered = true
        onRevealCompleted(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pelvania_contract_draw_card, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        val wasFlippedBack = holder.flipView.isBackSide
        // A recycled holder may still show its back, so it is reset to the front without animation
        // before new data is bound, unless it holds the card whose reveal has already started.
        val keepRevealed = revealPosition == position && (revealTriggered || revealCompletionDelivered)
        if (wasFlippedBack && !keepRevealed) holder.flipView.flipTheView(false)
        // Touch never flips directly; flips happen only through the click listener or the reveal
        // code.
        holder.flipView.setFlipOnTouch(false)
        holder.flipView.setFlipEnabled(true)
        holder.cardNumber.text = card.cardNumber
        holder.holderName.text = card.holderName
        holder.faceImage.contentDescription = "${card.cardNumber}资产卡卡面"
        holder.bindFace(card.face, card.allowBundledFaceFallback)

        val loading = loadingPosition == position
        val selected = selectedPosition == position
        // Only the selected card can be flipped back, and only after selection has closed and
        // nothing is loading.
        val canFlipBack = !selectionEnabled && selected && !loading
        // Disabled items also drop clickability and focus, so they are skipped by taps and
        // accessibility focus.
        holder.itemView.isEnabled = selectionEnabled || canFlipBack
        holder.itemView.isClickable = holder.itemView.isEnabled
        holder.itemView.isFocusable = holder.itemView.isEnabled
        // Branch order matters: a loading card reads as confirming even while selection is
        // enabled.
        holder.itemView.contentDescription = when {
            loading -> "第${card.id}张卡背，正在确认"
            selectionEnabled -> "第${card.id}张卡背，点击选择"
            selected -> "第${card.id}张卡面，点击翻回卡背"
            else -> "第${card.id}张卡背，未选择"
        }
        ViewCompat.setStateDescription(
            holder.itemView,
            when {
                loading -> "确认中"
                selected && !selectionEnabled -> "已揭晓"
                else -> null
            },
        )
        holder.itemView.setOnClickListener {
            // The position is read at click time because the holder may have been rebound or moved
            // since this bind.
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val currentCard = cards[adapterPosition]
            if (selectionEnabled && loadingPosition == null) {
                onCardSelected(currentCard.id)
            } else if (!selectionEnabled && selectedPosition == adapterPosition && loadingPosition == null) {
                holder.flipView.flipTheView()
            }
        }
        // Every bind of the reveal position posts an attempt; repeats stop at the
        // `revealTriggered` and completion checks.
        if (revealPosition == position) {
            holder.itemView.post {
                (holder.itemView.parent as? RecyclerView)?.let(::revealSelectedCard)
            }
        }
        holder.flipView.setOnFlipListener { _, newCurrentSide ->
            val adapterPosition = holder.bindingAdapterPosition
            // A flip to the back completes the reveal only for the selected card after selection
            // has closed and nothing is loading.
            if (
                newCurrentSide == EasyFlipView.FlipState.BACK_SIDE &&
                !selectionEnabled &&
                selectedPosition == adapterPosition &&
                loadingPosition == null
            ) {
                deliverRevealCompletion(adapterPosition)
            }
        }
    }

    override fun getItemCount(): Int = cards.size

    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val flipView: EasyFlipView = itemView.requireViewById(R.id.pelvania_contract_easy_flip_view)
        val faceImage: ImageView = itemView.requireViewById(R.id.pelvania_contract_card_face_image)
        val facePlaceholder: TextView = itemView.requireViewById(R.id.pelvania_contract_card_face_placeholder)
        val cardNumber: TextView = itemView.requireViewById(R.id.pelvania_contract_card_number)
        val holderName: TextView = itemView.requireViewById(R.id.pelvania_contract_card_holder_name)

        fun bindFace(face: PelvaniaContractCardFace?, allowBundledFallback: Boolean) {
            // The bundled asset is used only when the card allows it; otherwise `bitmap` and
            // `placeholder` stay null.
            val assetName = face?.takeIf { allowBundledFallback }?.localFace
            val bitmap: Bitmap? = assetName?.let(::cachedPelvaniaContractAssetCardFaceBitmap)
            val placeholder: Drawable? = bitmap?.let { BitmapDrawable(itemView.resources, it) }
            // A blank or whitespace-only URL counts as no URL.
            val imageUrl = face?.imageUrl
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            val remoteImage = imageUrl?.let { cachedPelvaniaContractRemoteCardFaceDrawable(itemView.context, it) }

            // Clears the recycled holder's previous face before any new image arrives.
            faceImage.setImageDrawable(null)
            when {
                // A remote URL takes priority over the bundled bitmap. When that URL has no cached
                // drawable, Coil loads it, with the bundled bitmap shown while loading or on
                // failure.
                remoteImage != null || imageUrl != null -> {
                    faceImage.visibility = View.VISIBLE
                    facePlaceholder.visibility = View.GONE
                    if (remoteImage != null) {
                        faceImage.setImageDrawable(remoteImage)
                    } else {
                        Coil.imageLoader(faceImage.context).enqueue(
                            ImageRequest.Builder(faceImage.context)
                                .data(imageUrl)
                                .target(faceImage)
                                .allowHardware(false)
                                .crossfade(false)
                                .placeholder(placeholder)
                                .error(placeholder)
                                .fallback(placeholder)
                                .build(),
                        )
                    }
                }
                bitmap != null -> {
                    faceImage.visibility = View.VISIBLE
                    facePlaceholder.visibility = View.GONE
                    faceImage.setImageBitmap(bitmap)
                }
                else -> {
                    faceImage.visibility = View.GONE
                    facePlaceholder.visibility = View.VISIBLE
                }
            }
        }

    }
}
