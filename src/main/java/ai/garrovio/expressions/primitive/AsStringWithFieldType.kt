package ai.garrovio.expressions.primitive

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import kotlinx.serialization.json.Json

/**
 * The value as a dictionary string: null is empty, JSON text of an object or array type is made
 * compact, anything else is its plain text.
 */
fun Any?.asStringWithFieldType(type: FieldType): String {
    if (this == null) return ""
    val text = toString()
    if (type !is ObjectType && type !is ArrayType) return text
    // The compact form drops whitespace, so "[ 1, 2 ]" becomes "[1,2]"; text that is not JSON
    // stays as it is.
    return runCatching { Json.parseToJsonElement(text).toString() }.getOrDefault(text)
}
