package ai.garrovio.graph

import ai.garrovio.graph.flow.NodeDictionary

/**
 * What a change writes to the flow's memory: a node's new dictionary, or nothing.
 */
data class MemoryChangeSet(val dictionary: NodeDictionary? = null) {
    /**
     * True only when a dictionary is set; empty holds none.
     */
    fun isNotEmpty(): Boolean = dictionary != null

    companion object {
        val empty = MemoryChangeSet()
    }
}
