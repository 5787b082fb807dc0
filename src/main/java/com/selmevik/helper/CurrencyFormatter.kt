package com.selmevik.helper

import android.content.Context
import android.text.TextUtils
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * An utility class to format the currency.
 */
internal class CurrencyFormatter private constructor(context: Context) {

    /**
     * Holds the currency code of the last successful locale lookup; empty until then, so the first
     * non-empty code always triggers a scan.
     */
    private var currencyCode: String? = ""

    private var locale: Locale? = null

    /**
     * Defaults give an en_US locale until a currency lookup or a language change replaces them.
     */
    private var country = "US"

    private var language = "en"

    private val prefs: PreferenceStore

    companion object {

        @Volatile
        private var instance: CurrencyFormatter? = null

        /**
         * Returns the single instance of [CurrencyFormatter] if instance is not null else it will create a new
         * instance of [CurrencyFormatter] and assign it to [instance].
         */
        fun getInstance(context: Context): CurrencyFormatter {
            var formatter = instance

            if (formatter == null) {
                synchronized(this) {
                    formatter = instance ?: CurrencyFormatter(context)
                    instance = formatter
                }
            }

            return formatter!!
        }
    }

    init {
        this.prefs = PreferenceStore.getInstance(context)
    }

    /**
     * Returns the instance of formatted currency.
     */
    fun getCurrencyFormat(code: String?): NumberFormat {
        if (TextUtils.isEmpty(code)) {
            // An empty or null code reuses the cached locale, built lazily as en_US if none exists
            // yet.
            if (locale == null) locale = Locale(language, country)
            return NumberFormat.getCurrencyInstance(locale)
        }

        // The locale scan runs only when the code differs from the last matched one. If nothing
        // matched, currencyCode is unchanged and the next call scans again.
        if (!TextUtils.equals(currencyCode, code)) {
            val list: Array<Locale> = NumberFormat.getAvailableLocales()
            var matchedLocale: Locale? = null
            for (availableLocale in list) {
                val currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance(availableLocale)
                val currency: Currency = currencyFormat.currency
                // The first available locale using this currency wins; later locales with the same
                // currency are never considered.
                if (TextUtils.equals(code, currency.currencyCode)) {
                    currencyCode = code
                    matchedLocale = availableLocale
                    break
                }
            }

            // With no match, country keeps its previous value.
            if (matchedLocale != null) {
                val localeName = matchedLocale?.toString()?.substringBefore("_#")
                // The country is the second segment of the locale string, after the language; a
                // variant or script after it is dropped, e.g. "ja_JP" gives "JP", "se_NO_#Latn" and
                // "no_NO_NY" give "NO".
                if (localeName?.contains("_") == true) {
                    val values: List<String> = localeName.split("_".toRegex()).take(2)
                    var index = -1

                    // Finding the index of last string which is not empty.
                    for (i in values.size - 1 downTo 0) {
                        if (values[i].isNotEmpty()) {
                            index = i
                            break
                        }
                    }

                    var tempVal: List<String> = emptyList()
                    if (index >= 0) tempVal = values.take(index + 1)
                    if (tempVal.isNotEmpty()) country = tempVal[tempVal.size - 1]
                } else {
                    country = localeName!!
                }
            }

            // The currency's country is paired with the app language, e.g. code "JPY" with
            // language "en" gives en_JP.
            locale = Locale(language, country)
        }

        // The language is re-read from preferences on every call, so a language change applies
        // even when the code is unchanged.
        if (!TextUtils.equals(language, prefs.language)) {
            language = prefs.language.toString()
            locale = Locale(language, country)
        }

        return NumberFormat.getCurrencyInstance(locale)
    }
}
