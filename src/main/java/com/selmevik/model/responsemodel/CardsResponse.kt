package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Card
import com.google.gson.annotations.SerializedName

/**
 * Shared by the card list and both Stripe intent calls. success is read as a plain Boolean, so a
 * reply without it counts as false.
 */
data class CardsResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean = false,

	@field:SerializedName("cards")
	val cards: List<Card>? = null,

	@field:SerializedName("wallet")
	val wallet: Double? = null,

	@field:SerializedName("wallet_currency_code")
	val walletCurrencyCode: String? = null,

	@field:SerializedName("payment_method")
	val paymentMethod: String? = null,

	@field:SerializedName("client_secret")
	val clientSecret: String? = null,

	@field:SerializedName("message")
	val message: String? = null
)
