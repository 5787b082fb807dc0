package com.selmevik.model.datamodal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A sub-service of a Service, also used for a request's detail rows and for the provider's own
 * prices. serviceSelected is screen state only, so Gson skips it.
 */
data class SubService(
    @SerializedName("_id")
    val id: String? = null,
    @SerializedName("sub_service_id")
    val subServiceId: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("price")
    val price: Double? = null,
    @SerializedName("fixed_price")
    var fixedPrice: Double? = null,
    @SerializedName("fixed_price_hour")
    var fixedPriceHour: Double? = null,
    @SerializedName("extra_price_for_hour")
    var extraPriceForHour: Double? = null,
    @SerializedName("price_type")
    var priceType: Int? = null,
    @Transient
    var serviceSelected: Boolean? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(subServiceId)
        parcel.writeString(name)
        parcel.writeValue(price)
        parcel.writeValue(fixedPrice)
        parcel.writeValue(fixedPriceHour)
        parcel.writeValue(extraPriceForHour)
        parcel.writeValue(priceType)
        parcel.writeValue(serviceSelected)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SubService> {
        override fun createFromParcel(parcel: Parcel): SubService {
            return SubService(parcel)
        }

        override fun newArray(size: Int): Array<SubService?> {
            return arrayOfNulls(size)
        }
    }
}
