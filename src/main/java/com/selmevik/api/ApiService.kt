/*
 * Declares the server's HTTP calls as a Retrofit interface: each method names a relative path,
 * every path is sent as a POST, and each method returns an RxJava Observable that emits the parsed
 * response model. Retrofit builds the implementation from these annotations, so the Retrofit
 * instance that creates it needs an RxJava call adapter and a converter for the response types.
 * Most calls take a caller-built RequestBody and carry a fixed JSON UTF-8 Content-Type header. The
 * two upload calls are multipart instead: an optional file part plus a map of named text parts.
 * The paths have no leading slash, so Retrofit resolves them against the base URL's path.
 */
package com.selmevik.api

import com.selmevik.model.responsemodel.AddCardResponse
import com.selmevik.model.responsemodel.CardsResponse
import com.selmevik.model.responsemodel.CityResponse
import com.selmevik.model.responsemodel.CountryResponse
import com.selmevik.model.responsemodel.DocumentResponse
import com.selmevik.model.responsemodel.EarningResponse
import com.selmevik.model.responsemodel.ForgetPasswordResponse
import com.selmevik.model.responsemodel.GeneralResponse
import com.selmevik.model.responsemodel.NotAvailabilityResponse
import com.selmevik.model.responsemodel.OTPResponse
import com.selmevik.model.responsemodel.ProviderResponse
import com.selmevik.model.responsemodel.ServiceHistoryResponse
import com.selmevik.model.responsemodel.ServiceRequestCountResponse
import com.selmevik.model.responsemodel.ServiceRequestDetailResponse
import com.selmevik.model.responsemodel.ServiceRequestResponse
import com.selmevik.model.responsemodel.ServicesResponse
import com.selmevik.model.responsemodel.SettingDetailResponse
import com.selmevik.model.responsemodel.WalletHistoryResponse
import com.selmevik.model.responsemodel.WalletResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Request bodies are built by callers, so the shape of each JSON payload is set by them and not
 * here; this interface only fixes path, method, headers and response type.
 */
interface ApiService {

    @POST("api/get_country_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getCountryList(@Body body: RequestBody): Observable<CountryResponse>

    @POST("api/get_city_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getCityList(@Body body: RequestBody): Observable<CityResponse>

    /**
     * Login and registration below both parse into ProviderResponse, so a change to that model
     * affects both flows.
     */
    @POST("api/provider/login")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun loginProvider(@Body body: RequestBody): Observable<ProviderResponse>

    @POST("api/forgot_password")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun forgotPassword(@Body body: RequestBody): Observable<ForgetPasswordResponse>

    @POST("api/provider/register")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun registerProvider(@Body body: RequestBody): Observable<ProviderResponse>

    @POST("api/reset_password")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun resetPassword(@Body body: RequestBody): Observable<GeneralResponse>

    /**
     * Requesting and verifying an OTP share OTPResponse as their result type.
     */
    @POST("api/get_otp")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getOtp(@Body body: RequestBody): Observable<OTPResponse>

    @POST("api/otp_verification")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun verifyOtp(@Body body: RequestBody): Observable<OTPResponse>

    /**
     * No Content-Type header is set here because multipart requests need the boundary that
     * Retrofit generates; a fixed header would replace it. Each map key becomes a part name, and
     * each RequestBody value is sent with its own media type.
     */
    @Multipart
    @POST("api/upload_document")
    fun uploadDocument(
        @Part file: MultipartBody.Part?,
        @PartMap params: HashMap<String, RequestBody>
    ): Observable<ProviderResponse>


    /**
     * This takes the same multipart shape as uploadDocument. The file part is optional: a null
     * part is left out, so a profile update without a new photo still goes.
     */
    @Multipart
    @POST("api/provider/update_profile")
    fun updateProfile(
        @Part file: MultipartBody.Part?,
        @PartMap params: HashMap<String, RequestBody>
    ): Observable<ProviderResponse>


    /**
     * The JSON calls from here on take the same caller-built RequestBody form as the ones above.
     */
    @POST("api/provider/get_earning")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getEarning(@Body body: RequestBody): Observable<EarningResponse>

    @POST("api/provider/update_services")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun updateServices(@Body body: RequestBody): Observable<GeneralResponse>

    /**
     * The plain and scheduled request lists parse into the same ServiceRequestResponse model, so a
     * change to that model affects both lists.
     */
    @POST("api/provider/get_request_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getRequestList(@Body body: RequestBody): Observable<ServiceRequestResponse>

    @POST("api/provider/get_schedule_request_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getScheduleRequestList(@Body body: RequestBody): Observable<ServiceRequestResponse>

    /**
     * Detail uses its own response type, unlike the list calls.
     */
    @POST("api/provider/get_request_detail")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getRequestDetail(@Body body: RequestBody): Observable<ServiceRequestDetailResponse>

    /**
     * Accept, reject, cancel, status change and completion all return GeneralResponse, so callers
     * see the same result shape for each.
     */
    @POST("api/provider/accept_request")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun acceptRequest(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/reject_request")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun rejectRequest(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/cancel_request")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun cancelRequest(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/change_request_status")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun changeRequestStatus(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/complete_request")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun completeRequest(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/review_to_user")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun reviewToUser(@Body body: RequestBody): Observable<GeneralResponse>

    /**
     * Card listing and the two Stripe intent calls below all parse into CardsResponse, while
     * adding a card has its own AddCardResponse.
     */
    @POST("api/get_card_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getCardList(@Body body: RequestBody): Observable<CardsResponse>

    @POST("api/delete_card")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun deleteCard(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/select_card")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun selectCard(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/add_card")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun addCard(@Body body: RequestBody): Observable<AddCardResponse>

    @POST("api/provider/get_history")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getServiceHistory(@Body body: RequestBody): Observable<ServiceHistoryResponse>

    /**
     * Returns counts through their own model, separate from the list calls above.
     */
    @POST("api/provider/get_request_count")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getRequestCount(@Body body: RequestBody): Observable<ServiceRequestCountResponse>

    /**
     * Wallet history and adding an amount use separate models: WalletHistoryResponse and
     * WalletResponse.
     */
    @POST("api/get_wallet_history")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getWalletHistory(@Body body: RequestBody): Observable<WalletHistoryResponse>

    @POST("api/add_wallet_amount")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun addWalletAmount(@Body body: RequestBody): Observable<WalletResponse>

    @POST("api/provider/logout")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun logout(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/get_document_list")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getDocumentList(@Body body: RequestBody): Observable<DocumentResponse>

    @POST("api/provider/get_setting_detail")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getSettingDetail(@Body body: RequestBody): Observable<SettingDetailResponse>

    /**
     * Adding, reading and deleting unavailability go through three separate paths; only the read
     * parses into NotAvailabilityResponse.
     */
    @POST("api/provider/add_not_availability")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun addNotAvailability(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/update_location")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun updateLocation(@Body body: RequestBody): Observable<GeneralResponse>

    @POST("api/provider/get_not_availability")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getNotAvailability(@Body body: RequestBody): Observable<NotAvailabilityResponse>

    @POST("api/provider/delete_not_availability")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun deleteNotAvailability(@Body body: RequestBody): Observable<GeneralResponse>

    /**
     * These intent calls reuse CardsResponse, so any intent fields must live in that model for
     * Gson-style converters to fill them.
     */
    @POST("api/get_stripe_add_card_intent")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getStripeAddCardIntent(@Body body: RequestBody): Observable<CardsResponse>

    @POST("api/get_stripe_payment_intent_wallet")
    @Headers("Content-Type:application/json;charset=UTF-8")
    fun getStripePaymentIntentWallet(@Body body: RequestBody): Observable<CardsResponse>

    /**
     * Annotation order does not matter to Retrofit; this call behaves like the other JSON POSTs.
     */
    @Headers("Content-Type:application/json;charset=UTF-8")
    @POST("api/get_provider_service_sub_service_list")
    fun getSubServiceList(@Body body: RequestBody): Observable<ServicesResponse>
}
