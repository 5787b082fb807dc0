/*
 * Shows the wallet transaction history screen. onCreate sets the layout and toolbar, then
 * loadWalletHistory sends an empty JSON request on an IO thread and handles the reply on the main
 * thread. On success the list is sorted newest first and put into a RecyclerView with an
 * empty-state view; otherwise a snackbar reports the server code or the exception. The progress
 * dialog is dismissed on both the success and the error path, and the subscription is handed to
 * the client's disposable holder.
 */
package com.selmevik.ui.activity

import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.id as ViewIds
import com.selmevik.adapter.WalletHistoryAdapter
import com.selmevik.api.ApiClient
import com.selmevik.model.datamodal.WalletHistory
import com.selmevik.util.UiHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class WalletHistoryActivity : BaseActivity() {

    /**
     * This holds the sorted list given to the adapter, and it stays null until a successful reply
     * arrives.
     */
    var walletHistoryList: List<WalletHistory>? = null

    private fun loadWalletHistory() {
        UiHelper.showProgressDialog(this)
        val walletHistory = ApiClient.getClient(this).apiService.getWalletHistory(ApiClient.toRequestBody(JSONObject()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only an explicit success of true fills the list; false or null success shows
                    // the server message and code instead.
                    if (it?.success == true) {
                        findViewById<RecyclerView>(ViewIds.rcvWalletHistory).layoutManager = LinearLayoutManager(this)
                        walletHistoryList = it.walletHistoryList
                        // newest entries first
                        walletHistoryList = it.walletHistoryList?.sortedByDescending { history -> history.createdAt }
                        // sortedByDescending puts entries whose createdAt is null at the end.
                        findViewById<RecyclerView>(ViewIds.rcvWalletHistory).adapter = WalletHistoryAdapter(walletHistoryList)
                        UiHelper.setEmptyView(findViewById<RecyclerView>(ViewIds.rcvWalletHistory), findViewById<LinearLayout>(ViewIds.emptyView))
                    } else {
                        UiHelper.showErrorCodeSnackbar(findViewById<ConstraintLayout>(ViewIds.rootLayout), it.message, it.code)
                    }
                    // The dialog is dismissed after either branch so it never stays up once a
                    // reply is handled.
                    UiHelper.dismissProgressDialog()
                }, {
                    UiHelper.dismissProgressDialog()
                    UiHelper.showExceptionSnackbar(findViewById<ConstraintLayout>(ViewIds.rootLayout), it)
                })
        // The subscription is added to the holder so that the holder can dispose of it.
        ApiClient.getClient(this).DisposableHolder().add(walletHistory)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_history)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar), R.string.text_wallet_history)
        initViews()
        // The load runs after setContentView and setupToolbar because its callbacks look up views
        // by id.
        loadWalletHistory()
    }

    /**
     * Hook for view setup; does nothing here.
     */
    override fun initViews() {

    }
}
