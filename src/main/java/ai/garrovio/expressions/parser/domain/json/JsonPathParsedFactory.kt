package ai.garrovio.expressions.parser.domain.json

object JsonPathParsedFactory {
    private val stepPattern = Regex("""\.([^.\[]+)|\['((?:[^'\\]|\\.)*)']|\[(\d+)]""")

    /**
     * The steps of a path after its leading `$`: a String for a field name, an Int for an array
     * index. Text that is not a step fails.
     */
    fun parseJsonPath(expression: String): List<Any> {
        val path = expression.trim()
        require(path.startsWith("$")) { "JSON path must start with '$': $expression" }
        val steps = mutableListOf<Any>()
        var position = 1
        while (position < path.length) {
            val match = stepPattern.matchAt(path, position)
                ?: throw IllegalArgumentException("Invalid JSON path '$expression' at $position")
            val (name, quotedName, index) = match.destructured
            steps += when {
                index.isNotEmpty() -> index.toInt()
                name.isNotEmpty() -> name
                else -> quotedName.replace("\\'", "'")
            }
            position = match.range.last + 1
        }
        return steps
    }
}
