/*
 * Starts a CIO server and configures it with JSON content negotiation and with StatusPages, which
 * turns XapiException into its status and message. It builds three in-memory document stores, each
 * grouped to suit its resource, and mounts them under the xapi routes. The stores live as long as
 * the Application, so every request shares them and a restart empties them.
 */
package world.respect.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import world.respect.datalayer.http.server.XapiActivityProfileResourceRoute
import world.respect.datalayer.http.server.XapiAgentProfileResourceRoute
import world.respect.datalayer.http.server.XapiStateResourceRoute
import world.respect.lib.xapi.exceptions.XapiException
import world.respect.lib.xapi.resources.XapiActivityProfileResource
import world.respect.lib.xapi.resources.XapiAgentProfileResource
import world.respect.lib.xapi.resources.XapiDocumentStore
import world.respect.lib.xapi.resources.XapiStateResource

fun main() {
    // The port comes from the PORT environment variable, with 8080 as the default. A non-numeric
    // value makes toInt throw at startup.
    embeddedServer(CIO, port = System.getenv("PORT")?.toInt() ?: 8080, module = Application::module)
        .start(wait = true)
}

fun Application.module() {
    val json = Json
    install(ContentNegotiation) {
        json(json)
    }
    install(StatusPages) {
        // An XapiException thrown while a request is handled is answered with its own status code
        // and message as plain text. Examples are a missing parameter or a failed merge.
        exception<XapiException> { call, e ->
            call.respondText(e.message ?: "", status = HttpStatusCode.fromValue(e.httpStatusCode))
        }
    }

    // States are grouped by the triple (activityId, agent, registration), built identically for
    // single and multi-document parameters so listings see stored ids.
    val stateResource = object : XapiDocumentStore<XapiStateResource.SingleDocumentParams, XapiStateResource.MultiDocParams>(
        groupOf = { Triple(it.activityId, it.agent, it.registration) },
        idOf = { it.stateId },
        multiGroupOf = { Triple(it.activityId, it.agent, it.registration) },
        sinceOf = { it.since },
    ), XapiStateResource { }
    // Agent profiles are grouped by the decoded agent alone.
    val agentProfileResource = object : XapiDocumentStore<XapiAgentProfileResource.SingleDocumentParams, XapiAgentProfileResource.MultiDocParams>(
        groupOf = { it.agent },
        idOf = { it.profileId },
        multiGroupOf = { it.agent },
        sinceOf = { it.since },
    ), XapiAgentProfileResource { }
    // Activity profiles are grouped by the activityId string alone.
    val activityProfileResource = object : XapiDocumentStore<XapiActivityProfileResource.SingleDocumentParams, XapiActivityProfileResource.MultiDocParams>(
        groupOf = { it.activityId },
        idOf = { it.profileId },
        multiGroupOf = { it.activityId },
        sinceOf = { it.since },
    ), XapiActivityProfileResource { }

    routing {
        route("xapi/activities") {
            // Each route gets a lambda that always returns the same store instance. The routes
            // that decode an agent parameter receive json, and the activity profile route, whose
            // parameters have no agent, does not.
            XapiStateResourceRoute(stateResource = { stateResource }, json = json)
            XapiActivityProfileResourceRoute(activityProfileResource = { activityProfileResource })
        }
        route("xapi/agents") {
            XapiAgentProfileResourceRoute(agentProfileResource = { agentProfileResource }, json = json)
        }
    }
}
