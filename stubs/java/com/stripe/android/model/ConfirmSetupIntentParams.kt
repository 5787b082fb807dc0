// A stand-in for Stripe Android's ConfirmSetupIntentParams: which SetupIntent (by client secret)
// to confirm with which new card.
package com.stripe.android.model

class ConfirmSetupIntentParams private constructor(
    val paymentMethodCreateParams: PaymentMethodCreateParams,
    val clientSecret: String
) {
    companion object {
        @JvmStatic
        fun create(paymentMethodCreateParams: PaymentMethodCreateParams, clientSecret: String): ConfirmSetupIntentParams =
            ConfirmSetupIntentParams(paymentMethodCreateParams, clientSecret)
    }
}
