/*
 * Agent profile parameters. The agent arrives as JSON in the agent query parameter and is decoded
 * with the Json instance the caller passes in.
 */
package world.respect.lib.xapi.resources

import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import world.respect.lib.xapi.model.XapiAgent

interface XapiAgentProfileResource : XapiDocumentResource<XapiAgentProfileResource.SingleDocumentParams, XapiAgentProfileResource.MultiDocParams> {

    data class SingleDocumentParams(
        val agent: XapiAgent,
        val profileId: String,
    ) {
        companion object {
            /**
             * The agent is read first. A missing or undecodable agent, or a missing profileId,
             * throws a 400 XapiException.
             */
            fun fromParameters(parameters: Parameters, json: Json) = SingleDocumentParams(
                agent = parameters.agent(json),
                profileId = parameters.required("profileId"),
            )
        }
    }

    data class MultiDocParams(
        val agent: XapiAgent,
        val since: Long?,
    ) {
        companion object {
            /**
             * Decodes the agent the same way as for one document, and adds the optional since
             * filter.
             */
            fun fromParameters(parameters: Parameters, json: Json) = MultiDocParams(
                agent = parameters.agent(json),
                since = parameters.since(),
            )
        }
    }
}
