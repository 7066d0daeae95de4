package ai.garrovio.types.graph.expression

import ai.garrovio.types.graph.field.element.FieldElement

/**
 * Fields keep their order, the order of the keys they were read from.
 */
data class ObjectType(val fields: List<FieldElement>) : FieldType {
    companion object {
        /**
         * A field-less object type, enough to mark a value as JSON.
         */
        val empty = ObjectType(emptyList())
    }
}
