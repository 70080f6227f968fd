package androidx.databinding

import android.view.View
import com.solmero.webcam.R
import com.solmero.webcam.databinding.ActivityMainBinding
import com.solmero.webcam.databinding.ActivityProfileBinding

/**
 * Stands for the mapper that the data binding compiler generates: DataBindingUtil creates it and
 * asks it for the binding of each layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_main -> ActivityMainBinding(component, view)
            R.layout.activity_profile -> ActivityProfileBinding(component, view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
