/*
 * Works out one FieldType shared by a column of text values, one value at a time. probes must be
 * called for each value before currentProbe is read. A blank value is skipped. A JSON value gets a
 * nested type, and any other value becomes a boolean, a number or text. The running type drops to
 * TEXT as soon as two non-blank values disagree. Separately, it tracks whether every non-blank
 * value was an ISO date.
 */
package ai.garrovio.inference.probes

import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.element.FieldElement
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Guesses the type shared by every value probed so far; two values that disagree make it text.
 */
class TypeGuesserState {
    /**
     * Stays null until the first non-blank value arrives, which is how currentProbe tells "nothing
     * seen" apart from TEXT.
     */
    private var commonType: FieldType? = null
    private var allDates = true

    fun probes(value: String) {
        val text = value.trim()
        if (text.isEmpty()) return
        val guessed = guessText(text)
        // Types are compared by data class equality, so object types whose keys differ in name or
        // order count as different. Once the type is TEXT it stays TEXT, because TEXT matches
        // nothing else. Example: "1" then "2" gives NUMBER, and then "x" gives TEXT.
        commonType = commonType.let { if (it == null || it == guessed) guessed else PrimitiveType.TEXT }
        // A date such as yyyy-MM-dd is guessed as TEXT, so the date flag is the only place a date
        // shows.
        allDates = allDates && isIsoDate(text)
    }

    fun currentProbe(): TypeProbe? = commonType?.let { TypeProbe(it, if (allDates) DATE_FORMAT else null) }

    private fun guessText(value: String): FieldType {
        if (value.startsWith("{") || value.startsWith("[")) {
            // If the text starts like JSON but fails to parse, it falls through to the checks
            // below, so "[1" becomes TEXT.
            runCatching { Json.parseToJsonElement(value) }.getOrNull()?.let { return guessJson(it) }
        }
        return when {
            // The match is case-sensitive, so "True" is text.
            value == "true" || value == "false" -> PrimitiveType.BOOLEAN
            value.toDoubleOrNull() != null -> PrimitiveType.NUMBER
            else -> PrimitiveType.TEXT
        }
    }

    /**
     * An array is typed from its first element only, and an empty array reads as an array of TEXT.
     * A JSON string stays TEXT even when its content looks numeric.
     */
    private fun guessJson(element: JsonElement): FieldType = when (element) {
        is JsonObject -> ObjectType(element.map { (key, value) -> FieldElement(key, guessJson(value)) })
        is JsonArray -> ArrayType(element.firstOrNull()?.let(::guessJson) ?: PrimitiveType.TEXT)
        is JsonPrimitive -> when {
            element.isString -> PrimitiveType.TEXT
            element.booleanOrNull != null -> PrimitiveType.BOOLEAN
            element.doubleOrNull != null -> PrimitiveType.NUMBER
            else -> PrimitiveType.TEXT
        }
    }

    /**
     * LocalDate.parse uses the ISO local date format.
     */
    private fun isIsoDate(value: String): Boolean = runCatching { LocalDate.parse(value) }.isSuccess

    private companion object {
        const val DATE_FORMAT = "yyyy-MM-dd"
    }
}
