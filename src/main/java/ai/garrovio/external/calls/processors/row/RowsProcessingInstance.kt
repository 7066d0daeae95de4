package ai.garrovio.external.calls.processors.row

import ai.garrovio.types.identifiers.NodeId

/**
 * Interface for row processing instances, providing access to node ID and completion status.
 */
interface RowsProcessingInstance {
    val nodeId: NodeId
    /**
     * Runs one row per call; isComplete reports when none remain.
     */
    suspend fun executeNextRow()
    fun isComplete(): Boolean
    fun stop()
}
