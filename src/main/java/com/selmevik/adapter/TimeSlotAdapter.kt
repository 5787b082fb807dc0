/*
 * Lists hour slots that can be toggled on and off, with selection kept in each TimeSlots object.
 * setTimeSlots supplies the list and redraws it, and onBindViewHolder shows or collapses each slot
 * according to the mode passed to the constructor. context is set in onCreateViewHolder before any
 * bind uses it.
 */
package com.selmevik.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.selmevik.model.datamodal.TimeSlots

/**
 * Shows selectable hour slots. With the flag set only hours up to 12 are shown,
 * otherwise only the later hours, labelled with 12 subtracted.
 */
class TimeSlotAdapter constructor(private val twelveHourMode: Boolean) :
    RecyclerView.Adapter<TimeSlotAdapter.TimeSlotViewHolder>() {

    private var timeSlots: ArrayList<TimeSlots>? = null
    private lateinit var context: Context

    /**
     * A hidden slot is also shrunk to zero size, so it leaves no gap. A shown slot is given back
     * its square 48dp size, because a recycled view may have been shrunk earlier.
     */
    private fun applySize(view: View, gone: Boolean) {
        if (gone) {
            view.visibility = View.GONE
            view.layoutParams.width = 0
            view.layoutParams.height = 0
        } else {
            view.visibility = View.VISIBLE
            val size = context.resources.getDimensionPixelSize(R.dimen.activity_margin_48dp)
            view.layoutParams.width = size
            view.layoutParams.height = size
        }
    }

    override fun onBindViewHolder(holder: TimeSlotAdapter.TimeSlotViewHolder, position: Int) {
        val slot = timeSlots?.get(position)
        // The background follows the slot's stored flag, so selection survives scrolling and
        // rebinding.
        if (slot?.isSelected == true) {
            holder.timeText.background = AppCompatResources.getDrawable(context, R.drawable.shape_calendar_today)
        } else {
            holder.timeText.background = null
        }

        holder.itemView.setOnClickListener {
            // The tap flips the flag on the shared slot object, and several slots can be selected
            // at once.
            slot?.isSelected = slot?.isSelected != true
            if (slot?.isSelected == true) {
                holder.timeText.background = AppCompatResources.getDrawable(context, R.drawable.shape_calendar_today)
            } else {
                holder.timeText.background = null
            }
        }

        // For example, hour 15 is collapsed in twelve-hour mode and is shown as "3" otherwise.
        // Hour 12 is shown as "12" in twelve-hour mode and is collapsed otherwise.
        if (twelveHourMode) {
            applySize(holder.itemView, (slot?.hour ?: 0) > 12)
            holder.timeText.text = "${slot?.hour}"
        } else {
            applySize(holder.itemView, (slot?.hour ?: 0) <= 12)
            holder.timeText.text = "${(slot?.hour ?: 0) - 12}"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotAdapter.TimeSlotViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time, parent, false)
        return TimeSlotViewHolder(view)
    }

    /**
     * Keeps the list it is given, so selection toggles change the caller's TimeSlots objects.
     * Every row is then rebound.
     */
    fun setTimeSlots(timeSlots: ArrayList<TimeSlots>?) {
        this.timeSlots = timeSlots
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return timeSlots?.size ?: 0
    }

    inner class TimeSlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val timeText: TextView = itemView.findViewById(R.id.time)
    }
}
