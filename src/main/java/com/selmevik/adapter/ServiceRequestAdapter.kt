/*
 * Binds service requests to cards showing customer, service, address, price, date and an optional
 * tag. User actions are reported through three RxJava PublishSubjects, for card taps, accept and
 * reject. Each subject carries the bound ServiceRequest rather than a position. The context is
 * captured in onCreateViewHolder, and onBindViewHolder uses it for the lazy currency formatter and
 * for image loading, so binding depends on a holder having been created first. Pending requests
 * show accept and reject buttons; any other status shows a call button.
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

class ServiceRequestAdapter(var requests: ArrayList<ServiceRequest>?) :
    RecyclerView.Adapter<ServiceRequestAdapter.ViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Subscribers receive the model for the row whose button was tapped. A PublishSubject delivers
     * only to observers already subscribed when it emits.
     */
    val acceptSubject = PublishSubject.create<ServiceRequest>()
    val rejectSubject = PublishSubject.create<ServiceRequest>()
    val itemClickSubject = PublishSubject.create<ServiceRequest>()

    /**
     * Built once from the first bound row's context and the saved currency code, then reused for
     * every row.
     */
    private val currencyFormat by lazy {
        CurrencyFormatter.getInstance(context).getCurrencyFormat(SaveData.currencyCode)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val model = requests?.get(position)
        val user = model?.user

        holder.serviceHead.setBackgroundColor(HtmlColors.titleColor)
        Glide.with(context).load(SessionStore.buildUrl(user?.imageUrl))
            .placeholder(AppCompatResources.getDrawable(context, R.drawable.placeholder))
            .into(holder.userImage)

        holder.userName.text = "${user?.firstName} ${user?.lastName}"
        holder.serviceName.text = model?.serviceDetail?.name
        holder.serviceNumber.text =
            "${context.resources.getString(R.string.text_id)}${model?.uniqueId}"
        holder.serviceAddress.text = model?.serviceAddresses?.get(0)?.getFormattedAddress()
        holder.totalPrice.text = currencyFormat.format(model?.total)

        // Scheduled requests show the booked time; all others show when the request was created.
        if (model?.isScheduleRequest == true) {
            holder.bookDate.text = DateFormatter.formatWithTime(model.scheduleRequestBookedAt)
        } else {
            holder.bookDate.text = DateFormatter.formatWithTime(model?.createdAt)
        }

        // An empty parsed tag is hidden. The else branch restores visibility because a recycled
        // holder may have been hidden by an earlier row.
        val tag = HtmlColors.parseHtml(model?.serviceTag)

        if (tag.isEmpty()) {
            holder.serviceTag.visibility = View.GONE
        } else {
            holder.serviceTag.visibility = View.VISIBLE
            holder.serviceTag.text = tag
        }

        // Listeners are set on every bind, so a recycled holder emits its current model and not
        // one bound earlier.
        holder.itemView.setOnClickListener {
            model?.let { itemClickSubject.onNext(it) }
        }

        // A missing status is treated as a new (pending) request
        when (model?.requestStatus ?: 0) {
            // Both branches set all three button visibilities, since a recycled holder keeps
            // whatever the previous row left.
            0 -> {
                holder.acceptRequestBtn.visibility = View.VISIBLE
                holder.callButton.visibility = View.GONE
                holder.rejectRequestBtn.visibility = View.VISIBLE

                holder.acceptRequestBtn.setOnClickListener {
                    model?.let { acceptSubject.onNext(it) }
                }
                holder.rejectRequestBtn.setOnClickListener {
                    model?.let { rejectSubject.onNext(it) }
                }
            }
            else -> {
                holder.acceptRequestBtn.visibility = View.GONE
                holder.callButton.visibility = View.VISIBLE
                holder.rejectRequestBtn.visibility = View.GONE

                holder.callButton.setOnClickListener {
                    // The dialed number is the country code directly followed by the phone number.
                    UiHelper.dialPhone(context, user?.countryPhoneCode + "" + user?.phone)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_service_request, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return requests?.size ?: 0
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup is non-null asserted, so a layout that lacks any of these ids fails when the
         * holder is built.
         */
        val userImage = view.findViewById<ImageView>(R.id.ivUser)!!
        val userName = view.findViewById<TextView>(R.id.tvUserName)!!
        val bookDate = view.findViewById<TextView>(R.id.tvBookDate)!!
        val serviceNumber = view.findViewById<TextView>(R.id.tvServiceNumber)!!
        val serviceName = view.findViewById<TextView>(R.id.tvServiceName)!!
        val acceptRequestBtn = view.findViewById<TextView>(R.id.btnAcceptRequest)!!
        val callButton = view.findViewById<ImageButton>(R.id.btnCallUser)!!
        val rejectRequestBtn = view.findViewById<ImageButton>(R.id.btnRejectRequest)!!
        val serviceTag = view.findViewById<TextView>(R.id.tvServiceTag)!!
        val serviceAddress = view.findViewById<TextView>(R.id.tvServiceAddress)!!
        val totalPrice = view.findViewById<TextView>(R.id.tvTotalServicePrice)!!
        val serviceHead = view.findViewById<LinearLayout>(R.id.llRequestHead)!!
    }
}
