package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.City
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class CityResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("city_list")
	val cityList: List<City>? = null,

	@field:SerializedName("message")
	val message: String? = null
)
