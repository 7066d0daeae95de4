package ai.garrovio.graph.nodes.dictionary

/**
 * A row to call: its index in the node's table and its values, in the order of the used fields.
 */
data class ProcessingRow(
    val index: Int,
    val values: List<Any?>
)
