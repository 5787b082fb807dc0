package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Country
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class CountryResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("country_list")
	val countryList: List<Country>? = null,

	@field:SerializedName("message")
	val message: String? = null
)
