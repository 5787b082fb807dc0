// A stand-in for Stripe Android's PaymentConfiguration: keeps the publishable key.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            // Memory only, while Stripe also persists it to SharedPreferences.
            instance = PaymentConfiguration(publishableKey)
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
    }
}
