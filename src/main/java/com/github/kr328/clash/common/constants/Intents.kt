/*
 * Holds the broadcast action strings shared by the service and the UI. BaseActivity listens for
 * five of them, and both sides must use the same strings for a broadcast to arrive.
 */
package com.github.kr328.clash.common.constants

object Intents {
    const val ACTION_SERVICE_RECREATED = "online.ayi.ai.intent.action.SERVICE_RECREATED"
    const val ACTION_CLASH_STARTED = "online.ayi.ai.intent.action.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "online.ayi.ai.intent.action.CLASH_STOPPED"
    const val ACTION_CLASH_REQUEST_STOP = "online.ayi.ai.intent.action.CLASH_REQUEST_STOP"
    const val ACTION_PROFILE_CHANGED = "online.ayi.ai.intent.action.PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = "online.ayi.ai.intent.action.PROFILE_LOADED"
    const val ACTION_OVERRIDE_CHANGED = "online.ayi.ai.intent.action.OVERRIDE_CHANGED"
}
