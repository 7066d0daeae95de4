package ai.garrovio.expressions.parser.domain.json.jsonpath

/**
 * Where an array field sits, as a JSON path such as `$.data.items`.
 */
data class ArrayTypePath(val path: String)
