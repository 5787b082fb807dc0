package com.selmevik.dialogs.common

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elluminatiinc.eservices.provider.R.id as ViewIds
import com.selmevik.adapter.LanguageAdapter

abstract class LanguageDialog(context: Context) :
    BottomSheetDialog(context, R.style.CustomBottomSheetDialog)  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before findViewById, or the RecyclerView lookup returns null and the !! throws.
        setContentView(R.layout.dialog_language_dialog)

        findViewById<ImageView>(ViewIds.btnDialogClosed)!!.setOnClickListener {
            this.dismiss()
        }

        // Each selected pair is forwarded with first as the name and second as the code. The sheet
        // stays open unless onLanguageSelected dismisses it.
        LanguageAdapter(context).apply {
            languageSelections.subscribe { pair ->
                onLanguageSelected(pair.first, pair.second)
            }
        }.also { adapter ->
            findViewById<RecyclerView>(ViewIds.rcvLanguages)!!.apply {
                this.adapter = adapter
            }
        }

        // Set width to full width
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
    }

    abstract fun onLanguageSelected(name:String, code:String)
}
