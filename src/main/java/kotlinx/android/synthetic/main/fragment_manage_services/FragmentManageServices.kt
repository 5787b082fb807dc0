package kotlinx.android.synthetic.main.fragment_manage_services

import androidx.fragment.app.Fragment
import com.elluminatiinc.eservices.provider.R
import com.selmevik.component.view.ServiceView

/**
 * The view of layout fragment_manage_services that ManageServicesFragment reads by its id, as the
 * retired Kotlin Android Extensions plugin generated it.
 */
val Fragment.serviceView: ServiceView
    get() = requireView().findViewById(R.id.serviceView)
