/*
 * Holds one file's approvals in a state flow, loaded from its JSON or empty when the file is
 * missing; each update writes the whole list back.
 */
package net.pelravo.approval.db

import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.pelravo.model.ApprovalStatus
import net.pelravo.util.gson

/**
 * One agent's query approvals, kept in a JSON file so that they outlive a restart.
 */
class ApprovalDatabase(private val file: File) {

    data class QueryApproval(val id: String, val query: String, val status: ApprovalStatus)

    private val state = MutableStateFlow(load())

    val approvals: StateFlow<List<QueryApproval>> = state

    /**
     * Synchronized so each change sees the latest list and two updates can't overwrite each other.
     */
    @Synchronized
    fun update(change: (List<QueryApproval>) -> List<QueryApproval>) {
        state.value = change(state.value)
        file.writeText(gson.toJson(state.value))
    }

    private fun load(): List<QueryApproval> =
        if (file.exists()) gson.fromJson(file.readText(), object : TypeToken<List<QueryApproval>>() {}.type) else emptyList()
}
