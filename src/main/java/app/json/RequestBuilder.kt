package app.json

import java.net.URLEncoder

/**
 * Renders an `@alias`'s request into an [HttpBatch].
 *
 * Substitutes every placeholder in the URL, headers, and body using the owning /
 * referenced profile's values (looked up by [valueResolver]), encodes a form body,
 * renders a JSON body ([renderJsonBody]), checks the substituted secrets against
 * their allowed hosts, and records which secrets were substituted.
 */
internal class RequestBuilder(
    private val store: RequestCatalog,
    private val paramProfiles: Map<String, ParamSpec>,
    private val referenceFinder: ValueResolver,
    private val valueResolver: (ParamSpec, String, chain: List<String>) -> String,
    hostSetFor: (profile: String, key: String) -> Set<String>?,
    private val secretPairs: (profile: String, key: String) -> Set<Pair<String, String>>,
) {
    private val recorder = SecretHostGuard(hostSetFor)

    fun build(
        owner: ParamSpec,
        alias: String,
        request: RequestSpec,
        chain: List<String>,
    ): HttpBatch {
        // A set, so a secret referenced several times is recorded once. Insertion order is body
        // first, then URL, then headers.
        val substituted = mutableSetOf<Pair<String, String>>()
        if (request.url.isBlank())
            // Checked before anything is substituted, so a missing URL resolves no values.
            error("@$alias has no URL. Add one in Profiles › Params.")

        // Render the body per its Content-Type. NONE sends no body and no type.
        val activeFields = request.formFields.filter { it.key.isNotBlank() }
        val (body, bodyContentType) = when (request.bodyKind) {
            BodyKind.NONE -> null to null
            // Key and value are encoded separately, e.g. key "a b" and value "x&y" give
            // "a+b=x%26y".
            BodyKind.FORM ->
                activeFields.joinToString("&") { f ->
                    URLEncoder.encode(substituteRecording(owner, chain, substituted, f.key), Charsets.UTF_8) +
                        "=" + URLEncoder.encode(substituteRecording(owner, chain, substituted, f.value), Charsets.UTF_8)
                } to "application/x-www-form-urlencoded"
            BodyKind.JSON -> renderJsonBody(alias, request) { s -> substituteRecording(owner, chain, substituted, s) } to "application/json"
        }

        // Every substitution finishes here, before the host check, so secrets from the body, URL
        // and headers are all checked.
        val call = HttpCall(
            method = request.method,
            url = substituteRecording(owner, chain, substituted, request.url),
            headers = request.headers
                .filter { it.key.isNotBlank() }
                .map { substituteRecording(owner, chain, substituted, it.key) to substituteRecording(owner, chain, substituted, it.value) },
            body = body,
            contentType = bodyContentType,
            insecure = request.insecure,
        )

        // Check each substituted secret against its allowed hosts.
        recorder.checkHosts(alias, call, substituted)

        // Echo URL: the same substitution with secrets masked.
        return HttpBatch(call, substitute(request.url, owner, chain, redacted = true), substituted)
    }

    /** Render the JSON body via [JsonBodies], substituting references with [resolve]. */
    private fun renderJsonBody(alias: String, request: RequestSpec, resolve: (String) -> String): String =
        JsonBodies.resolveFormulas(request.jsonBody, referenceFinder.refPattern::containsMatchIn, resolve)
            ?: error("@$alias has a JSON body that isn't valid. Fix it in Profiles › Params.")

    /**
     * Expand every placeholder in [template] using [valueResolver]. When [redacted]
     * a secret renders as the mask and is never resolved; otherwise each
     * substituted secret is recorded in [substituted].
     */
    private fun substitute(
        template: String,
        owner: ParamSpec,
        chain: List<String>,
        redacted: Boolean,
        substituted: MutableSet<Pair<String, String>>? = null,
    ): String =
        referenceFinder.refPattern.replace(template) { m ->
            val owning = m.groups[1]?.value?.let {
                // A named profile that is unknown is an error rather than a fallback to the owner.
                // Only a reference with no profile name uses the owner.
                paramProfiles[it] ?: error("No param profile \"${it}\" (${m.value}).")
            } ?: owner
            // When group 2 did not match, group 3 must have; otherwise the !! throws.
            val key = m.groups[2]?.value ?: m.groups[3]!!.value
            if (key !in owning.values && key !in store.keys())
                // This message reads chain.last(), so chain must be non-empty whenever a reference
                // can fail here.
                error("${m.value} in @${chain.last()} isn't a key of profile \"${owning.name}\".")
            val kind = store.kindOf(key)
            // The mask is returned before valueResolver runs, so a redacted pass never resolves a
            // secret. This pass passes no set, so nothing is recorded again.
            if (redacted && kind == ParamKind.SECRET) return@replace "••••"
            val value = valueResolver(owning, key, chain)
            // Record the substituted SECRET by its owning profile.
            if (kind == ParamKind.SECRET) {
                substituted?.add(owning.name to key)
            }
            // A Request reference also records the secrets that [secretPairs] returns for it.
            if (kind == ParamKind.REQUEST) substituted?.addAll(secretPairs(owning.name, key))
            value
        }

    private fun substituteRecording(owner: ParamSpec, chain: List<String>, substituted: MutableSet<Pair<String, String>>, template: String) =
        substitute(template, owner, chain, redacted = false, substituted = substituted)
}
