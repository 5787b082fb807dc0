package com.selmevik.model.datamodal

import com.google.gson.annotations.SerializedName

/**
 * One hour of a not-available day. Start and end are minutes from midnight, so hour 10 covers
 * 540..600.
 */
data class TimeSlots(
    @SerializedName("start_time")
    val startTime: Int? = null,
    @SerializedName("end_time")
    val endTime: Int? = null,
    @SerializedName("is_selected")
    var isSelected: Boolean? = null,
    @SerializedName("hour")
    val hour: Int? = null
)
