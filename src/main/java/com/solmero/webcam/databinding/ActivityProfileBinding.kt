/*
 * Binds no data: it only looks up the toolbar and the three setting text views once so that the
 * activity can reach them. Every runtime hook is a no-op that rejects variables and field changes
 * and reports no pending work.
 */
package com.solmero.webcam.databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.solmero.webcam.R

/**
 * Stands for the binding that the data binding compiler would generate from
 * layout/activity_profile.xml; the layout binds no variables.
 */
class ActivityProfileBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val videoOrientation: TextView = root.findViewById(R.id.video_orientation)
    val videoSize: TextView = root.findViewById(R.id.video_size)
    val videoRate: TextView = root.findViewById(R.id.video_rate)

    init {
        setRootTag(root)
    }

    /**
     * The constructor declares zero local field slots, so no registered field can report a change.
     */
    override fun onFieldChange(localFieldId: Int, obj: Any?, fieldId: Int): Boolean = false

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings(): Boolean = false
}
