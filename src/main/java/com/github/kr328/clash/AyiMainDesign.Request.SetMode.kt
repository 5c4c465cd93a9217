package com.github.kr328.clash

import com.github.kr328.clash.core.model.TunnelState.Mode

/**
 * A data class `Request` wrapping one `TunnelState.Mode` value.
 */
data class SetMode(val mode: Mode) : Request()
