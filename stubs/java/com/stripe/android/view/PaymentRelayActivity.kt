// A stand-in for Stripe Android's PaymentRelayActivity: finishes at once with RESULT_OK and the
// extras of the intent (payment or card setup) it was started for, which Stripe.onPaymentResult /
// onSetupResult read. (On a device it needs a manifest entry, as the real SDK's merged manifest
// gives it.)
package com.stripe.android.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class PaymentRelayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent().putExtras(intent.extras ?: Bundle()))
        finish()
    }

    companion object {
        const val EXTRA_CLIENT_SECRET = "client_secret"
        const val EXTRA_PAYMENT_METHOD_ID = "payment_method_id"
    }
}
