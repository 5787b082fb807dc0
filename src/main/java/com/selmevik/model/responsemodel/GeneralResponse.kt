package com.selmevik.model.responsemodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The plain reply of calls that return no payload. It is Parcelable because the feedback screen
 * hands it back to its caller in an Intent.
 */
data class GeneralResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("message")
	val message: String? = null
) : Parcelable {

	constructor(parcel: Parcel) : this(
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readString()
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(code)
		parcel.writeValue(success)
		parcel.writeString(message)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<GeneralResponse> {
		override fun createFromParcel(parcel: Parcel): GeneralResponse {
			return GeneralResponse(parcel)
		}

		override fun newArray(size: Int): Array<GeneralResponse?> {
			return arrayOfNulls(size)
		}
	}
}
