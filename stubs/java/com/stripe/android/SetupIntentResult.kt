// A stand-in for Stripe Android's SetupIntentResult: the SetupIntent after a card setup and its
// outcome.
package com.stripe.android

import com.stripe.android.model.SetupIntent

class SetupIntentResult(val intent: SetupIntent, val outcome: Int = PaymentIntentResult.Outcome.UNKNOWN)
