package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import android.widget.Toast
import com.github.kr328.clash.design.ui.ToastDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * A screen built in code: its root view and the requests its controls send to the activity.
 */
abstract class Design<R>(val context: Context) {
    abstract val root: View

    val requests = Channel<R>(Channel.UNLIMITED)

    suspend fun showToast(message: String, duration: ToastDuration) = withContext(Dispatchers.Main) {
        Toast.makeText(context, message, if (duration == ToastDuration.Long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    suspend fun showToast(message: Int, duration: ToastDuration) = showToast(context.getString(message), duration)
}
