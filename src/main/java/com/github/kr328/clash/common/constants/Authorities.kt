/*
 * Holds the authority string that names the settings content provider.
 */
package com.github.kr328.clash.common.constants

object Authorities {
    const val SETTINGS_PROVIDER = "online.ayi.ai.settings"
}
