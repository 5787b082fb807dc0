package com.selmevik.model.responsemodel

import com.selmevik.model.datamodal.Document
import com.google.gson.annotations.SerializedName

/**
 * A reply without a "document_list" key keeps the empty default list, because the document
 * screen takes the list as non-null.
 */
data class DocumentResponse(

	@field:SerializedName("code")
	val code: Int? = null,

	@field:SerializedName("success")
	val success: Boolean? = null,

	@field:SerializedName("document_list")
	val documentList: List<Document> = ArrayList(),

	@field:SerializedName("message")
	val message: String? = null
)
