/*
 * Entry points the UI uses to reach the service layer. withClash and withProfile run a block on
 * Dispatchers.IO against a new manager built on the application context. The start and stop
 * helpers delegate to ClashKt.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.ClashManager
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Clash {
    enum class OverrideSlot {
        Persist, Session,
    }
}

/**
 * A fresh ClashManager is made for each call. Its only state is the context, and every call still
 * goes through its running-flag guard.
 */
suspend fun <T> withClash(block: suspend IClashManager.() -> T): T =
    withContext(Dispatchers.IO) { ClashManager(Global.application).block() }

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T =
    withContext(Dispatchers.IO) { ProfileManager(Global.application).block() }

fun Context.startClashService(): Intent? = ClashKt.startClashService(this)

fun Context.stopClashService() = ClashKt.stopClashService(this)
