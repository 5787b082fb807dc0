/*
 * ServiceAddress holds an address and its coordinates as Gson maps them from JSON, and it is
 * Parcelable so Android components can pass it around. The Parcel constructor reads eleven fields
 * in the same order writeToParcel writes them. getFormattedAddress joins four of those fields into
 * one display string.
 */
package com.selmevik.model.datamodal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * city, street, floor and zipCode default to "" when built in Kotlin without those arguments, so
 * getFormattedAddress then shows empty parts instead of "null".
 */
data class ServiceAddress(
    @SerializedName("country") val country: String? = null,
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("city") val city: String? = "",
    @SerializedName("street") val street: String? = "",
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("address_name") val addressName: String? = null,
    @SerializedName("floor") val floor: String? = "",
    @SerializedName("country_code_2") val countryCode2: String? = null,
    @SerializedName("zip_code") val zipCode: String? = "",
    @SerializedName("longitude") val longitude: Double? = null
) : Parcelable {
    /**
     * Reading order must match writeToParcel. The "" defaults do not apply here, so a field
     * written as null comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double
    )


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(country)
        parcel.writeString(countryCode)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(street)
        // latitude and longitude use writeValue so a missing coordinate is kept as null rather
        // than turned into 0.0.
        parcel.writeValue(latitude)
        parcel.writeString(addressName)
        parcel.writeString(floor)
        parcel.writeString(countryCode2)
        parcel.writeString(zipCode)
        parcel.writeValue(longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceAddress> {
        override fun createFromParcel(parcel: Parcel): ServiceAddress {
            return ServiceAddress(parcel)
        }

        override fun newArray(size: Int): Array<ServiceAddress?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Joins the parts with ", " and skips none. An empty floor "" with street "S", city "C" and
     * zip "Z" gives ", S, C, Z", and a null part prints as "null".
     */
    fun getFormattedAddress(): String {
        return "$floor, $street, $city, $zipCode"
    }



}
