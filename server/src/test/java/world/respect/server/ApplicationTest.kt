/*
 * Runs the real module in Ktor's test host and drives each document resource over HTTP. It puts
 * two documents, fetches one, lists both ids, deletes one and expects a 404. Further tests cover
 * POST merging of JSON objects, 400 answers for a missing agent, conditional GET and the since
 * filter.
 */
package world.respect.server

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class ApplicationTest {

    private val agent = """{"mbox":"mailto:learner@example.org"}"""
    private val state = "/xapi/activities/state"
    private val stateGroup = mapOf("activityId" to "http://example.org/act", "agent" to agent)

    /**
     * Each test builds a new application, so each starts with empty in-memory stores.
     */
    private fun serve(block: suspend HttpClient.() -> Unit) = testApplication {
        application { module() }
        client.block()
    }

    private fun HttpRequestBuilder.query(params: Map<String, String>) = params.forEach { (k, v) -> parameter(k, v) }

    /**
     * Sends a PUT unless post is true, and returns only the response status.
     */
    private suspend fun HttpClient.send(path: String, params: Map<String, String>, body: String, type: ContentType, post: Boolean = false) =
        request(path) {
            method = if(post) HttpMethod.Post else HttpMethod.Put
            query(params)
            contentType(type)
            setBody(body)
        }.status

    private suspend fun HttpClient.roundTrip(path: String, group: Map<String, String>, idName: String) {
        for(id in listOf("a", "b"))
            assertEquals(HttpStatusCode.NoContent, send(path, group + (idName to id), "doc $id", ContentType.Text.Plain))
        get(path) { query(group + (idName to "a")) }.also {
            assertEquals(HttpStatusCode.OK, it.status)
            assertEquals("doc a", it.bodyAsText())
            assertTrue(ContentType.parse(it.headers[HttpHeaders.ContentType]!!).match(ContentType.Text.Plain))
            assertNotNull(it.headers[HttpHeaders.LastModified])
        }
        // The query has no id parameter, so this is a listing. Map iteration order is not fixed,
        // so the ids are compared as a set.
        assertEquals(setOf("a", "b"), Json.decodeFromString<List<String>>(get(path) { query(group) }.bodyAsText()).toSet())
        assertEquals(HttpStatusCode.NoContent, delete(path) { query(group + (idName to "a")) }.status)
        // After the delete, the store finds no entry and answers with its 404 error state.
        assertEquals(HttpStatusCode.NotFound, get(path) { query(group + (idName to "a")) }.status)
    }

    @Test
    fun stateResource() = serve { roundTrip(state, stateGroup + ("registration" to "reg-1"), "stateId") }

    @Test
    fun agentProfileResource() = serve { roundTrip("/xapi/agents/profile", mapOf("agent" to agent), "profileId") }

    @Test
    fun activityProfileResource() = serve {
        roundTrip("/xapi/activities/profile", mapOf("activityId" to "http://example.org/act"), "profileId")
    }

    @Test
    fun postMergesJsonObjectsOnly() = serve {
        val doc = stateGroup + ("stateId" to "s")
        // The first POST finds nothing stored and keeps the body as it is, and the second merges
        // into it.
        send(state, doc, """{"a":1,"b":1}""", ContentType.Application.Json, post = true)
        send(state, doc, """{"b":2,"c":3}""", ContentType.Application.Json, post = true)
        // Exact text works because the merge copies the stored keys in order, overwrites b in
        // place and appends c.
        assertEquals("""{"a":1,"b":2,"c":3}""", get(state) { query(doc) }.bodyAsText())

        val text = stateGroup + ("stateId" to "t")
        send(state, text, "plain", ContentType.Text.Plain)
        // The stored document is text/plain, so no merge is possible and the request gets 400.
        assertEquals(HttpStatusCode.BadRequest, send(state, text, """{"c":3}""", ContentType.Application.Json, post = true))
    }

    @Test
    fun parameterAndConditionalRules() = serve {
        val noAgent = mapOf("activityId" to "http://example.org/act", "stateId" to "s")
        // The request lacks an agent, so parameter parsing fails with 400 before the store is
        // reached.
        assertEquals(HttpStatusCode.BadRequest, send(state, noAgent, "{}", ContentType.Application.Json, post = true))
        get(state) { query(noAgent) }.also {
            assertEquals(HttpStatusCode.BadRequest, it.status)
            assertTrue(it.bodyAsText().contains("agent"))
        }

        val first = stateGroup + ("stateId" to "first")
        send(state, first, "1", ContentType.Text.Plain)
        val lastModified = get(state) { query(first) }.headers[HttpHeaders.LastModified]!!
        // The returned Last-Modified header parses back to the stored time truncated to the
        // second, which meets the >= test and gives 304.
        assertEquals(HttpStatusCode.NotModified, get(state) { query(first); header(HttpHeaders.IfModifiedSince, lastModified) }.status)
        assertEquals(HttpStatusCode.OK, get(state) {
            query(first)
            // The epoch is earlier than any stored time, so the document is sent with 200.
            header(HttpHeaders.IfModifiedSince, "Thu, 01 Jan 1970 00:00:00 GMT")
        }.status)

        // The delays put since strictly between the change times of first and second. The strict >
        // filter then lists only second.
        delay(10)
        val since = Instant.now().toString()
        delay(10)
        send(state, stateGroup + ("stateId" to "second"), "2", ContentType.Text.Plain)
        assertEquals("""["second"]""", get(state) { query(stateGroup + ("since" to since)) }.bodyAsText())
    }
}
