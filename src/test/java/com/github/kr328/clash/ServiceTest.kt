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
        runBlocking { ProfileManager(app).syncManaged(token, "1", "https://plan.service.example/api/app/profile?account=${account.id}&revision=1", false) }
        return token
    }

    @Test
    fun runningServiceLoadsTheManagedProfileIntoTheCore() {
        synced()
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
        plan.accounts.getValue("alice").status = "disabled"
        val service = Robolectric.buildService(ClashService::class.java).create()
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(store.ayiAccountRevoked)
        service.destroy()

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
        val failure = runCatching { runBlocking { ProfileManager(app).syncManaged(token, "2", "https://plan.service.example/missing", true) } }
        assertTrue(failure.isFailure)
        assertTrue(store.ayiSyncPending)
        assertEquals(listOf(managed), runBlocking { ProfileManager(app).queryAll() }.map { it.uuid.toString() })

        val stale = runCatching { runBlocking { ProfileManager(app).syncManaged("other", "1", "x", false) } }
        assertEquals("登录状态已变更，请重新登录", stale.exceptionOrNull()?.message)
    }
}
