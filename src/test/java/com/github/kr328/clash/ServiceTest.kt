package com.github.kr328.clash

import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.store.ServiceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = ServiceStore(app)

    @Before
    fun setUp() = freshState()

    private fun synced(): String {
        val token = signIn(app)
        val account = plan.accounts.getValue("alice")
        // The last argument is false, so this is an unforced sync of the plan's revision 1
        // profile.
        runBlocking { ProfileManager(app).syncManaged(token, "1", "https://plan.service.example/api/app/profile?account=${account.id}&revision=1", false) }
        return token
    }

    @Test
    fun runningServiceLoadsTheManagedProfileIntoTheCore() {
        synced()
        // create only runs onCreate; loading finishes later, hence the wait.
        val service = Robolectric.buildService(ClashService::class.java).create()
        waitFor { store.ayiLoadedProfileUuid == store.ayiManagedProfileUuid }
        assertEquals("1", store.ayiLoadedRevision)
        assertEquals("Ayi AI", StatusProvider.currentProfile)
        service.destroy()
        assertTrue(!StatusProvider.serviceRunning)
    }

    @Test
    fun serviceStopsWhenTheAccountIsDisabledOrNoProfileIsActive() {
        synced()
        // A disabled account is expected to stop the service on its own and mark the account
        // revoked.
        plan.accounts.getValue("alice").status = "disabled"
        val service = Robolectric.buildService(ClashService::class.java).create()
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(store.ayiAccountRevoked)
        service.destroy()

        // Clearing the active profile and the revoked flag leaves the missing active profile as
        // the only reason for the second service to stop.
        store.activeProfile = null
        store.ayiAccountRevoked = false
        val empty = Robolectric.buildService(ClashService::class.java).create()
        waitFor { shadowOf(empty.get()).isStoppedBySelf }
        empty.destroy()
    }

    @Test
    fun unchangedAssignmentKeepsItsProfileAndAForcedRunReimports() {
        val token = synced()
        val managed = store.ayiManagedProfileUuid
        val url = store.ayiAppliedProfileUrl
        // An unforced sync of the same revision and URL gives back the managed uuid unchanged.
        assertEquals(managed, runBlocking { ProfileManager(app).syncManaged(token, "1", url, false) })
        val forced = runBlocking { ProfileManager(app).syncManaged(token, "1", url, true) }
        // Same source and content: the active profile stays and the new import is retired.
        assertEquals(managed, forced)
        assertEquals(listOf(managed), runBlocking { ProfileManager(app).queryAll() }.map { it.uuid.toString() })
    }

    @Test
    fun failedSyncMarksPendingDeletesItsProfileAndRefusesAStaleSession() {
        val token = synced()
        val managed = store.ayiManagedProfileUuid
        // A URL the plan does not serve makes the import throw.
        val failure = runCatching { runBlocking { ProfileManager(app).syncManaged(token, "2", "https://plan.service.example/missing", true) } }
        assertTrue(failure.isFailure)
        assertTrue(store.ayiSyncPending)
        // The failed import leaves no profile behind, and the managed one stays.
        assertEquals(listOf(managed), runBlocking { ProfileManager(app).queryAll() }.map { it.uuid.toString() })

        // A token other than the stored one is refused with a message asking the user to sign in
        // again.
        val stale = runCatching { runBlocking { ProfileManager(app).syncManaged("other", "1", "x", false) } }
        assertEquals("登录状态已变更，请重新登录", stale.exceptionOrNull()?.message)
    }

    @Test
    fun profilePropertiesSaveARenameAndTheAgeKeyHelperDerivesTheRecipient() {
        synced()
        val profiles = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        // The list sits as the first child of the content view's first child; clicking a row opens
        // that profile's properties.
        fun rows() = ((profiles.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup)
        waitFor { rows().childCount > 0 }
        rows().getChildAt(0).performClick()
        waitFor { shadowOf(profiles).peekNextStartedActivity() != null }
        val properties = Robolectric.buildActivity(PropertiesActivity::class.java, shadowOf(profiles).nextStartedActivity).setup().get()
        val form = properties.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        // The form's child 1 is the name field, 3 saves and 4 opens the age key helper, whose
        // children are secret, recipient, derive and close.
        val name = form.getChildAt(1) as android.widget.EditText
        waitFor { name.text.toString() == "Ayi AI" }

        form.getChildAt(4).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val helper = dialog.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        val secret = helper.getChildAt(0) as android.widget.EditText
        val public = helper.getChildAt(1) as android.widget.EditText
        secret.setText("AGE-SECRET-KEY-1QYPQXPQ9QCRSSZG2PVXQ6RS0ZQG3YYC5Z5TPWXQERGD3C8G7RUSQGPQYEE")
        helper.getChildAt(2).performClick()
        // The helper derives the recipient through the core's nativeToPublicKeys.
        assertEquals("age1q73he0q5yzfu3d64msd3p6rvksnrwjk3d2598mgtmlqt9wrdr37q2vrn72", public.text.toString())
        secret.setText("no key")
        helper.getChildAt(2).performClick()
        // A string that is not an age secret key leaves the recipient empty.
        assertEquals("", public.text.toString())
        helper.getChildAt(3).performClick()
        assertTrue(!dialog.isShowing)

        name.setText("Work")
        form.getChildAt(3).performClick()
        waitFor { properties.isFinishing }
        // Saving closes the screen and stores the new name on the only profile.
        assertEquals(listOf("Work"), runBlocking { ProfileManager(app).queryAll() }.map { it.name })
    }
}
