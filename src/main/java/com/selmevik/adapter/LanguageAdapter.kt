package com.selmevik.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import io.reactivex.subjects.PublishSubject

class LanguageAdapter(context: Context) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * langCode and langName are parallel arrays, both read on first access as plain strings, so no
     * typed array is left to recycle. The same index in each must describe the same language.
     */
    val langCode: Array<String> by lazy {
        context.resources.getStringArray(R.array.language_code)
    }

    val langName: Array<String> by lazy {
        context.resources.getStringArray(R.array.language_name)
    }
    val languageSelections = PublishSubject.create<Pair<String, String>>()

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.languageName.text = langName[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return LanguageViewHolder(view)
    }

    /**
     * The row count comes from the names, so langCode needs at least as many entries.
     */
    override fun getItemCount() = langName.size

    inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val divider: View = itemView.findViewById(R.id.viewDiv)
        val languageName: TextView = itemView.findViewById(R.id.tvLanguageName)


        init {
            // Emits (name, code) of the tapped language
            languageName.setOnClickListener {
                // Uses the position at click time.
                languageSelections.onNext(
                    Pair(
                        langName[adapterPosition],
                        langCode[adapterPosition]
                    )
                )
            }
        }
    }
}
