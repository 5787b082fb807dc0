// A stand-in for Stripe Android's PaymentIntent.
package com.stripe.android.model

data class PaymentIntent(
    override val id: String?,
    override val clientSecret: String?,
    override val status: StripeIntent.Status?,
    val paymentMethodId: String? = null
) : StripeIntent
