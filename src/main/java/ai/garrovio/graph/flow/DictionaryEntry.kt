package ai.garrovio.graph.flow

/**
 * One answer of a node: the row's input values, the output and the provider's status text.
 */
data class DictionaryEntry(
    val inputs: Array<String>,
    val outputValue: String,
    val status: String = ""
) {
    fun hasSameInputs(other: DictionaryEntry): Boolean = inputs.contentEquals(other.inputs)

    /**
     * Arrays compare by content here, so entries with equal inputs, output and status are equal,
     * and hashCode agrees.
     */
    override fun equals(other: Any?): Boolean =
        other is DictionaryEntry && hasSameInputs(other) && outputValue == other.outputValue && status == other.status

    override fun hashCode(): Int = 31 * (31 * inputs.contentHashCode() + outputValue.hashCode()) + status.hashCode()
}
