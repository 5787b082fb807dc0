package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Service
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class ServicesResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("service_list")
	val serviceList: List<Service>? = null,

	@field:SerializedName("selected_services")
	val selectedServices: List<Service>? = null,

	@field:SerializedName("message")
	val message: String? = null
)
