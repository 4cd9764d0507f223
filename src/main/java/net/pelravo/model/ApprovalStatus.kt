/*
 * The three states a stored query approval can have.
 */
package net.pelravo.model

enum class ApprovalStatus {
    WAITING,
    APPROVED,
    DISAPPROVED,
}
