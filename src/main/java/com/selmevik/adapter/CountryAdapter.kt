package com.selmevik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.selmevik.model.datamodal.Country
import io.reactivex.subjects.PublishSubject

class CountryAdapter(private val countries: ArrayList<Country?>?) :
    RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    private val countrySubject = PublishSubject.create<Country>()

    /**
     * Emits the tapped country. A null entry in the list is shown blank and emits nothing.
     */
    fun getCountrySubject(): PublishSubject<Country> = countrySubject

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.countryName.text = countries?.get(position)?.countryName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
        return CountryViewHolder(view)
    }

    // A list that has not loaded yet shows no rows.
    override fun getItemCount() = countries?.size ?: 0

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val countryName: TextView = itemView.findViewById(R.id.tvCountryName)

        init {
            itemView.setOnClickListener {
                countries?.getOrNull(adapterPosition)?.let { countrySubject.onNext(it) }
            }
        }
    }
}
