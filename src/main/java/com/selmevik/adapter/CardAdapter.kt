package com.selmevik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.selmevik.model.datamodal.Card
import io.reactivex.subjects.PublishSubject

/**
 * The provider's saved cards. The list is read on every bind, so changes to it need a notify call
 * before they appear.
 */
class CardAdapter(private val cards: List<Card>) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    /**
     * Emits the tapped card (to make it the default) and the card whose delete was tapped.
     */
    val cardSelections = PublishSubject.create<Card>()
    val cardDeletions = PublishSubject.create<Card>()

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        holder.cardNumber.text =
            holder.itemView.context.getString(R.string.text_stripe_card_number, card.lastFour ?: "")
        holder.cardType.text = card.cardType
        holder.defaultMark.visibility = if (card.isDefault == true) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
        return CardViewHolder(view)
    }

    override fun getItemCount() = cards.size

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardNumber: TextView = itemView.findViewById(R.id.tvCardNumber)
        val cardType: TextView = itemView.findViewById(R.id.tvCardType)
        val defaultMark: TextView = itemView.findViewById(R.id.tvDefaultCard)
        private val delete: TextView = itemView.findViewById(R.id.tvDeleteCard)

        init {
            // Both use the position at click time.
            itemView.setOnClickListener {
                cards.getOrNull(adapterPosition)?.let { cardSelections.onNext(it) }
            }
            delete.setOnClickListener {
                cards.getOrNull(adapterPosition)?.let { cardDeletions.onNext(it) }
            }
        }
    }
}
