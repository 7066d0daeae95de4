package ai.garrovio.graph.flow

import ai.garrovio.types.identifiers.NodeId

/**
 * The answers stored for a node, one entry per input values, for the given columns.
 */
data class NodeDictionary(
    val nodeId: NodeId,
    val columns: Array<String>,
    val mapping: Array<DictionaryEntry>,
    val mappingContainEmptyInputValue: Boolean = false
) {
    fun isEmpty(): Boolean = mapping.isEmpty()

    /**
     * Compares entry by entry in order, so the same entries reordered count as different.
     */
    fun differentMapping(mapping: Array<DictionaryEntry>): Boolean = !this.mapping.contentEquals(mapping)
}
