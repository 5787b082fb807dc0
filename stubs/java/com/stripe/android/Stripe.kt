// A stand-in for Stripe Android's Stripe: a billing stand-in that answers unpaid. confirmPayment
// and confirmSetupIntent start PaymentRelayActivity for a result (under PAYMENT_REQUEST_CODE /
// SETUP_REQUEST_CODE), as the real SDK relays its outcome; onPaymentResult / onSetupResult then
// report the intent as never confirmed (status RequiresPaymentMethod, outcome CANCELED, no saved
// payment method) unless a test has set testOutcome.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.ConfirmSetupIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.SetupIntent
import com.stripe.android.model.StripeIntent
import com.stripe.android.view.PaymentRelayActivity
import java.util.UUID

class Stripe(context: Context, publishableKey: String) {

    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        activity.startActivityForResult(
            relayIntent(activity, confirmPaymentIntentParams.clientSecret, confirmPaymentIntentParams.paymentMethodId),
            PAYMENT_REQUEST_CODE
        )
    }

    fun confirmSetupIntent(fragment: Fragment, confirmSetupIntentParams: ConfirmSetupIntentParams) {
        // The payment method id is made up here, pm_ and 24 random hex digits, where Stripe
        // reports the one the setup saved.
        fragment.startActivityForResult(
            relayIntent(fragment.requireContext(), confirmSetupIntentParams.clientSecret, "pm_" + UUID.randomUUID().toString().replace("-", "").take(24)),
            SETUP_REQUEST_CODE
        )
    }

    /** True when data is the result of a confirmPayment; the callback then gets the PaymentIntent. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        // The callback runs before this returns, while Stripe calls it later, after fetching the
        // intent from its API.
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val clientSecret = data.getStringExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET)
        if (clientSecret == null) {
            callback.onError(IllegalArgumentException("The payment result names no PaymentIntent"))
            return true
        }
        val status = confirmedStatus()
        // The id is cut from the client secret, so pi_1_secret_x gives pi_1, not fetched from the
        // API.
        val intent = PaymentIntent(
            id = clientSecret.substringBefore("_secret_"),
            clientSecret = clientSecret,
            status = status,
            paymentMethodId = data.getStringExtra(PaymentRelayActivity.EXTRA_PAYMENT_METHOD_ID)
        )
        callback.onSuccess(PaymentIntentResult(intent, outcomeOf(status)))
        return true
    }

    /** True when data is the result of a confirmSetupIntent; the callback then gets the SetupIntent. */
    fun onSetupResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<SetupIntentResult>): Boolean {
        if (requestCode != SETUP_REQUEST_CODE || data == null) return false
        val clientSecret = data.getStringExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET)
        if (clientSecret == null) {
            callback.onError(IllegalArgumentException("The setup result names no SetupIntent"))
            return true
        }
        val status = confirmedStatus()
        val intent = SetupIntent(
            id = clientSecret.substringBefore("_secret_"),
            clientSecret = clientSecret,
            status = status,
            paymentMethodId = if (status == StripeIntent.Status.Succeeded) data.getStringExtra(PaymentRelayActivity.EXTRA_PAYMENT_METHOD_ID) else null
        )
        callback.onSuccess(SetupIntentResult(intent, outcomeOf(status)))
        return true
    }

    private fun relayIntent(context: Context, clientSecret: String, paymentMethodId: String?): Intent =
        Intent(context, PaymentRelayActivity::class.java)
            .putExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET, clientSecret)
            .putExtra(PaymentRelayActivity.EXTRA_PAYMENT_METHOD_ID, paymentMethodId)

    private fun confirmedStatus(): StripeIntent.Status = testOutcome ?: StripeIntent.Status.RequiresPaymentMethod

    private fun outcomeOf(status: StripeIntent.Status): Int = when (status) {
        StripeIntent.Status.Succeeded -> PaymentIntentResult.Outcome.SUCCEEDED
        StripeIntent.Status.RequiresPaymentMethod, StripeIntent.Status.Canceled -> PaymentIntentResult.Outcome.CANCELED
        else -> PaymentIntentResult.Outcome.UNKNOWN
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        const val SETUP_REQUEST_CODE = 50001

        /**
         * Stand-in only, set only by tests: the status a confirmation (payment or card setup) ends
         * in; null = never confirmed.
         */
        @JvmStatic
        var testOutcome: StripeIntent.Status? = null
    }
}
