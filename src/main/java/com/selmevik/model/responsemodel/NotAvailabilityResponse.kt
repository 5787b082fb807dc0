package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.NotAvailability
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class NotAvailabilityResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("not_availability_list")
	val notAvailabilityList: List<NotAvailability>? = null,

	@field:SerializedName("message")
	val message: String? = null
)
