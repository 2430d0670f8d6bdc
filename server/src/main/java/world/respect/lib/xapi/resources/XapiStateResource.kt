/*
 * State parameters. A document is placed by activityId, agent and an optional registration, and
 * named by stateId. Listings use the same three values plus since.
 */
package world.respect.lib.xapi.resources

import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import world.respect.lib.xapi.model.XapiAgent

interface XapiStateResource : XapiDocumentResource<XapiStateResource.SingleDocumentParams, XapiStateResource.MultiDocParams> {

    data class SingleDocumentParams(
        val activityId: String,
        val agent: XapiAgent,
        val registration: String?,
        val stateId: String,
    ) {
        companion object {
            /**
             * registration is read without required, so an absent value is null. Unregistered
             * states then form a group separate from any registered one.
             */
            fun fromParameters(parameters: Parameters, json: Json) = SingleDocumentParams(
                activityId = parameters.required("activityId"),
                agent = parameters.agent(json),
                registration = parameters["registration"],
                stateId = parameters.required("stateId"),
            )
        }
    }

    data class MultiDocParams(
        val activityId: String,
        val agent: XapiAgent,
        val registration: String?,
        val since: Long?,
    ) {
        companion object {
            /**
             * Yields the same activityId, agent and registration values as the single-document
             * form, so a listing can match states stored under them.
             */
            fun fromParameters(parameters: Parameters, json: Json) = MultiDocParams(
                activityId = parameters.required("activityId"),
                agent = parameters.agent(json),
                registration = parameters["registration"],
                since = parameters.since(),
            )
        }
    }
}
