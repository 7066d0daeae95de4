/*
 * Tests that each row processor kind, run through InMemoryFlowManager.runNode, emits the expected
 * RowReceivedEvent statuses and leaves the expected entries on the node. Each test builds a
 * processor, runs it over rows of field values, and then checks the event statuses and
 * finishedEntries. Each finished entry pairs a row's input values with the output text. The AI
 * processor is given a GPTManager. The two external API processors are given a lambda that records
 * every ExternalApiRequest before answering it from CompanyDirectoryApi. flowManager and nodeId
 * are fields that the tests run against, so each assertion reads state left by that test's runNode
 * call.
 */
package ai.garrovio.external.calls.processors.row

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.expressions.parser.domain.json.JsonPathExpression
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.domainField
import ai.garrovio.external.calls.finishedEntries
import ai.garrovio.external.calls.industryField
import ai.garrovio.external.calls.nameField
import ai.garrovio.external.calls.processors.row.types.ApiRowProcessorConfig
import ai.garrovio.external.calls.processors.row.types.ApiTableProcessorConfig
import ai.garrovio.external.calls.runNode
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.graph.declared.DeclaredExternalAPIInfo
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.stubs.CompanyDirectoryApi
import ai.garrovio.stubs.InMemoryFlowManager
import ai.garrovio.stubs.PromptFillingGPTManager
import ai.garrovio.types.api.exceptions.gpt.AIException
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.FINISHED
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.PENDING
import ai.garrovio.types.api.flows.BatchTaskProgressStatus.REJECTED
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class RowProcessorsTest {
    /**
     * The same node id is registered with the flow manager below and passed to runNode and
     * finishedEntries, so they must stay equal.
     */
    private val nodeId = NodeId("column")
    private val flowManager = InMemoryFlowManager(listOf(DictionaryProvidingNode(nodeId)))
    /**
     * The AI request config asks for TEXT structured output, matching the PrimitiveType.TEXT
     * column type passed in gpt.
     */
    private val aiConfig = AIRequestConfig(model = "m", structuredOutput = AIRequestStructuredOutput(AIRequestStructuredOutputType.TEXT))

    /**
     * The {name} and {industry} placeholders match nameField and industryField, which are also the
     * fields runNode passes, so the row ["Acme", "Software"] fills the template to "Acme works in
     * Software".
     */
    private fun gpt(manager: GPTManager) =
        GPTRowProcessor("{name} works in {industry}", listOf(nameField, industryField), manager, PrimitiveType.TEXT, EnrichmentApiKeyId("key"), aiConfig)

    @Test
    fun `an AI column fills the prompt per row and finishes after the last success`() = runBlocking<Unit> {
        val events = flowManager.runNode(nodeId, listOf(nameField, industryField), listOf(listOf("Acme", "Software"), listOf("Globex", "Energy")), gpt(PromptFillingGPTManager()))

        // Two successful rows give exactly two events, one PENDING and then one FINISHED, so
        // FINISHED is expected only once the last row has succeeded.
        assertEquals(listOf(PENDING, FINISHED), events.map { it.status })
        // finishedEntries pairs each row's inputs with its filled prompt, in row order.
        assertEquals(
            listOf(listOf("Acme", "Software") to "Acme works in Software", listOf("Globex", "Energy") to "Globex works in Energy"),
            flowManager.finishedEntries(nodeId)
        )
    }

    @Test
    fun `an AI failure rejects the run and stops the rest`() = runBlocking<Unit> {
        // The object delegates every GPTManager member to PromptFillingGPTManager except
        // calculateMagicColumnValue, which throws AIException on every row.
        val failing = object : GPTManager by PromptFillingGPTManager() {
            override suspend fun calculateMagicColumnValue(
                prompt: String, sourceRow: List<Any?>, headers: List<String>, newType: FieldType,
                apiKeyId: EnrichmentApiKeyId, aiRequestConfig: AIRequestConfig
            ): String = throw AIException("quota")
        }

        val events = flowManager.runNode(nodeId, listOf(nameField, industryField), listOf(listOf("Acme", "Software"), listOf("Globex", "Energy")), gpt(failing))

        // The first row's failure yields one REJECTED event, with no PENDING before it, and that
        // event carries the exception's message.
        assertEquals(1, events.size)
        assertEquals(REJECTED, events.single().status)
        assertEquals("quota", events.single().error?.message)
        // No entry is stored for either row, so the failure also stops the second row.
        assertEquals(emptyList(), flowManager.finishedEntries(nodeId))
    }

    @Test
    fun `an external API column calls the row's request and stops on a failed call`() = runBlocking<Unit> {
        val requests = mutableListOf<ExternalApiRequest>()
        val directory = CompanyDirectoryApi()
        // Both the path and the JSON body hold the {domain} placeholder; the trailing lambda
        // performs the call for each row.
        val processor = ExternalAPIRowProcessor(
            ApiRowProcessorConfig(DeclaredExternalAPIInfo("POST", "/companies/lookup?domain={domain}", """{"from":"{domain}"}""")),
            listOf(domainField)
        ) { request ->
            requests += request
            // error() throws for the down.com row, which is the second of three rows.
            if (request.path.endsWith("down.com")) error("service down") else directory.call(request)
        }

        val events = flowManager.runNode(nodeId, listOf(domainField), listOf(listOf("globex.com"), listOf("down.com"), listOf("acme.com")), processor)

        // The first recorded request shows the raw row value substituted into the path and the
        // body alike.
        assertEquals(ExternalApiRequest("POST", "/companies/lookup?domain=globex.com", """{"from":"globex.com"}"""), requests.first())
        // The first row gives PENDING, and the failed second row gives REJECTED carrying the
        // thrown message.
        assertEquals(listOf(PENDING, REJECTED), events.map(RowReceivedEvent::status))
        assertEquals("service down", events.last().error?.message)
        // The failed row is still stored, with an empty output, while the third row (acme.com) has
        // no entry at all; the globex output is the directory's JSON object for that domain.
        assertEquals(
            listOf(listOf("globex.com") to """{"name":"Globex","domain":"globex.com","industry":"Energy","employees":5400}""", listOf("down.com") to ""),
            flowManager.finishedEntries(nodeId)
        )
    }

    @Test
    fun `an API table sends one request without row inputs and learns the path of the first array`() = runBlocking<Unit> {
        // A separate flow manager holding an APITableNode is used because the test reads fields
        // that the run sets on that node.
        val tableId = NodeId("table")
        val tableFlow = InMemoryFlowManager(listOf(APITableNode(tableId)))
        val requests = mutableListOf<ExternalApiRequest>()
        val directory = CompanyDirectoryApi()
        // The declared path has no placeholders, so the request is sent as declared.
        val processor = APITableRowProcessor(ApiTableProcessorConfig(DeclaredExternalAPIInfo("GET", "/companies/search?industry=Pharma"))) {
            requests += it
            directory.call(it)
        }

        // An empty field list and a single empty row make the processor run once with no input
        // values.
        tableFlow.runNode(tableId, emptyList(), listOf(emptyList()), processor)

        assertEquals(listOf("/companies/search?industry=Pharma"), requests.map { it.path })
        val (inputs, output) = tableFlow.finishedEntries(tableId).single()
        assertEquals(emptyList(), inputs)
        // No size parameter is sent, so the directory uses the match count (1 Pharma company) as
        // the page size, and totalPages is (1 + 1 - 1) / 1 = 1.
        assertEquals(
            """{"data":[{"name":"Umbrella","domain":"umbrella.com","industry":"Pharma","employees":12000}],"meta":{"total":1,"page":1,"totalPages":1}}""",
            output
        )
        // After the run, the node holds $.data, the first array in the answer, as fullArrayPath,
        // and it holds an ObjectType as targetType; assertIs checks only the kind of type.
        val node = assertIs<APITableNode>(tableFlow.nodes.getValue(tableId))
        assertEquals(JsonPathExpression("$.data"), node.fullArrayPath)
        assertIs<ObjectType>(node.targetType)
    }
}
