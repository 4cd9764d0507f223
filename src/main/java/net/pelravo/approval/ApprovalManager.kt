package net.pelravo.approval

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.pelravo.approval.db.ApprovalDatabase
import net.pelravo.approval.db.ApprovalDatabase.QueryApproval
import net.pelravo.model.ApprovalStatus

/**
 * Decides which queries may run: a query runs once approved, and one query has one approval.
 */
@Singleton
class ApprovalManager @Inject constructor(
    private val approvalDatabase: ApprovalDatabase,
) {
    /**
     * These flows filter each list the database publishes. StateFlow conflates, so a slow
     * collector can skip intermediate lists.
     */
    val waitingQueries: Flow<List<QueryApproval>> = withStatus(ApprovalStatus.WAITING)

    val approvedQueries: Flow<List<QueryApproval>> = withStatus(ApprovalStatus.APPROVED)

    /** Null for a query that was never asked for. */
    fun getApprovalStatus(query: String): ApprovalStatus? =
        approvalDatabase.approvals.value.find { it.query == query }?.status

    /** Adds the query as waiting, unless it already has an approval. */
    fun approvalRequested(query: String) = approvalDatabase.update { approvals ->
        if (approvals.any { it.query == query }) approvals
        else approvals + QueryApproval(UUID.randomUUID().toString(), query, ApprovalStatus.WAITING)
    }

    /**
     * The query is added first, so approving one that was never asked for still creates a record
     * for setStatus to change.
     */
    fun approveQuery(query: String) {
        approvalRequested(query)
        setStatus(ApprovalStatus.APPROVED) { it.query == query }
    }

    /** False when no approval has that id. */
    fun approve(id: String) = setStatus(ApprovalStatus.APPROVED) { it.id == id }

    /**
     * A disapproved entry stays in the list, so a later approvalRequested leaves it disapproved
     * rather than waiting.
     */
    fun disapprove(id: String) = setStatus(ApprovalStatus.DISAPPROVED) { it.id == id }

    /**
     * update calls the lambda synchronously under its lock, so found is already set when it is
     * returned.
     */
    private fun setStatus(status: ApprovalStatus, which: (QueryApproval) -> Boolean): Boolean {
        var found = false
        approvalDatabase.update { approvals ->
            approvals.map { if (which(it)) it.copy(status = status).also { found = true } else it }
        }
        return found
    }

    private fun withStatus(status: ApprovalStatus) =
        approvalDatabase.approvals.map { approvals -> approvals.filter { it.status == status } }
}
