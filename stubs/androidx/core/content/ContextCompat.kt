/*
 * Stand-in for androidx.core's ContextCompat (an AAR that Maven cannot put on a class path),
 * handed on to the framework's Context.
 */
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
