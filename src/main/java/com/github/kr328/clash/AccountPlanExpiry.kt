package com.github.kr328.clash

import android.content.Context

/**
 * Shows the expiry reminder on entering the main screen from the expiry saved at the last account
 * check, without waiting for the network; the account check then does not show it again.
 */
object AccountPlanExpiry {
    suspend fun entryExpiryReminder(activity: MainActivity) {
        val expiresAt = activity.getSharedPreferences("ayi_ai_account", Context.MODE_PRIVATE)
            .getString("expires_at", null)
        val days = MainActivity.daysUntilExpiry(expiresAt) ?: return
        val design = activity.design ?: return
        if (!activity.entryExpiryReminderPending) return
        activity.entryExpiryReminderPending = false
        design.showExpiryReminder(days, MainActivity.formatExpiry(expiresAt))
    }
}
