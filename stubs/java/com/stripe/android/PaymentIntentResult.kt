// A stand-in for Stripe Android's PaymentIntentResult: the PaymentIntent after a confirmation and
// its outcome.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent, val outcome: Int = Outcome.UNKNOWN) {
    object Outcome {
        const val UNKNOWN = 0
        const val SUCCEEDED = 1
        const val FAILED = 2
        const val CANCELED = 3
        const val TIMEDOUT = 4
    }
}
