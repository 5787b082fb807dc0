/*
 * Feeds a list of (Int, String) pairs to an AdapterView such as a spinner, showing each pair's
 * string in an inflated row and recycling rows through a holder kept in the view tag.
 */
package com.selmevik.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.elluminatiinc.eservices.provider.R

class ServicePriceTypeAdapter(
    private val priceList: ArrayList<Pair<Int, String>>, private val context: Context
) : BaseAdapter() {
    override fun getItem(position: Int): Pair<Int, String> {
        return priceList[position]
    }

    override fun getCount(): Int {
        return priceList.size
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the row id.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: SpinnerViewHolder
        val v: View?
        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(R.layout.item_service_price_type, null)
            holder = SpinnerViewHolder(v)
            v?.tag = holder
        } else {
            v = convertView
            holder = v.tag as SpinnerViewHolder
        }
        holder.label?.text = priceList[position].second
        return v!!
    }

    inner class SpinnerViewHolder(view: View?) {
        val label: TextView? = view?.findViewById(R.id.tvServicePriceType)
    }
}
