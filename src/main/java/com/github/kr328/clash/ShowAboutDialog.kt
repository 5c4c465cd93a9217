/*
 * Builds and shows a dialog with the installed app's version name and a fixed description.
 */
package com.github.kr328.clash

import androidx.appcompat.app.AlertDialog

fun showAboutDialog(activity: MainActivity): AlertDialog {
    val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    return AlertDialog.Builder(activity)
        .setTitle("Nimbus Link")
        .setMessage("版本 $version\n\n全球高速专线，国内软件直连，海外网站与主流 AI 服务稳定畅通。")
        .setPositiveButton("知道了", null)
        .show()
}
