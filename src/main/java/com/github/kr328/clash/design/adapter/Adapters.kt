/*
 * Holds list adapters and callback wrappers. TextRowAdapter turns each row into a TextView,
 * reusing a recycled one when it can, and subclasses only expose their rows and, if needed, how a
 * row reads. The callback classes just forward one item to the function they were given.
 */
package com.github.kr328.clash.design.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.model.ProfileProvider

/**
 * A list adapter of text rows; a removed row is redrawn away.
 */
abstract class TextRowAdapter(private val context: Context) : BaseAdapter() {
    abstract val rows: List<Any?>

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()
    /**
     * A recycled view is reused only if it is a TextView; otherwise a new one is made.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        ((convertView as? TextView) ?: TextView(context)).apply { text = text(rows[position]) }

    open fun text(row: Any?): String = row.toString()

    /**
     * Ignores the position and redraws the whole list.
     */
    fun notifyItemRemoved(position: Int) = notifyDataSetChanged()
}

class LogMessageAdapter(context: Context, val copy: MutableList<*>) : TextRowAdapter(context) {
    /**
     * Returns the caller's list itself, so changes to it show up after the next redraw.
     */
    override val rows get() = copy
}

class EditableTextMapAdapter(context: Context, val values: MutableList<Pair<String, String>>) : TextRowAdapter(context) {
    override val rows get() = values
    /**
     * Assumes each row is a Pair and shows it as "first: second".
     */
    override fun text(row: Any?) = (row as Pair<*, *>).let { "${it.first}: ${it.second}" }
}

class LogFileAdapter(private val opened: (LogFile) -> Unit) {
    fun open(file: LogFile) = opened(file)
}

class ProfileProviderAdapter(private val selected: (ProfileProvider) -> Unit) {
    fun select(provider: ProfileProvider) = selected(provider)
}

class ProxyAdapter(private val onClicked: (String) -> Unit) {
    fun clicked(name: String) = onClicked(name)
}
