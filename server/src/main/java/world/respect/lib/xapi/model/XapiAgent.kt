/*
 * Agent and account as decoded from the agent query parameter, with every field optional. As data
 * classes, two agents are equal only when every field matches.
 */
package world.respect.lib.xapi.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An xAPI Agent, as given in the agent query parameter.
 */
@Serializable
data class XapiAgent(
    val objectType: String? = null,
    val name: String? = null,
    val mbox: String? = null,
    @SerialName("mbox_sha1sum")
    val mboxSha1sum: String? = null,
    val openid: String? = null,
    val account: XapiAccount? = null,
)

@Serializable
data class XapiAccount(
    val homePage: String? = null,
    val name: String? = null,
)
