package app.json

internal class ValueResolver(private val requests: RequestCatalog) {
    /**
     * toReference expects profileKeyPattern to supply groups 1 (profile) and 2 (key), and
     * keyPattern group 3. Each pattern must keep exactly those capturing groups.
     */
    val refPattern = Regex(
        TemplatePatterns.profileKeyPattern().pattern + "|" + TemplatePatterns.keyPattern().pattern
    )

    /**
     * Only the URL, header names and values, and the body strings for the body kind are scanned
     * for references.
     */
    fun gatherStrings(request: RequestSpec): List<String> =
        listOf(request.url) +
                request.headers.flatMap { listOf(it.key, it.value) } +
                when (request.bodyKind) {
                    BodyKind.FORM -> request.formFields.flatMap { listOf(it.key, it.value) }
                    BodyKind.JSON -> JsonBodies.collectStrings(request.jsonBody)
                    BodyKind.NONE -> emptyList()
                }

    /** References found in the request's strings; a reference without a
     *  profile points into [profile]. */
    fun findReferences(request: RequestSpec, profile: String): List<ParamNode> =
        gatherStrings(request).flatMap { str ->
            refPattern.findAll(str).map { toReference(profile, it) }.toList()
        }

    /** A reference cycle reachable from the param (walking only
     *  Request-producing references), as the keys along it, or null if there is none. */
    fun findLoop(param: ParamSpec, key: String): List<String>? =
        searchChain(ParamNode(param.name, key), emptyList(), HashSet())

    private fun searchChain(
        nodeParam: ParamNode,
        ancestors: List<ParamNode>,
        visited: MutableSet<ParamNode>
    ): List<String>? {
        // A node already on the current path closes a cycle, which is listed from its first
        // occurrence. A→B→A gives [A, B, A].
        if (nodeParam in ancestors) return (ancestors.dropWhile { it != nodeParam } + nodeParam).map { it.key }
        // Nodes finished without finding a cycle are not walked again.
        if (nodeParam in visited) return null
        val request = requests.requestsByName[nodeParam.key] ?: run {
            // Params without a request are leaves of the graph.
            visited += nodeParam
            return null
        }
        findReferences(request, nodeParam.profile).forEach { ref ->
            searchChain(ref, ancestors + nodeParam, visited)?.let { return it }
        }
        // A node is marked visited only after its children, so while it is still on the path it is
        // caught by ancestors.
        visited += nodeParam
        return null
    }

    /** The Request-producing params reachable from [request] by
     *  following references (breadth-first, cycle-safe). */
    fun collectDependencies(request: RequestSpec, profile: String): Set<ParamNode> {
        val result = mutableSetOf<ParamNode>()
        val queue = ArrayDeque(findReferences(request, profile))
        while (queue.isNotEmpty()) {
            val nodeParam = queue.removeFirst()
            // References to params that have no request are left out of the result.
            val sourceRequest = requests.requestsByName[nodeParam.key] ?: continue
            // add() is false for a node seen before, so cycles end the walk.
            if (result.add(nodeParam)) queue += findReferences(sourceRequest, nodeParam.profile)
        }
        return result
    }

    private fun toReference(profile: String, result: MatchResult): ParamNode {
        val refProfile = result.groups[1]?.value ?: profile
        // Exactly one side of the alternation matched, so either group 2 or group 3 is present.
        val key = (result.groups[2] ?: result.groups[3])!!.value
        return ParamNode(refProfile, key)
    }
}
