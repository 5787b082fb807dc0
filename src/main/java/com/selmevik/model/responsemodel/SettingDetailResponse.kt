package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.CityDetail
import com.selmevik.model.datamodal.Company
import com.selmevik.model.datamodal.Provider
import com.selmevik.model.datamodal.SettingDetail
import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so Gson leaves any key missing from the reply as null.
 */
data class SettingDetailResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("setting_detail")
	val settingDetail: SettingDetail? = null,

	@field:SerializedName("provider")
	val provider: Provider? = null,

	@field:SerializedName("company")
	val company: Company? = null,

	@field:SerializedName("city_detail")
	val cityDetail: CityDetail? = null,

	@field:SerializedName("message")
	val message: String? = null
)
