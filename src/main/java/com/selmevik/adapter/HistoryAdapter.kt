/*
 * Binds a possibly null list of service requests into history rows, each showing the customer's
 * name and photo, service name and id, first address, formatted total, end time and a canceled
 * label. The context is captured in onCreateViewHolder and then read by onBindViewHolder and the
 * lazily built currency formatter, so a holder must be created before any bind. Taps on a row are
 * pushed as the request id through the itemClicks subject to whoever subscribes.
 */
package com.selmevik.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import io.reactivex.subjects.PublishSubject

class HistoryAdapter(
    private val requests: ArrayList<ServiceRequest>?
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerLayout: View = itemView.findViewById(R.id.llHistoryHead)
        val userName: TextView = itemView.findViewById(R.id.tvUserName)
        val completedDate: TextView = itemView.findViewById(R.id.tvCompletedDate)
        val serviceAddress: TextView = itemView.findViewById(R.id.tvServiceAddress)
        val totalPrice: TextView = itemView.findViewById(R.id.tvTotalServicePrice)
        val serviceName: TextView = itemView.findViewById(R.id.tvServiceName)
        val serviceNumber: TextView = itemView.findViewById(R.id.tvServiceNumber)
        val canceledLabel: TextView = itemView.findViewById(R.id.tvCanceled)
        val userImage: ImageView = itemView.findViewById(R.id.ivUser)
        val itemLayout: ConstraintLayout = itemView.findViewById(R.id.clItemView)
    }

    /**
     * Emits the id of a tapped request. A PublishSubject does not replay, so a subscriber only
     * gets taps made after it subscribes.
     */
    val itemClicks = PublishSubject.create<String>()
    private lateinit var context: Context
    private val currencyFormat by lazy {
        // Built once, on the first bind, with the currency code held at that moment; later changes
        // to SaveData.currencyCode do not reach prices in this adapter.
        CurrencyFormatter.getInstance(context).getCurrencyFormat(SaveData.currencyCode)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // Set header color
        val titleColor = HtmlColors.titleColor
        holder.headerLayout.setBackgroundColor(titleColor)

        // Get current request
        val bookedItem = requests?.get(position)
        val user = bookedItem?.user

        // Load user image
        val imageUrl = SessionStore.buildUrl(user?.imageUrl)
        Glide.with(context)
            .load(imageUrl)
            .placeholder(AppCompatResources.getDrawable(context, R.drawable.placeholder))
            .into(holder.userImage)

        // Bind text values
        holder.userName.text = "${user?.firstName} ${user?.lastName}"
        holder.serviceName.text = bookedItem?.serviceDetail?.name
        val idText = context.resources.getString(R.string.text_id)
        holder.serviceNumber.text = "$idText${bookedItem?.uniqueId}"

        // Bind address and price
        holder.serviceAddress.text = bookedItem?.serviceAddresses?.get(0)?.getFormattedAddress()
        holder.totalPrice.text = currencyFormat.format(bookedItem?.total)

        holder.completedDate.text = DateFormatter.formatWithTime(bookedItem?.endAt)

        // Handle click
        holder.itemLayout.setOnClickListener {
            // A request with no id ignores the tap instead of emitting.
            val id = bookedItem?.id ?: return@setOnClickListener
            itemClicks.onNext(id)
        }

        // Hide the canceled label for request status 10
        val hideCanceled = bookedItem?.requestStatus == 10
        // A null request compares unequal to 10, so the label stays visible.
        holder.canceledLabel.visibility = if (hideCanceled) View.GONE else View.VISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
       // Kept in a field because binding and the currency formatter read it; it is set again each
       // time a holder is created.
       context = parent.context
        return HistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        )
    }

    /**
     * A null list yields zero rows.
     */
    override fun getItemCount() = requests?.size ?: 0
}
