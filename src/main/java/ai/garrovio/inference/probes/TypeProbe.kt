package ai.garrovio.inference.probes

import ai.garrovio.types.graph.expression.FieldType

/**
 * A guessed type; format is "yyyy-MM-dd" when the values are ISO dates, else null.
 */
data class TypeProbe(
    val type: FieldType,
    val format: String?
)
