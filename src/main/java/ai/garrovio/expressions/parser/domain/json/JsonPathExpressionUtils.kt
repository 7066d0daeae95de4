package ai.garrovio.expressions.parser.domain.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

class JsonPathExpressionUtils {
    val jsonParser: Json = Json { ignoreUnknownKeys = true }

    /**
     * The element that the parsed path reaches, or null when a step is missing.
     */
    fun jsonValue(element: JsonElement, parsedPath: List<Any>): JsonElement? =
        parsedPath.fold(element as JsonElement?) { current, step ->
            when {
                // A String step on an array, or an Int step on an object, ends the walk with null.
                step is String && current is JsonObject -> current[step]
                // getOrNull turns an out-of-range index into null rather than throwing.
                step is Int && current is JsonArray -> current.getOrNull(step)
                else -> null
            }
        }

    /**
     * Reads the value at the path as an Int, a String or the element itself; null when it is
     * missing, JSON null or of another kind.
     */
    inline fun <reified T> jsonValueWithType(json: String, jsonPath: JsonPathExpression): T? {
        // Unparseable JSON or a malformed path throws here; only a missing value returns null.
        val value = jsonValue(jsonParser.parseToJsonElement(json), JsonPathParsedFactory.parseJsonPath(jsonPath.expression))
        if (value == null || value is JsonNull) return null
        val typed: Any? = when (T::class) {
            // intOrNull gives null for a non-integer or out-of-range number, such as 2.5 or "x".
            Int::class -> (value as? JsonPrimitive)?.intOrNull
            String::class -> (value as? JsonPrimitive)?.contentOrNull
            else -> value
        }
        // For any other T, a value of a different element kind gives null, such as T = JsonArray
        // on an object.
        return typed as? T
    }

    companion object {
        val default = JsonPathExpressionUtils()
    }
}
