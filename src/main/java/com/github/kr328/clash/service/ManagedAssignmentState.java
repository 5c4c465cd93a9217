/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.github.kr328.clash.service;

public interface ManagedAssignmentState {
}
