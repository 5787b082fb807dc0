package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Earning
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class EarningResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("earning")
	val earning: Earning? = null,

	@field:SerializedName("message")
	val message: String? = null
)
