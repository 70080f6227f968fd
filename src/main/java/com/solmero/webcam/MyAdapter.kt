/*
 * Supplies one row per MyData entry to a list view, inflating list_item only when no recycled row
 * is passed in. Each row shows the entry's name and makes its connect button open Camera2Activity
 * with a URL built from the entry.
 */
package com.solmero.webcam

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView

class MyAdapter(private val context: Context, private val dataList: List<MyData>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.list_item, parent, false)

        val data = dataList[position]
        val textView: TextView? = view.findViewById(R.id.text_view_1)
        textView?.text = data.name
        
        val connectButton: Button? = view.findViewById(R.id.connect_button)
        connectButton?.setOnClickListener {
            val intent = Intent(context, Camera2Activity::class.java)
            intent.putExtra("url", "http://${data.ip}:${data.port}/connect")
            context.startActivity(intent)
        }

        return view
    }
}
