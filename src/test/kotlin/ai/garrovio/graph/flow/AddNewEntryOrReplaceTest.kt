/*
 * Checks each outcome of Array<DictionaryEntry>.addNewEntryOrReplace against a two-entry mapping,
 * where entries are matched by their input values and isDuplicated selects between keeping the old
 * entry beside the new one and replacing it.
 */
package ai.garrovio.graph.flow

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertNull

class AddNewEntryOrReplaceTest {
    private val acme = DictionaryEntry(arrayOf("acme.com"), "120", "Processed")
    private val globex = DictionaryEntry(arrayOf("globex.com"), "5400", "Processed")
    private val mapping = arrayOf(acme, globex)

    @Test
    fun `an entry is appended, ignored, kept beside or put in place of the entry with its inputs`() {
        val hooli = DictionaryEntry(arrayOf("hooli.com"), "30000")
        // Inputs not present in the mapping are appended at the end.
        assertContentEquals(arrayOf(acme, globex, hooli), mapping.addNewEntryOrReplace(hooli, isDuplicated = false))

        // Under isDuplicated, an entry equal in inputs, output and status gives null, meaning
        // nothing is to change.
        assertNull(mapping.addNewEntryOrReplace(DictionaryEntry(arrayOf("acme.com"), "120", "Processed"), isDuplicated = true))

        val rerun = DictionaryEntry(arrayOf("acme.com"), "125")
        // Under isDuplicated, the same inputs with a different output are appended beside the old
        // entry, which is kept.
        assertContentEquals(arrayOf(acme, globex, rerun), mapping.addNewEntryOrReplace(rerun, isDuplicated = true))
        // Without the flag, the entry takes the place of the old one at the same index.
        assertContentEquals(arrayOf(rerun, globex), mapping.addNewEntryOrReplace(rerun, isDuplicated = false))
    }
}
