package ai.garrovio.types.identifiers

/**
 * String id, compared by value so it can key a map.
 */
data class EnrichmentProviderQueryParameterId(val value: String) {
    /**
     * Prints the bare value, fit for keys and messages.
     */
    override fun toString(): String = value
}
