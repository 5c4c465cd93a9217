/*
 * Stand-in for Material Components' MaterialAlertDialogBuilder (an AAR that Maven cannot put on
 * a class path), handed on to the framework's AlertDialog.Builder.
 */
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
