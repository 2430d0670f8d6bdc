/*
 * Checks that the fromParameters factories turn missing or malformed query values into 400
 * XapiExceptions naming the parameter. It also checks that a full state query parses its agent,
 * registration and since correctly.
 */
package world.respect.lib.xapi.resources

import io.ktor.http.parametersOf
import kotlinx.serialization.json.Json
import world.respect.lib.xapi.exceptions.XapiException
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class FromParametersTest {

    @Test
    fun parameterRules() {
        // Only activityId is supplied, so required("profileId") throws.
        val missing = assertFailsWith<XapiException> {
            XapiActivityProfileResource.SingleDocumentParams.fromParameters(parametersOf("activityId" to listOf("act")))
        }
        assertEquals(400, missing.httpStatusCode)
        assertEquals(true, missing.message?.contains("profileId"))

        // kotlinx.serialization reports "{not json" with an IllegalArgumentException subclass,
        // which agent() catches and rethrows as a 400.
        val badAgent = assertFailsWith<XapiException> {
            XapiAgentProfileResource.MultiDocParams.fromParameters(parametersOf("agent" to listOf("{not json")), Json)
        }
        assertEquals(400, badAgent.httpStatusCode)
        assertEquals(true, badAgent.message?.contains("agent"))

        val params = XapiStateResource.MultiDocParams.fromParameters(
            parametersOf(
                "activityId" to listOf("act"), "agent" to listOf("""{"mbox":"mailto:a@example.org"}"""),
                "registration" to listOf("reg-1"), "since" to listOf("2026-01-02T03:04:05Z"),
            ),
            Json,
        )
        assertEquals("mailto:a@example.org", params.agent.mbox)
        assertEquals("reg-1", params.registration)
        // since is converted by Instant.parse into epoch milliseconds.
        assertEquals(Instant.parse("2026-01-02T03:04:05Z").toEpochMilli(), params.since)
    }
}
