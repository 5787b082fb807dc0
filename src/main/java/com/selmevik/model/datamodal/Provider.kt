package com.selmevik.model.datamodal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson model of the signed-in provider account. Every field is nullable because any JSON key may
 * be missing. A social sign-in also builds one, with the social account's id in id.
 */
class Provider(

    @SerializedName("_id")
    val id: String? = null,

    @SerializedName("server_token")
    val serverToken: String? = null,

    @SerializedName("wallet_currency_code")
    val walletCurrencyCode: String? = null,

    @SerializedName("image_url")
    val imageUrl: String? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("country_phone_code")
    val countryPhoneCode: String? = null,

    @SerializedName("phone")
    val phone: String? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("social_ids")
    val socialIds: List<String>? = null,

    @SerializedName("wallet")
    val wallet: Double? = null,

    @SerializedName("is_approved")
    var isApproved: Boolean? = null

) : Parcelable {

    /**
     * Reads each field in the order writeToParcel writes it.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.createStringArrayList(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Boolean::class.java.classLoader) as Boolean?
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(serverToken)
        dest.writeString(walletCurrencyCode)
        dest.writeString(imageUrl)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(email)
        dest.writeString(countryPhoneCode)
        dest.writeString(phone)
        dest.writeString(description)
        // writeStringList keeps a null list apart from an empty one, which the profile screen
        // tells apart.
        dest.writeStringList(socialIds)
        dest.writeValue(wallet)
        dest.writeValue(isApproved)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Provider> = object : Parcelable.Creator<Provider> {
            override fun createFromParcel(source: Parcel): Provider = Provider(source)
            override fun newArray(size: Int): Array<Provider?> = arrayOfNulls(size)
        }
    }
}
