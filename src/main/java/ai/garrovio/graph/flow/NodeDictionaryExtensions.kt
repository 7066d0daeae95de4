package ai.garrovio.graph.flow

fun NodeDictionary?.isNullOrEmpty(): Boolean = this == null || isEmpty()

/**
 * The mapping with the entry merged in, or null when nothing changes (an equal entry is already
 * there). An entry with new inputs is appended; one with known inputs replaces the earlier entry,
 * unless it is a duplicate (a re-run of a selected row), which is appended beside it.
 */
fun Array<DictionaryEntry>.addNewEntryOrReplace(entry: DictionaryEntry, isDuplicated: Boolean): Array<DictionaryEntry>? {
    if (contains(entry)) return null
    val index = indexOfFirst { it.hasSameInputs(entry) }
    // A duplicate is appended even when its inputs are known. copyOf leaves the receiver
    // unchanged, and only the first entry with those inputs is replaced.
    if (index < 0 || isDuplicated) return this + entry
    return copyOf().also { it[index] = entry }
}
