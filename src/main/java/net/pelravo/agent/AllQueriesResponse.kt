/*
 * Holds approval entries split into two lists, pending and approved ones.
 */
package net.pelravo.agent

data class AllQueriesResponse(
    val pending: List<ApprovalDto>,
    val approved: List<ApprovalDto>,
)
