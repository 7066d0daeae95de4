/*
 * Translates between JSON Schema elements and FieldType trees, recursing into object properties
 * and array items in both directions. Writing a type emits "type", plus "properties" and
 * "required" for objects or "items" for arrays. Reading a type looks at "type" only. The round
 * trip keeps structure and key order, but "integer" reads as NUMBER and is written back as
 * "number".
 */
package ai.garrovio.types.graph.field.element

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads a JSON schema as a field type. Object properties keep their order; a missing or unknown
 * "type" reads as text.
 */
fun convertJsonSchemaToFieldType(schema: JsonElement): FieldType {
    // A schema that is not an object, such as a bare boolean schema, reads as TEXT.
    val schemaObject = schema as? JsonObject ?: return PrimitiveType.TEXT
    // A "type" given as an array of names is not a primitive, so it also ends up as TEXT.
    val type = (schemaObject["type"] as? JsonPrimitive)?.contentOrNull
    // An object without "properties" becomes an empty ObjectType, and an array without "items"
    // becomes an array of TEXT.
    return when (type) {
        "object" -> ObjectType(
            (schemaObject["properties"] as? JsonObject).orEmpty().map { (name, property) ->
                FieldElement(name, convertJsonSchemaToFieldType(property))
            }
        )

        "array" -> ArrayType(schemaObject["items"]?.let(::convertJsonSchemaToFieldType) ?: PrimitiveType.TEXT)
        "number", "integer" -> PrimitiveType.NUMBER
        "boolean" -> PrimitiveType.BOOLEAN
        else -> PrimitiveType.TEXT
    }
}

/**
 * An object schema with one property per field, every field required.
 */
fun convertFieldElementToJsonSchema(fields: List<FieldElement>): JsonElement = JsonObject(
    mapOf(
        "type" to JsonPrimitive("object"),
        "properties" to JsonObject(fields.associate { it.name to fieldTypeToJsonSchema(it.type) }),
        "required" to JsonArray(fields.map { JsonPrimitive(it.name) })
    )
)

/**
 * The when covers every FieldType case: both class kinds and each enum constant.
 */
private fun fieldTypeToJsonSchema(type: FieldType): JsonElement = when (type) {
    is ObjectType -> convertFieldElementToJsonSchema(type.fields)
    is ArrayType -> JsonObject(mapOf("type" to JsonPrimitive("array"), "items" to fieldTypeToJsonSchema(type.elementType)))
    PrimitiveType.NUMBER -> JsonObject(mapOf("type" to JsonPrimitive("number")))
    PrimitiveType.BOOLEAN -> JsonObject(mapOf("type" to JsonPrimitive("boolean")))
    // Reading "string" back falls to the else branch and gives TEXT, so text survives a round
    // trip.
    PrimitiveType.TEXT -> JsonObject(mapOf("type" to JsonPrimitive("string")))
}
