/*
 * One named, typed member of an ObjectType; the enclosing list holds the order.
 */
package ai.garrovio.types.graph.field.element

import ai.garrovio.types.graph.expression.FieldType

data class FieldElement(
    val name: String,
    val type: FieldType
)
