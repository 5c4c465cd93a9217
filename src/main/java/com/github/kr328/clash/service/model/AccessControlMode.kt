/*
 * Declaration order matters wherever enums are written by their index.
 */
package com.github.kr328.clash.service.model

enum class AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected,
}
