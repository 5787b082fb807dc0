package com.selmevik.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.selmevik.model.datamodal.City
import io.reactivex.subjects.PublishSubject

class CityAdapter(private val cities: ArrayList<City?>?) :
    RecyclerView.Adapter<CityAdapter.CityViewHolder>() {

    private val citySubject = PublishSubject.create<City>()

    /**
     * Emits the tapped city. A null entry in the list is shown blank and emits nothing.
     */
    fun getCitySubject(): PublishSubject<City> = citySubject

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
        holder.cityName.text = cities?.get(position)?.cityName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false)
        return CityViewHolder(view)
    }

    // A list that has not loaded yet shows no rows.
    override fun getItemCount() = cities?.size ?: 0

    inner class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cityName: TextView = itemView.findViewById(R.id.tvCityName)

        init {
            itemView.setOnClickListener {
                cities?.getOrNull(adapterPosition)?.let { citySubject.onNext(it) }
            }
        }
    }
}
