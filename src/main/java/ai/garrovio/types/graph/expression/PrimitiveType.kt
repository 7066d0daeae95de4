package ai.garrovio.types.graph.expression

enum class PrimitiveType : FieldType {
    TEXT,
    NUMBER,
    BOOLEAN;

    /**
     * Numbers and booleans are written without quotes in a request.
     */
    val isValueWithoutQuotes: Boolean
        get() = this != TEXT

    companion object {
        /**
         * TEXT doubles as "nothing requested yet" in intersectTypes.
         */
        val default: PrimitiveType = TEXT
    }
}
