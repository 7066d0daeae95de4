package ai.garrovio.expressions.parser.domain.json

/**
 * A JSON path such as `$.data.items[0]['full name']`.
 */
data class JsonPathExpression(val expression: String) {
    companion object {
        val root = JsonPathExpression("$")
    }
}
