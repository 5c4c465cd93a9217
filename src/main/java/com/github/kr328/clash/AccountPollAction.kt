/*
 * Runs one account-state refresh and clears the activity's accountCheckInFlight flag afterwards,
 * even when the refresh throws.
 */
package com.github.kr328.clash

internal class AccountPollAction(
    private val activity: MainActivity,
    private val screen: AyiMainDesign,
    private val force: Boolean,
) {
    suspend operator fun invoke() {
        try {
            activity.refreshAccountState(screen, force)
        } finally {
            activity.accountCheckInFlight = false
        }
    }
}
