/*
 * Provides shared screen behaviour for activities: it wraps the base context in the stored app
 * language, sets up a custom toolbar with a title view, back navigation and an optional action
 * button, and shifts the title by a negative start margin. It also toggles one toolbar menu item
 * and opens the main or sign-in screen on a fresh task. It keeps the SaveData and AdminSetting
 * objects in the instance state bundle and shows or dismisses a no-internet dialog while the
 * screen is resumed. Subclasses must call setupToolbar before the title, action-button and margin
 * helpers take effect; until then the toolbar field is null and those helpers do nothing.
 * preferenceHelper is only usable after super.onCreate has run.
 */
package com.selmevik.ui.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar

import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.id as ViewIds
import com.selmevik.component.view.CustomButton
import com.selmevik.component.view.CustomTextView
import com.selmevik.callbacks.BooleanCallback
import com.selmevik.helper.LocaleContextWrapper
import com.selmevik.helper.NetworkMonitor
import com.selmevik.helper.PreferenceStore
import com.selmevik.model.datamodal.CityDetail
import com.selmevik.model.datamodal.Company
import com.selmevik.model.datamodal.Provider
import com.selmevik.model.datamodal.SettingDetail
import com.selmevik.model.singletone.AdminSetting
import com.selmevik.model.singletone.SaveData
import com.selmevik.util.HtmlColors
import com.selmevik.util.UiHelper

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Kept so the title and action-button helpers can find child views later; it is null until
     * setupToolbar runs, and every use goes through a safe call.
     */
    private var toolbar: Toolbar? = null
    /**
     * Assigned in onCreate, so reading it earlier, for example in attachBaseContext, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferenceHelper: PreferenceStore

    /**
     * Shifts the toolbar title view by a negative start margin, mirrored for RTL layouts.
     */
    protected fun adjustToolbarTitleMargin(isTranslation: Boolean, actionButton: Boolean = false) {
        val title = toolbar?.findViewById<CustomTextView>(ViewIds.toolbarTitle)
        if (title != null) {
            // The cast requires the title's parent to be a LinearLayout, or a ClassCastException
            // is thrown.
            val layoutParams = title.layoutParams as LinearLayout.LayoutParams
            // getDimension already gives pixels for the screen's density.
            val offSetSpace = if (isTranslation) {
                // There are three offsets: the action-button case, the plain translated case, and
                // the untranslated case used when a menu icon is showing.
                resources.getDimension(if (actionButton) R.dimen.dimen_padding_5dp else R.dimen.activity_margin_32dp)
            } else {
                resources.getDimension(R.dimen.dimen_padding_10dp)
            }
            // Negating pulls the title toward the start edge; if the chosen dimension resolves to
            // 64f pixels, the margin becomes -64.
            val translation = offSetSpace * -1
            val layoutDirection = resources.configuration.layoutDirection
            // In right-to-left layouts the start edge is on the right, so the value goes into the
            // right margin slot instead of the left.
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                layoutParams.setMargins(0, 0, translation.toInt(), 0)
            } else {
                layoutParams.setMargins(translation.toInt(), 0, 0, 0)
            }
        }
    }

    override fun attachBaseContext(base: Context?) {
        // This runs before onCreate, so the lateinit field is not set yet and a local instance is
        // fetched from base; the !! throws if base is null.
        val preferenceHelper = PreferenceStore.getInstance(base!!)
        // When no language is stored, the context falls back to "en".
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, preferenceHelper.language
                ?: "en"))
    }

    /**
     * openMainActivity method used to open MainActivity on a cleared task.
     */
    protected fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Together these three flags clear the current task, so MainActivity becomes its only
        // activity and Back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * openSignInActivity method used to open SignIn screen of app.
     */
    protected fun openSignInActivity() {
        val intent = Intent(this, SignInActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The same flags apply as in openMainActivity, plus a scene-transition options bundle
        // built from this activity.
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@BaseActivity).toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceHelper = PreferenceStore.getInstance(this)
    }

    /**
     * Setup hooks; subclasses override the ones they use and call them from their own onCreate.
     */
    protected open fun initViews() {}

    protected open fun setupListeners() {}

    protected open fun setupClickListeners() {}

    /**
     * update MenuItem
     */
    protected fun updateMenuItem(menu: Menu?, itemId: Int, icon: Int, title: String) {
        // A null menu is ignored; an icon of 0 means hide the item and use the larger title
        // offset, and any other icon shows the item with its title and uses the untranslated
        // offset.
        if (menu != null) {
            var menuItem = menu.findItem(itemId)
            if (icon == 0) {
                menuItem.isVisible = false
                adjustToolbarTitleMargin(true)
            } else {
                menuItem.setIcon(AppCompatResources.getDrawable(this, icon))
                menuItem.isVisible = true
                menuItem.title = title
                adjustToolbarTitleMargin(false)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar, menu)
        // menuItem1 starts hidden; a subclass shows it by calling updateMenuItem again with a
        // non-zero icon, and returning true lets the menu display.
        updateMenuItem(menu, R.id.menuItem1, 0, "")
        return true
    }

    protected fun setActionButtonListener(clickListener: View.OnClickListener) {
        // The action-button offset is applied before the button is revealed, because setupToolbar
        // leaves the button GONE.
        adjustToolbarTitleMargin(true, true)
        toolbar?.findViewById<CustomButton>(ViewIds.actionButton)?.visibility = View.VISIBLE
        toolbar?.findViewById<CustomButton>(ViewIds.actionButton)?.setOnClickListener(clickListener)
    }

    /**
     * This method setup the toolbar with title, title color and back button.
     */
    protected fun setupToolbar(toolbar: Toolbar?, title: Int) {
        // This must run before setToolbarTitle, setActionButtonListener or setToolbarElevation,
        // since they all read this field.
        this.toolbar = toolbar
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            // The built-in title is hidden because the CustomTextView in the toolbar shows the
            // title instead.
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // A title of 0 clears the text, because setText with resource id 0 would throw
        // Resources.NotFoundException.
        if (title == 0) {
            toolbar?.findViewById<CustomTextView>(ViewIds.toolbarTitle)?.text = ""
        } else {
            toolbar?.findViewById<CustomTextView>(ViewIds.toolbarTitle)?.setText(title)
        }
        toolbar?.findViewById<CustomTextView>(ViewIds.toolbarTitle)?.setTextColor(HtmlColors.bodyColor)
        toolbar?.setNavigationIcon(R.drawable.back)

        // This throws if toolbar is null or its context is not an AppCompatActivity, so callers
        // must pass a toolbar inflated in this activity.
        val appCompatActivity: AppCompatActivity = toolbar?.context as AppCompatActivity
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                UiHelper.hideKeyboard(this@BaseActivity)
                appCompatActivity.onBackPressed()
            }
        })

        // The action button is hidden by default, and setActionButtonListener is the only shown
        // method that reveals it.
        toolbar?.findViewById<CustomButton>(ViewIds.actionButton)?.visibility = View.GONE
        adjustToolbarTitleMargin(true)
    }

    /**
     * Setting a new title also hides the action button, so any button shown earlier must be shown
     * again.
     */
    protected fun setToolbarTitle(title: String?) {
        toolbar?.findViewById<CustomButton>(ViewIds.actionButton)?.visibility = View.GONE
        toolbar?.findViewById<CustomTextView>(ViewIds.toolbarTitle)?.text = title
    }

    /**
     * setToolbarElevation method used to set toolbar elevation
     */
    protected fun setToolbarElevation(elevation: Int) {
        // The argument is a dimension resource id, with 0 meaning a flat toolbar; any other value
        // is resolved to pixels.
        if (elevation == 0) {
            toolbar?.elevation = 0.00F
        } else {
            toolbar?.elevation = resources.getDimension(elevation)
        }
    }

    protected open fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity.currentFocus
        // When nothing has focus, a new View stands in so that windowToken can be read from a
        // non-null view.
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /*save data for configurations change*/
    override fun onSaveInstanceState(outState: Bundle) {
        // The keys are the class simple names, plus one string key, and onRestoreInstanceState
        // must read the same keys; a missing key restores as null.
        outState.putParcelable(Provider::class.java.simpleName, SaveData.provider)
        outState.putParcelable(Company::class.java.simpleName, SaveData.company)
        outState.putParcelable(CityDetail::class.java.simpleName, SaveData.cityDetail)
        outState.putString("wallet_currency_code", SaveData.currencyCode)
        outState.putParcelable(SettingDetail::class.java.simpleName, AdminSetting.settingDetail)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        SaveData.provider = savedInstanceState.getParcelable(Provider::class.java.simpleName)
        SaveData.company = savedInstanceState.getParcelable(Company::class.java.simpleName)
        SaveData.cityDetail = savedInstanceState.getParcelable(CityDetail::class.java.simpleName)
        SaveData.currencyCode = savedInstanceState.getString("wallet_currency_code")
        AdminSetting.settingDetail = savedInstanceState.getParcelable(SettingDetail::class.java.simpleName)
    }

    override fun onPause() {
        // Stops connectivity callbacks while paused; onResume registers a new listener.
        NetworkMonitor.getInstance(this).unregisterListener()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val networkMonitor = NetworkMonitor.getInstance(this)
        // The dialog state is set from the current connectivity first, then a listener keeps it in
        // step until onPause unregisters it.
        if (networkMonitor.isNetworkAvailable(this)) {
            networkMonitor.dismissDialog()
        } else {
            networkMonitor.showNoInternetDialog(this)
        }
        // A new listener is registered on every resume, and its callback shows the dialog on this
        // activity.
        networkMonitor.registerListener(object : BooleanCallback {
            override fun onResult(isConnected: Boolean) {
                if (isConnected) {
                    networkMonitor.dismissDialog()
                } else {
                    networkMonitor.showNoInternetDialog(this@BaseActivity)
                }
            }
        })
    }
}
