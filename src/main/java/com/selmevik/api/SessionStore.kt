package com.selmevik.api

import android.content.Context
import com.selmevik.helper.PreferenceStore
import com.selmevik.model.datamodal.CityDetail
import com.selmevik.model.datamodal.Company
import com.selmevik.model.datamodal.Provider
import com.selmevik.model.singletone.SaveData
import java.text.DecimalFormat

object SessionStore {

    private val singleDigitFormat: DecimalFormat by lazy {
        DecimalFormat("0.0")
    }

    val twoDigitFormat: DecimalFormat by lazy {
        DecimalFormat("0.00")
    }

    /** The image server's address: a setting whose default is the live server. */
    var imageBaseUrl = "https://backend.example/"

    fun buildUrl(endpoint: String?): String {
        return "$imageBaseUrl$endpoint"
    }

    // Resets stored preferences, then stores the provider's token and id and the session data.
    fun saveSession(context: Context, provider: Provider?, company: Company?, cityDetail: CityDetail?) {
        val preferences = PreferenceStore.getInstance(context)
        // Clearing first resets the token and id. With a null provider, they are stored as null.
        preferences.clearSession()
        preferences.serverToken = provider?.serverToken
        preferences.providerId = provider?.id
        SaveData.provider = provider
        SaveData.company = company
        SaveData.currencyCode = provider?.walletCurrencyCode
        // With a null cityDetail, the previous SaveData value is left as it was rather than
        // cleared.
        if (cityDetail != null) {
            SaveData.cityDetail = cityDetail
        }
    }
}
