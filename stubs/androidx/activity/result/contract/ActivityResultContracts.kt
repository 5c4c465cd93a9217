/*
 * Stand-in for androidx.activity's result contracts (an AAR that Maven cannot put on a class
 * path): the two contracts the app uses.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) =
            Intent(ACTION).putExtra(EXTRA, arrayOf(input))

        /**
         * Only the result code counts here; androidx returns false when no intent comes back, and
         * otherwise reads the grant results from it.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK

        companion object {
            const val ACTION = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA = "androidx.activity.result.contract.extra.PERMISSIONS"
        }
    }
}
