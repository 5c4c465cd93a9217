/*
 * Stand-in for androidx.activity's result types (an AAR that Maven cannot put on a class path).
 */
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
