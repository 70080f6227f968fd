/*
 * Holds four observable string fields that a data-binding layout can read and write, and each
 * starts null until something sets it.
 */
package com.solmero.webcam

import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel

class MainActivityModel: ViewModel() {
    val searching_word = ObservableField<String>()
    val current_device_name = ObservableField<String>()
    val current_wifi_name = ObservableField<String>()
    val current_ip_address = ObservableField<String>()
}
