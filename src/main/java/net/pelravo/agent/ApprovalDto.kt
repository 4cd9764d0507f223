/*
 * Pairs an id with a query string; equality compares both fields.
 */
package net.pelravo.agent

data class ApprovalDto(val id: String, val query: String)
