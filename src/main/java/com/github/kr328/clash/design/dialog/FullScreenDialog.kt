/*
 * A dialog that uses the platform's light Material theme without an action bar.
 */
package com.github.kr328.clash.design.dialog

import android.app.Dialog
import android.content.Context

class FullScreenDialog(context: Context) : Dialog(context, android.R.style.Theme_Material_Light_NoActionBar)
