package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Card
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class AddCardResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("card")
	val card: Card? = null,

	@field:SerializedName("message")
	val message: String? = null
)
