package net.pelravo.agent.feature.responders.query

/**
 * One entry of GitHub's GET /user/emails.
 */
data class GithubEmailResponse(
    val email: String,
    val primary: Boolean,
    val verified: Boolean,
)
