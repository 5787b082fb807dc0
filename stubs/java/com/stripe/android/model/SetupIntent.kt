// A stand-in for Stripe Android's SetupIntent: a card setup and the payment method it saved.
package com.stripe.android.model

data class SetupIntent(
    override val id: String?,
    override val clientSecret: String?,
    override val status: StripeIntent.Status?,
    val paymentMethodId: String? = null
) : StripeIntent
