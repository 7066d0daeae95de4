package ai.garrovio.graph.nodes.dictionary

import ai.garrovio.types.graph.field.CompiledField

/**
 * The rows a run calls, how many rows the table has in all, the fields that feed the calls, and
 * whether some row has no input.
 */
data class DataForExternalCalls(
    val selectedData: List<ProcessingRow>,
    val allRowsCount: Int,
    val usedFields: List<CompiledField>,
    val emptyInputPresent: Boolean = false
)
