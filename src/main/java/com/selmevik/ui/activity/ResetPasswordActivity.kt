/*
 * Lets the user set a new password after code verification, then sends the server a request with
 * the provider id, device id, trimmed new password and the verification code passed in by
 * OTPVerifyActivity. Input is checked on the device first, and only one field error is shown at a
 * time. After a successful reset, and also on Back, the stored provider is replaced with an empty
 * one and the sign-in screen opens. Both the button and the keyboard Done action on the confirm
 * field send the request.
 */
package com.selmevik.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.id as ViewIds
import com.selmevik.api.ApiClient
import com.selmevik.component.view.CustomButton
import com.selmevik.component.view.CustomEditTextView
import com.selmevik.component.view.CustomTextInputLayout
import com.selmevik.model.datamodal.Provider
import com.selmevik.model.responsemodel.GeneralResponse
import com.selmevik.model.singletone.SaveData
import com.selmevik.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class ResetPasswordActivity : BaseActivity() {


    /**
     * Nothing is sent unless validateInputs passes. A null provider id or a missing code extra is
     * dropped from the JSON body by org.json.
     */
    private fun resetPassword() {
        if (validateInputs()) {
            val requestParam = JSONObject().put("id", SaveData.provider?.id)
                .put("device_id", UiHelper.getDeviceId(this))
                .put("password", findViewById<CustomEditTextView>(ViewIds.etNewPassword).text.toString().trim())
                .put("verification_code", intent?.getStringExtra("verification_code"))
            UiHelper.showProgressDialog(this)
            val resetPasswordObservable =
                ApiClient.getClient(this).apiService.resetPassword(ApiClient.toRequestBody(requestParam))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<GeneralResponse> {
                    UiHelper.dismissProgressDialog()
                    if (it.success == true) {
                        // A successful response also shows the server message, and the session is
                        // then cleared right away.
                        UiHelper.showErrorCodeSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                            it.message,
                            it.code)
                        clearSessionAndFinish()
                    } else {
                        UiHelper.showErrorCodeSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                            it.message,
                            it.code)
                    }
                }, Consumer {
                    UiHelper.dismissProgressDialog()
                    UiHelper.showExceptionSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), it)
                })
            ApiClient.getClient(this).DisposableHolder().add(resetPasswordObservable)
        }
    }

    /**
     * Replaces the provider with a new empty Provider instance instead of setting it to null, so
     * code that reads SaveData.provider later still gets an object.
     */
    private fun clearSessionAndFinish() {
        SaveData.provider = Provider()
        openSignInActivity()
    }

    /**
     * Password strength is checked before the match, so a weak password reports only its own
     * error. The result is true when message stays empty, which only the last branch allows.
     */
    private fun validateInputs(): Boolean {
        var message = ""
        if (!UiHelper.isValidPassword(findViewById<CustomEditTextView>(ViewIds.etNewPassword))) {
            message = getString(R.string.error_valid_password)
            findViewById<CustomTextInputLayout>(ViewIds.tilNewPassword).error = message
            findViewById<CustomTextInputLayout>(ViewIds.tilNewPassword).requestFocus()
        } else if (!TextUtils.equals(findViewById<CustomEditTextView>(ViewIds.etNewPassword).text.toString().trim(),
                findViewById<CustomEditTextView>(ViewIds.etConformPassword).text.toString().trim())) {
            message = getString(R.string.error_confirm_password)
            findViewById<CustomTextInputLayout>(ViewIds.tilConformPassword).error = message
            findViewById<CustomTextInputLayout>(ViewIds.tilConformPassword).requestFocus()
            // Clears the stale error on the new-password field, because that field passed its own
            // check.
            findViewById<CustomTextInputLayout>(ViewIds.tilNewPassword).error = null
        } else {
            message = ""
            findViewById<CustomTextInputLayout>(ViewIds.tilNewPassword).error = null
            findViewById<CustomTextInputLayout>(ViewIds.tilConformPassword).error = null
        }
        return message.isEmpty()
    }

    /**
     * Back does not return to the code screen. It clears the provider and goes to sign-in.
     */
    override fun onBackPressed() {
        clearSessionAndFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar), 0)
        setToolbarElevation(0)
        setupListeners()
    }

    /**
     * Disposes pending requests so their callbacks do not touch the views of a destroyed activity.
     */
    override fun onDestroy() {
        ApiClient.getClient(this).DisposableHolder().clear()
        super.onDestroy()
    }

    override fun setupListeners() {
        findViewById<CustomButton>(ViewIds.btnResetPassword).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                resetPassword()
            }
        })
        // The confirm field's Done action submits the form just like the button does. Other
        // actions return false and keep their default handling.
        findViewById<CustomEditTextView>(ViewIds.etConformPassword).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UiHelper.hideKeyboard(this@ResetPasswordActivity)
                    resetPassword()
                    return true
                }
                return false
            }

        })
    }
}
