/*
 * Shows service requests grouped into sections, each with a header row followed by one row per
 * request. The section counts come from the outer and inner lists, and the base class places
 * header and item rows by them. onCreateViewHolder stores the Context that the binding methods and
 * the lazy currency format need, so views must be created before any binding. Row taps, accepts
 * and rejects are sent to the three public subjects for the screen to handle, while the call
 * button dials directly.
 */
package com.selmevik.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elluminatiinc.eservices.provider.R
import com.selmevik.api.DateFormatter
import com.selmevik.api.SessionStore
import com.selmevik.helper.CurrencyFormatter
import com.bumptech.glide.Glide
import com.selmevik.model.datamodal.ServiceRequest
import com.selmevik.model.singletone.SaveData
import com.selmevik.util.HtmlColors
import com.selmevik.util.UiHelper
import io.reactivex.subjects.PublishSubject

/**
 * <h1>RequestAdapter</h1>
 * <p>handle the request list</p>
 */
class RequestAdapter(private val requests: ArrayList<ArrayList<ServiceRequest>>?) :
    SectionAdapter<RecyclerView.ViewHolder>() {
    private lateinit var context: Context

    /**
     * Built on first use, so it needs context from onCreateViewHolder. It keeps the currency code
     * read at that moment, and later changes to SaveData.currencyCode are not picked up.
     */
    private val currencyFormat by lazy {
        CurrencyFormatter.getInstance(context).getCurrencyFormat(SaveData.currencyCode)
    }

    /**
     * These are PublishSubjects, so a subscriber only gets clicks made after it subscribes, and
     * nothing is replayed.
     */
    val itemClicks: PublishSubject<ServiceRequest> = PublishSubject.create()
    val acceptClicks: PublishSubject<ServiceRequest> = PublishSubject.create()
    val rejectClicks: PublishSubject<ServiceRequest> = PublishSubject.create()

    /**
     * A null list gives 0 sections and 0 items, so the list is shown empty.
     */
    override fun getSectionItemCount(section: Int): Int {
        return requests?.get(section)?.size ?: 0
    }

    override fun getSectionCount(): Int {
        return requests?.size ?: 0
    }

    /**
     * The header text comes from the section's first request only. Status 1 or higher counts as
     * ongoing, while 0 or a missing status counts as a new request.
     */
    override fun onBindSectionHeader(holder: RecyclerView.ViewHolder, section: Int) {
        val headerHolder = holder as HeaderViewHolder
        val firstRequest = requests?.get(section)?.get(0)

        if ((firstRequest?.requestStatus ?: 0) >= 1) {
            headerHolder.serviceType.text = context.getString(R.string.text_on_going_service_request)
        } else {
            headerHolder.serviceType.text = context.getString(R.string.text_service_request)
        }
    }

    /**
     * Every view state and listener is set again on each bind, because recycled holders still
     * carry the previous request's values.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindSectionItem(
        holder: RecyclerView.ViewHolder,
        section: Int,
        position: Int,
        itemType: Int
    ) {
        val requestHolder = holder as RequestViewHolder
        val request = requests?.get(section)?.get(position)
        val user = request?.user

        requestHolder.requestHead.setBackgroundColor(HtmlColors.accentColor)

        Glide.with(context)
            .load(SessionStore.buildUrl(user?.imageUrl))
            .placeholder(AppCompatResources.getDrawable(context, R.drawable.placeholder))
            .into(requestHolder.userImage)

        requestHolder.userName.text = "${user?.firstName} ${user?.lastName}"

        requestHolder.serviceName.text = request?.serviceDetail?.name

        requestHolder.serviceNumber.text = "${context.resources.getString(R.string.text_id)}${request?.uniqueId}"

        // Only the first of the request's service addresses is shown.
        requestHolder.serviceAddress.text = request?.serviceAddresses?.get(0)?.getFormattedAddress()

        requestHolder.totalPrice.text = currencyFormat.format(request?.total)

        // A scheduled request shows its booked time, and any other request shows its creation
        // time.
        if (request?.isScheduleRequest == true)
            requestHolder.bookDate.text = DateFormatter.formatWithTime(request.scheduleRequestBookedAt)
        else
            requestHolder.bookDate.text = DateFormatter.formatWithTime(request?.createdAt)

        // The tag row is hidden when the parsed tag is empty, so it takes no space in the row.
        val htmlText = HtmlColors.parseHtml(request?.serviceTag)
        if (htmlText.isEmpty()) {
            requestHolder.serviceTag.visibility = View.GONE
        } else {
            requestHolder.serviceTag.visibility = View.VISIBLE
            requestHolder.serviceTag.text = htmlText
        }

        requestHolder.itemLayout.setOnClickListener {
            request?.let { it1 -> itemClicks.onNext(it1) }
        }

        // Both branches set all three buttons' visibility, so a recycled row never shows buttons
        // from another status. For example, status 0 shows accept and reject, while status 2 shows
        // only call.
        when(request?.requestStatus ?: 0) {
            0 -> {
                requestHolder.acceptButton.visibility = View.VISIBLE
                requestHolder.callButton.visibility = View.GONE
                requestHolder.rejectButton.visibility = View.VISIBLE

                requestHolder.acceptButton.setOnClickListener{
                    request?.let { it1 -> acceptClicks.onNext(it1) }
                }

                requestHolder.rejectButton.setOnClickListener {
                    request?.let { it1 -> rejectClicks.onNext(it1) }
                }
            }
            else -> {
                requestHolder.acceptButton.visibility = View.GONE
                requestHolder.callButton.visibility = View.VISIBLE
                requestHolder.rejectButton.visibility = View.GONE

                requestHolder.callButton.setOnClickListener {
                    // The country code and phone number are joined with no separator to form the
                    // number dialled.
                    UiHelper.dialPhone(context, "${user?.countryPhoneCode}${user?.phone}")
                }
            }
        }
    }

    /**
     * This is the only place context is assigned, and it is used by the binding methods and by
     * currencyFormat.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context

        // headerViewType selects the header layout, and every other view type gets the request row
        // layout.
        return when (viewType) {
            headerViewType -> {
                val headerView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_request_header, parent, false)
                HeaderViewHolder(headerView)
            }
            else -> {
                val holderView =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_service_request, parent, false)
                RequestViewHolder(holderView)
            }
        }
    }

    /**
     * Holds the request row's views, looked up once when the holder is created.
     */
    inner class RequestViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userImage: ImageView = itemView.findViewById(R.id.ivUser)
        val userName: TextView = itemView.findViewById(R.id.tvUserName)
        val bookDate: TextView = itemView.findViewById(R.id.tvBookDate)
        val serviceNumber: TextView = itemView.findViewById(R.id.tvServiceNumber)
        val serviceName: TextView = itemView.findViewById(R.id.tvServiceName)
        val acceptButton: TextView = itemView.findViewById(R.id.btnAcceptRequest)
        val callButton: ImageButton = itemView.findViewById(R.id.btnCallUser)
        val rejectButton: ImageButton = itemView.findViewById(R.id.btnRejectRequest)
        val serviceTag: TextView = itemView.findViewById(R.id.tvServiceTag)
        val serviceAddress: TextView = itemView.findViewById(R.id.tvServiceAddress)
        val totalPrice: TextView = itemView.findViewById(R.id.tvTotalServicePrice)
        val requestHead: LinearLayout = itemView.findViewById(R.id.llRequestHead)
        val itemLayout: ConstraintLayout = itemView.findViewById(R.id.clItemView)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val serviceType: TextView = itemView.findViewById(R.id.tvServiceType)
    }
}
