package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.ServiceRequest
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class ServiceRequestResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("service_request_list")
	val serviceRequestList: List<ServiceRequest>? = null,

	@field:SerializedName("is_provider_approved")
	val isProviderApproved: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
)
