/*
 * Drives the executor through runNode against an in-memory flow manager. The tests check emitted
 * events, finished dictionaries, the inferred node type, reuse of a stored dictionary, stopping a
 * node, a nested run started from a callback, and a failing event consumer.
 */
package ai.garrovio.external.calls

import ai.garrovio.external.calls.processors.row.ExternalAPIRowProcessor
import ai.garrovio.external.calls.processors.row.GPTRowProcessor
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.stubs.CompanyDirectoryApi
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.stubs.PromptFillingGPTManager
import ai.garrovio.types.api.external.NextEmptyRow
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.FINISHED
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.PENDING
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.element.FieldElement
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class ExternalNodeApiCallsExecutorTest {
    private val infoId = NodeId("info")
    /**
     * This processor fills {domain} in the path from each row's domain value, and the directory
     * stub answers it.
     */
    private val lookup = ExternalAPIRowProcessor(
        ApiRowProcessorConfig(DeclaredExternalAPIInfo("GET", "/companies/lookup?domain={domain}")),
        listOf(domainField),
        CompanyDirectoryApi()::call
    )

    /**
     * The stub fills the prompt template from the name column, so the expected output is the
     * prompt with the name substituted.
     */
    private fun gpt(prompt: String) = GPTRowProcessor(
        prompt, listOf(nameField), PromptFillingGPTManager(), PrimitiveType.TEXT, EnrichmentApiKeyId("key"),
        AIRequestConfig(model = "m", structuredOutput = AIRequestStructuredOutput(AIRequestStructuredOutputType.TEXT))
    )

    @Test
    fun `runs the rows, merges the answers and infers the node type`() = runBlocking<Unit> {
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(infoId)))

        val events = flowManager.runNode(infoId, listOf(domainField), listOf(listOf("acme.com"), listOf("umbrella.com")), lookup)

        // One PENDING event arrives per row and the third value counts up to two. Unlike the empty
        // run below, no FINISHED event follows.
        assertEquals(listOf(RowReceivedEvent(2, 1, 1, null, PENDING), RowReceivedEvent(2, null, 2, null, PENDING)), events)
        // Entries keep row order and store each raw JSON answer as the output.
        assertEquals(
            listOf(
                listOf("acme.com") to """{"name":"Acme","domain":"acme.com","industry":"Software","employees":120}""",
                listOf("umbrella.com") to """{"name":"Umbrella","domain":"umbrella.com","industry":"Pharma","employees":12000}"""
            ),
            flowManager.finishedEntries(infoId)
        )
        // The node type is inferred from the answers. "employees" holds numbers, so it becomes
        // NUMBER, the other keys stay TEXT, and key order follows the answer.
        val node = flowManager.nodes.getValue(infoId)
        assertEquals(
            ObjectType(listOf("name", "domain", "industry").map { FieldElement(it, PrimitiveType.TEXT) } + FieldElement("employees", PrimitiveType.NUMBER)),
            node.targetType
        )
        assertEquals(2, node.lastRowUpdated)
    }

    @Test
    fun `no rows finish at once and the initial dictionary with its empty-input entry is stored`() = runBlocking<Unit> {
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(infoId)))

        val events = flowManager.runNode(infoId, listOf(domainField), emptyList(), lookup, emptyInputPresent = true)

        // With no rows, the only event is FINISHED, with every other value null.
        assertEquals(listOf(RowReceivedEvent(null, null, null, null, FINISHED)), events)
        val stored = flowManager.dictionaries.getValue(infoId)
        assertEquals(listOf("domain"), stored.columns.toList())
        // The empty input is stored as one entry with empty input and output and the status "Empty
        // input".
        assertEquals(listOf(entry(listOf(""), "", "Empty input")), stored.mapping.toList())
    }

    @Test
    fun `a stored dictionary is reused only for the same columns, and gets the empty-input entry it lacks`() = runBlocking<Unit> {
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(infoId)))
        val old = entry(listOf("old.com"), "old")
        // This stored dictionary has the same single "domain" column as the next run.
        flowManager.dictionaries[infoId] = NodeDictionary(infoId, arrayOf("domain"), arrayOf(old))

        flowManager.runNode(infoId, listOf(domainField), listOf(listOf("acme.com")), lookup, NextEmptyRow, emptyInputPresent = true)
        // The old entry is kept first, followed by the added empty-input entry and then the new
        // row.
        assertEquals(listOf(listOf("old.com"), listOf(""), listOf("acme.com")), flowManager.finishedEntries(infoId).map { it.first })

        // The column is now "name", so the stored dictionary no longer matches and is dropped.
        flowManager.runNode(infoId, listOf(nameField), listOf(listOf("Acme")), gpt("{name}!"), NextEmptyRow)
        assertEquals(listOf(listOf("Acme") to "Acme!"), flowManager.finishedEntries(infoId))
    }

    @Test
    fun `stopping a node hands its latest dictionary to the flow manager`() = runBlocking<Unit> {
        val nodeId = NodeId("tagline")
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(nodeId)))
        // This executor is a different instance from the one runNode builds. The test expects
        // stopping through it to still end that run.
        val executor = ExternalNodeApiCallsExecutor(flowManager)

        val events = flowManager.runNode(nodeId, listOf(nameField), listOf(listOf("Acme"), listOf("Globex"), listOf("Hooli")), gpt("Hi {name}")) {
            executor.stopApiCalls(nodeId)
        }

        // The stop requested after the first event leaves only that event and the first row's
        // entry.
        assertEquals(1, events.size)
        assertEquals(listOf(listOf("Acme") to "Hi Acme"), flowManager.finishedEntries(nodeId))
    }

    @Test
    fun `a node registered while another runs gets its turn`() = runBlocking<Unit> {
        val first = NodeId("first")
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(first), DictionaryProvidingNode(infoId)))
        var secondEvents: List<RowReceivedEvent> = emptyList()

        // After the first node's first row, a second node runs to completion inside the callback.
        flowManager.runNode(first, listOf(nameField), listOf(listOf("Acme"), listOf("Globex")), gpt("{name}")) { event ->
            if (event.done == 1) secondEvents = flowManager.runNode(infoId, listOf(domainField), listOf(listOf("hooli.com")), lookup)
        }

        // The first node still finishes both rows after the nested run.
        assertEquals(listOf(listOf("Acme") to "Acme", listOf("Globex") to "Globex"), flowManager.finishedEntries(first))
        assertEquals(1, secondEvents.size)
        assertEquals(listOf(listOf("hooli.com")), flowManager.finishedEntries(infoId).map { it.first })
    }

    @Test
    fun `a run whose events cannot be delivered ends, and later runs still start`() = runBlocking<Unit> {
        val first = NodeId("first")
        val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(first), DictionaryProvidingNode(infoId)))

        assertFailsWith<IllegalStateException> {
            // Every event delivery throws, so runNode fails with the callback's
            // IllegalStateException.
            flowManager.runNode(first, listOf(nameField), listOf(listOf("Acme"), listOf("Globex")), gpt("{name}")) { error("client gone") }
        }

        // The row processed before the failed delivery is still in the finished dictionary.
        assertEquals(listOf(listOf("Acme") to "Acme"), flowManager.finishedEntries(first))
        // A later run for another node is not blocked by the failed one.
        assertEquals(1, flowManager.runNode(infoId, listOf(domainField), listOf(listOf("hooli.com")), lookup).size)
    }
}
