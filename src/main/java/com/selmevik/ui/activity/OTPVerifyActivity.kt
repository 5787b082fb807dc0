/*
 * Drives one-time-code verification for two flows chosen by the "request_code" extra: when it is 1
 * the screen requests a code itself and, on a correct code, returns RESULT_OK to its caller;
 * otherwise the screen only starts the countdown and, on a correct code, opens
 * ResetPasswordActivity in a fresh task. A CountDownTimer shows the remaining wait and, when it
 * ends, asks the server for a new code. The timer restarts only when that request succeeds.
 * isTimerRunning guards every start and stop, and all network subscriptions go into the
 * DisposableHolder that onDestroy clears.
 */
package com.selmevik.ui.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.id as ViewIds
import com.selmevik.api.ApiClient
import com.selmevik.api.DateFormatter
import com.selmevik.component.view.CustomButton
import com.selmevik.component.view.CustomOTPView
import com.selmevik.component.view.CustomTextView
import com.selmevik.model.responsemodel.ForgetPasswordResponse
import com.selmevik.model.responsemodel.OTPResponse
import com.selmevik.model.singletone.AdminSetting
import com.selmevik.util.HtmlColors
import com.selmevik.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class OTPVerifyActivity : BaseActivity() {

    /**
     * True from startTimer until stopTimer or onFinish. It blocks a second overlapping timer and
     * tells stopTimer whether countDownTimer has been assigned.
     */
    private var isTimerRunning: Boolean = false
    /**
     * Stays unassigned until the first startTimer call, so only code that has checked
     * isTimerRunning may touch it.
     */
    private lateinit var countDownTimer: CountDownTimer



    /**
     * Does nothing while a timer is running or when timerDelay is zero or negative, so a
     * non-positive resend time turns off both the countdown and the automatic resend.
     */
    private fun startTimer(timerDelay: Int) {
        if (!isTimerRunning && timerDelay > 0) {
            isTimerRunning = true
            // Multiplying by 1000L makes the product a Long, so a large delay cannot overflow Int.
            // For example, 30 gives 30000 ms with a tick each 1000 ms.
            countDownTimer = object : CountDownTimer(timerDelay * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the fraction, so a tick with 29500 ms left shows 29
                    // seconds.
                    val timeInSeconds = millisUntilFinished / 1000L
                    val resendLabel = getString(R.string.text_resend_code_in) + " "
                    findViewById<CustomTextView>(ViewIds.tvResendCode).text =
                        HtmlColors.parseHtml(HtmlColors.buildTwoColorText(HtmlColors.titleColor,
                            HtmlColors.titleColor,
                            resendLabel,
                            DateFormatter.formatDuration(timeInSeconds)))
                }

                // When the countdown ends, the code is re-sent without any user action. A
                // successful resend starts the timer again, so a new code goes out every 120
                // seconds until stopTimer runs.
                override fun onFinish() {
                    // After stopTimer has run, this check keeps a finish that was already queued
                    // from sending another code.
                    if (isTimerRunning) {
                        // The flag is cleared before the request so that the startTimer call in
                        // the success callback passes its guard and starts a new countdown.
                        isTimerRunning = false
                        if (intent != null && intent.getIntExtra("request_code", 0) == 1) {
                            requestOtp(true)
                        } else {
                            requestForgetPasswordOtp(true)
                        }
                    }

                }
            }.start()
        }
    }

    /**
     * Without the flag check, cancelling before any timer was created would throw, because
     * countDownTimer is lateinit.
     */
    private fun stopTimer() {
        if (isTimerRunning) {
            isTimerRunning = false
            countDownTimer.cancel()
        }
    }

    /**
     * Builds the forgot-password request for either the phone or the email channel. On success it
     * starts a new countdown. On a server error or a network error it shows a snackbar, and no
     * timer restarts, so automatic resends stop.
     */
    private fun requestForgetPasswordOtp(isResend: Boolean) {
        val requestParam = JSONObject()
            .put("device_id", UiHelper.getDeviceId(this))
            .put("is_resend", isResend)
        // The default is true, so a missing extra selects the phone channel.
        if (intent != null && intent.getBooleanExtra("send_otp_to_phone", true)) {
            // org.json drops a key whose value is null, so missing phone extras leave those fields
            // out of the body.
            requestParam
                .put("phone", intent.getStringExtra("phone"))
                .put("country_phone_code", intent.getStringExtra("country_phone_code"))
                .put("send_otp_to_phone", true)
        } else {
            requestParam.put("email", intent.getStringExtra("email")).put("send_otp_to_phone", false)
        }
        UiHelper.showProgressDialog(this)
        val forgetPasswordObservable =
            ApiClient.getClient(this).apiService.forgotPassword(ApiClient.toRequestBody(requestParam)).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ForgetPasswordResponse> {
                UiHelper.dismissProgressDialog()
                if (it.success == true) {
                    startTimer(AdminSetting.otpResendTime)
                } else {
                    UiHelper.showErrorCodeSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                        it.message,
                        it.code)
                }
            }, Consumer {
                UiHelper.dismissProgressDialog()
                UiHelper.showExceptionSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), it)
            })
        // The subscription is kept so onDestroy can dispose it. Otherwise the callbacks could run
        // against views that have been destroyed.
        ApiClient.getClient(this).DisposableHolder().add(forgetPasswordObservable)
    }

    /**
     * Sends device details with the phone number for the request_code 1 flow. isResend tells the
     * server whether this is the first send or a repeat triggered by the timer. The result
     * handling matches requestForgetPasswordOtp.
     */
    private fun requestOtp(isResend: Boolean) {
        val requestParam = JSONObject().put("device_id", UiHelper.getDeviceId(this))
            .put("device_token", preferenceHelper.deviceToken).put("device_type",
                1).put("app_version", UiHelper.getAppVersionName(this))
            .put("os_version", Build.VERSION.RELEASE).put("company_name", Build.MANUFACTURER)
            .put("device_name", Build.MODEL).put("phone", intent?.getStringExtra("phone"))
            .put("country_phone_code", intent?.getStringExtra("country_phone_code"))
            .put("is_resend", isResend)
        UiHelper.showProgressDialog(this)
        val verifyAccountObservable =
            ApiClient.getClient(this).apiService.getOtp(ApiClient.toRequestBody(requestParam)).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<OTPResponse> {
                UiHelper.dismissProgressDialog()
                if (it.success == true) {
                    startTimer(AdminSetting.otpResendTime)
                } else {
                    UiHelper.showErrorCodeSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                        it.message,
                        it.code)
                }
            }, Consumer {
                UiHelper.dismissProgressDialog()
                UiHelper.showExceptionSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), it)
            })
        ApiClient.getClient(this).DisposableHolder().add(verifyAccountObservable)
    }

    /**
     * Only the request_code 1 flow requests a code on entry. The other flow starts the countdown
     * straight away without sending any request.
     */
    private fun initOtpScreen() {
        if (intent != null && intent.getIntExtra("request_code", 0) == 1) {
            findViewById<CustomTextView>(ViewIds.tvMsgForVerify).text =
                this.resources.getString(R.string.text_verify_your_phone_number)
            requestOtp(false)
        } else {
            findViewById<CustomTextView>(ViewIds.tvMsgForVerify).text =
                this.resources.getString(R.string.text_verify_your_account)
            startTimer(AdminSetting.otpResendTime)
        }
    }

    /**
     * An empty code is rejected on the device before any network call. Any other string goes to
     * the server unchanged.
     */
    private fun verifyOtp(otpText: String) {
        if (otpText.isEmpty()) {
            UiHelper.showSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), getString(R.string.error_valid_otp))
        } else {
            val requestParam = JSONObject().put("device_id", UiHelper.getDeviceId(this))
                .put("verification_code", otpText)
            UiHelper.showProgressDialog(this)
            val verifyOtpObservable =
                ApiClient.getClient(this).apiService.verifyOtp(ApiClient.toRequestBody(requestParam))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<OTPResponse> {
                    UiHelper.dismissProgressDialog()
                    if (it.success == true) {
                        if (intent != null && intent.getIntExtra("request_code", 0) == 1) {
                            // Stops the timer so a countdown that is still running cannot resend a
                            // code after verification has succeeded.
                            stopTimer()
                            setResult(RESULT_OK)
                            finishAfterTransition()
                        } else {
                            stopTimer()
                            // The code passed on is read again from the OTP view rather than taken
                            // from the otpText parameter.
                            val intent = Intent(this@OTPVerifyActivity,
                                ResetPasswordActivity::class.java).apply {
                                putExtra("verification_code",
                                    findViewById<CustomOTPView>(ViewIds.otpView).getOtpText())
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                // NEW_TASK together with CLEAR_TASK removes this screen and
                                // everything beneath it, so Back on the reset screen cannot return
                                // here.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            }
                            startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(this@OTPVerifyActivity)
                                    .toBundle())
                        }
                    } else {
                        UiHelper.showErrorCodeSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout),
                            it.message,
                            it.code)
                    }
                }, Consumer {
                    UiHelper.dismissProgressDialog()
                    UiHelper.showExceptionSnackbar(findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout), it)
                })
            ApiClient.getClient(this).DisposableHolder().add(verifyOtpObservable)
        }
    }


    /**
     * The button and the keyboard Done action both lead to verifyOtp with the current contents of
     * the OTP view.
     */
    override fun setupListeners() {
        findViewById<CustomButton>(ViewIds.btnVerifyOtp).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                verifyOtp(findViewById<CustomOTPView>(ViewIds.otpView).getOtpText())
            }

        })
        findViewById<CustomOTPView>(ViewIds.otpView).onEditorActionDoneListener = (object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    UiHelper.hideKeyboard(this@OTPVerifyActivity)
                    verifyOtp(findViewById<CustomOTPView>(ViewIds.otpView).getOtpText())
                    return true
                }
                // Returning false for other actions leaves them to the default editor handling.
                return false
            }

        })
    }

    /**
     * Stops the timer first so no resend goes out after leaving, then reports RESULT_CANCELED to
     * the caller.
     */
    override fun onBackPressed() {
        stopTimer()
        setResult(RESULT_CANCELED)
        finishAfterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verify)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar), 0)
        setToolbarElevation(0)
        setupListeners()
        // Sets the number of code boxes from the admin setting. That setting may be null when
        // settingDetail is null.
        findViewById<CustomOTPView>(ViewIds.otpView).setItemCount(AdminSetting.settingDetail?.otpLength)


        // Runs after the listeners and item count are set, because the request_code 1 branch
        // starts a network request at once.
        initOtpScreen()
    }


    override fun onDestroy() {
        // The timer is stopped before the subscriptions are cleared, so a finish that lands late
        // cannot start a new request after destruction.
        stopTimer()
        ApiClient.getClient(this).DisposableHolder().clear()
        super.onDestroy()
    }





}
