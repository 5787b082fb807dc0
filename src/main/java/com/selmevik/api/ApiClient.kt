package com.selmevik.api

import android.content.Context
import com.selmevik.helper.PreferenceStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ApiClient is a singleton class responsible for creating and managing the Retrofit instance.
 * It also includes utility functions for converting data to the required format for API requests.
 *
 * @constructor Private constructor to initialize the Retrofit instance and set up the HTTP client.
 * @param context Passed to the auth interceptor.
 */
class ApiClient private constructor(context: Context) {

    // Timeout settings for network requests
    private val connectTimeout = 10L
    /**
     * All three values are in seconds, because each is passed with TimeUnit.SECONDS below.
     */
    private val readTimeout = 30L
    private val writeTimeout = 10L

    private val clientBuilder = OkHttpClient.Builder()

    // The Retrofit instance used to make API requests
    private var retrofit: Retrofit

    /**
     * Runs once per singleton, so these settings and the interceptor apply to every request made
     * through this client.
     */
    init {
        // Configure the HTTP client with timeout settings and the auth interceptor
        clientBuilder.apply {
            connectTimeout(connectTimeout, TimeUnit.SECONDS)
            readTimeout(readTimeout, TimeUnit.SECONDS)
            writeTimeout(writeTimeout, TimeUnit.SECONDS)
            addInterceptor(AuthInterceptor(context))
        }

        // Create Retrofit instance with various configurations
        retrofit = Retrofit.Builder()
            .client(clientBuilder.build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .baseUrl(baseUrl)
            .build()
    }

    /**
     * Returns an ApiService instance created by Retrofit.
     * Use this to make API requests.
     */
    val apiService: ApiService
        get() = retrofit.create(ApiService::class.java)

    /**
     * Creates a Gson instance with custom date deserializer.
     * Used by Retrofit to parse JSON responses.
     */
    private fun createGson(): Gson {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(Date::class.java, DateDeserializer())
        return gsonBuilder.create()
    }

    /**
     * DisposableHolder class manages RxJava Disposable objects
     * and disposes of them on request.
     */
    inner class DisposableHolder {
        private var disposables: CompositeDisposable? = null

        /**
         * Creates the disposable container if it is missing or already disposed.
         */
        private fun createDisposables(): CompositeDisposable? {
            if (disposables == null || disposables?.isDisposed == true) {
                disposables = CompositeDisposable()
            }
            return disposables
        }

        /**
         * Adds a Disposable to the container.
         */
        fun add(disposable: Disposable) {
            createDisposables()?.add(disposable)
        }

        /**
         * Clears all added Disposables.
         */
        fun clear() {
            createDisposables()?.clear()
        }
    }

    /**
     * AuthInterceptor is a custom interceptor that adds auth and session headers to every request.
     */
    class AuthInterceptor(private val context: Context) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // Header values are read from PreferenceStore on each request, so token, id or
            // language changes apply without rebuilding the client. A missing token or id is sent
            // as an empty string, not left out.
            val requestBuilder = original.newBuilder()
                .apply {
                    // Basic Auth Header for API
                    header("Authorization", Credentials.basic("YOUR_API_USERNAME", "YOUR_API_PASSWORD"))
                    // Server token
                    header("server_token", PreferenceStore.getInstance(context).serverToken ?: "")
                    // Provider ID
                    header("id", PreferenceStore.getInstance(context).providerId ?: "")
                    // Type
                    header("type", 8.toString())
                    // Language
                    header("lang", PreferenceStore.getInstance(context).language.toString())
                }
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * DateDeserializer is a custom Gson deserializer for parsing dates.
     * Handles both raw timestamps and formatted strings; missing values become the current date.
     */
    class DateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
            // A null element, or a non-primitive one, becomes the current time instead of
            // an error.
            return if (json != null && json.isJsonPrimitive) {
                val string = json.asString
                try {
                    // Try parsing as a timestamp
                    Date(string.toLong())
                } catch (e: NumberFormatException) {
                    // Parse as a string in ISO format
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                        // The trailing 'Z' in the pattern is a literal, so UTC must be set here or
                        // the parse would use the device zone. A string that fits neither form
                        // throws ParseException out of this method.
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(string)
                }
            } else {
                Date()
            }
        }
    }

    /**
     * Holds the singleton ApiClient and helpers for building request bodies and JSON arrays.
     */
    companion object {
        /**
         * Built lazily on first use. DateDeserializer is not registered on it, so dates here use
         * default handling.
         */
        private val gson by lazy { Gson() }

        private var instance: ApiClient? = null

        /**
         * The backend's address: a setting whose default is the live server. Setting it drops the
         * built client, so the next getClient call talks to the new address.
         */
        var baseUrl = "https://admin.example/"
            set(value) {
                field = value
                instance = null
            }
        private val imageMediaType = "image/*".toMediaType()
        private val multipartMediaType = "multipart/form-data".toMediaType()

        /**
         * Provides access to the singleton instance of ApiClient.
         */
        fun getClient(context: Context): ApiClient {
            // Double-checked: the null test inside the lock stops two threads from each creating a
            // client. The first caller's context is kept for every later call.
            return instance ?: synchronized(this) {
                instance ?: ApiClient(context).also { instance = it }
            }
        }

        /**
         * Converts the given object's string form to a request body.
         */
        fun toRequestBodyAny(any: Any): RequestBody {
            // Text values are sent as multipart parts, so these use the form-data media type
            // rather than a JSON type.
            return any.toString().toRequestBody(multipartMediaType)
        }

        /**
         * Converts the given JSONObject to a request body.
         */
        fun toRequestBody(jsonObject: JSONObject): RequestBody {
            return jsonObject.toString().toRequestBody(multipartMediaType)
        }

        /**
         * Creates an image part for a multipart request, or null when no file path is given.
         */
        fun createImagePart(filePath: String?, partName: String): MultipartBody.Part? {
            // A null path yields no part. A non-null path is not checked for existence here.
            if (filePath == null) return null
            val file = File(filePath)
            val requestFile = file.asRequestBody(imageMediaType)
            // Every part gets the same file name, so only partName tells parts apart.
            return MultipartBody.Part.createFormData(partName, "selected_image", requestFile)
        }

        /**
         * Converts an object to a JSONArray through Gson's JSON tree.
         * The object must serialize to a JSON array.
         *
         * @param data The data to be serialized as a JSON array.
         * @return A JSONArray representing the serialized data.
         */
        @Throws(JSONException::class)
        fun toJsonArray(data: Any?): JSONArray =
            JSONArray(gson.toJsonTree(data).asJsonArray.toString())
    }
}
