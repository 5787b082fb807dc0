package com.selmevik.model.datamodal

import com.google.gson.annotations.SerializedName

/**
 * Requests on one day. The server's "_id" is the day's time in milliseconds; date is set by the
 * schedule screen from it.
 */
data class RequestCount(
    @SerializedName("_id")
    val id: Long? = null,
    @SerializedName("date")
    var date: Long? = null,
    @SerializedName("total_request")
    val totalRequest: Int? = null
)
