package ai.garrovio.types.graph.expression

/**
 * Type of a field's values: a primitive, an object with named fields or an array.
 */
sealed interface FieldType
