/*
 * Binds the main screen's model by hand: it looks up the views once, registers the model's four
 * observable fields on slots 0 to 3 and copies their values into four text views. Setting the
 * model or changing any registered field only raises the dirty flag. Setting the model also
 * requests a rebind directly, and a field change does so because onFieldChange returns true.
 * executeBindings, which the runtime runs later, clears the flag and writes all four texts
 * together.
 */
package com.solmero.webcam.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.solmero.webcam.MainActivityModel
import com.solmero.webcam.R

/**
 * Stands for the binding that the data binding compiler would generate from
 * layout/activity_main.xml: no_device_words shows viewModel.searching_word, and the three info
 * views show the device name, Wi-Fi name and IP address, now and after every later set().
 */
class ActivityMainBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 4) {
    val mainNotice: TextView = root.findViewById(R.id.main_notice)
    val tutorialButton: Button = root.findViewById(R.id.tutorial_button)
    val ipConnect: Button = root.findViewById(R.id.ip_connect)
    val refreshButton: Button = root.findViewById(R.id.refresh_button)
    val searchingIcon: ImageView = root.findViewById(R.id.searching_icon)
    val noDeviceWords: TextView = root.findViewById(R.id.no_device_words)
    val setupIcon: Button = root.findViewById(R.id.setup_icon)
    private val currentDeviceName: TextView = root.findViewById(R.id.current_device_name)
    private val currentWifiName: TextView = root.findViewById(R.id.current_wifi_name)
    private val currentIpAddress: TextView = root.findViewById(R.id.current_ip_address)
    /**
     * Starts true so that the first pass writes the texts; it is read and written only under the
     * binding's own lock.
     */
    private var dirty = true

    var viewModel: MainActivityModel? = null
        set(value) {
            field = value
            // Slot ids 0 to 3 must stay below the count of 4 passed to the constructor; a null
            // model clears each slot's registration.
            updateRegistration(0, value?.searching_word)
            updateRegistration(1, value?.current_device_name)
            updateRegistration(2, value?.current_wifi_name)
            updateRegistration(3, value?.current_ip_address)
            invalidateAll()
        }

    init {
        setRootTag(root)
    }

    /**
     * Any slot's change marks the whole binding dirty, and returning true asks the runtime to
     * schedule a rebind.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean {
        synchronized(this) { dirty = true }
        return true
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {
        synchronized(this) { dirty = false }
        // With no model, the flag is still cleared and the views keep whatever text they last had.
        val model = viewModel ?: return
        noDeviceWords.text = model.searching_word.get()
        currentDeviceName.text = model.current_device_name.get()
        currentWifiName.text = model.current_wifi_name.get()
        currentIpAddress.text = model.current_ip_address.get()
    }

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    /**
     * Tells the runtime whether executePendingBindings has any work to do.
     */
    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty }
}
