/*
 * Service holds one service's data as Gson maps it from JSON, and it is Parcelable so Android can
 * pass it between components. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order. CREATOR connects that constructor to the framework. subServicePriceList is
 * never written, so after a parcel round trip it always comes back null.
 */
package com.selmevik.model.datamodal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Service(
    @SerializedName("sub_service_list") var subServiceList: List<SubService>? = null,
    @SerializedName("is_include_tax") val isIncludeTax: Boolean? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("service_id") val serviceId: String? = null,
    @SerializedName("is_provider_can_set_price") val isProviderCanSetPrice: Boolean? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("tax") val tax: Double? = null,
    @SerializedName("_id") val id: String? = null,
    @SerializedName("service_price_id") val servicePriceId: String? = null,
    @SerializedName("country_id") val countryId: String? = null,
    @SerializedName("city_id") val cityId: String? = null,
    @SerializedName("sub_services_price") var subServicePriceList: List<SubService>? = null,

    ) : Parcelable {
    /**
     * Reads the fields back in the exact order writeToParcel writes them. The nullable Booleans
     * and the Double go through readValue, so a stored null stays null, and the safe cast gives
     * null for any non-matching value.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(SubService),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        // subServicePriceList is not written to the parcel
        null
    )

    /**
     * Writes twelve fields and leaves out subServicePriceList, which the constructor matches by
     * passing null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeTypedList writes each SubService through that class's own Parcelable write and
        // pairs with createTypedArrayList(SubService) on read. A null list is read back as null.
        parcel.writeTypedList(subServiceList)
        // writeValue records a type tag, so null, true and false all survive, which a plain
        // boolean write could not keep.
        parcel.writeValue(isIncludeTax)
        parcel.writeString(imageUrl)
        parcel.writeString(serviceId)
        parcel.writeValue(isProviderCanSetPrice)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeValue(tax)
        parcel.writeString(id)
        parcel.writeString(servicePriceId)
        parcel.writeString(countryId)
        parcel.writeString(cityId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The framework looks for a companion named CREATOR to rebuild single Service instances and
     * arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<Service> {
        override fun createFromParcel(parcel: Parcel): Service {
            return Service(parcel)
        }

        override fun newArray(size: Int): Array<Service?> {
            return arrayOfNulls(size)
        }
    }

}
