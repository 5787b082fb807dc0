// A stand-in for Stripe Android's PaymentMethodCreateParams: the card a CardInputWidget holds,
// kept only as its last four digits and expiry (the full number and the CVC are not kept).
package com.stripe.android.model

data class PaymentMethodCreateParams(
    val type: String,
    val last4: String,
    val expiryMonth: Int,
    val expiryYear: Int
)
