/*
 * Stand-in for androidx.activity's ComponentActivity (an AAR that Maven cannot put on a class
 * path): the activity result API, handed on to the framework's startActivityForResult and
 * requestPermissions.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextCode = 0x100

    /**
     * Unlike androidx, which throws when a launcher is registered after the activity has started
     * and keeps callbacks across recreation, this stub registers at any time and holds callbacks
     * only in this instance's map.
     */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> = object : ActivityResultLauncher<I> {
        override fun launch(input: I) {
            val code = nextCode++
            pending[code] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
            val intent = contract.createIntent(this@ComponentActivity, input)
            if (intent.action == ActivityResultContracts.RequestPermission.ACTION) {
                requestPermissions(intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA)!!, code)
            } else {
                startActivityForResult(intent, code)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        pending.remove(requestCode)?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == 0 }
        pending.remove(requestCode)?.invoke(if (granted) RESULT_OK else RESULT_CANCELED, null)
    }
}
