/*
 * The account and assignment state that ManagedProfileSync reads and writes; ServiceStore keeps
 * it in preferences.
 */
package com.github.kr328.clash.service

interface ManagedAssignmentState {
    var ayiAccountToken: String
    var ayiAccountRevoked: Boolean
    var ayiAppliedRevision: String
    var ayiAppliedProfileUrl: String
    var ayiManagedProfileUuid: String
    var ayiExpectedRevision: String
    var ayiExpectedProfileUuid: String
    var ayiSyncPending: Boolean
    var ayiSyncError: String
    var ayiRetiredProfiles: String
}
