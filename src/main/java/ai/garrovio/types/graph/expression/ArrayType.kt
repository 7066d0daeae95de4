/*
 * Array type described by one element type, which may itself be an array or object.
 */
package ai.garrovio.types.graph.expression

data class ArrayType(val elementType: FieldType) : FieldType
