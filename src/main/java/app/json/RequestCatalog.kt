package app.json

/** The saved Params: the declared Profile and Secret keys, and the Request Params by key. */
data class RequestCatalog(
    val profileKeys: Set<String> = emptySet(),
    val secretKeys: Set<String> = emptySet(),
    val requestsByName: Map<String, RequestSpec> = emptyMap(),
) {
    /** Every declared key. */
    fun keys(): Set<String> = profileKeys + secretKeys + requestsByName.keys

    fun kindOf(key: String): ParamKind = when (key) {
        in requestsByName -> ParamKind.REQUEST
        in secretKeys -> ParamKind.SECRET
        else -> ParamKind.PROFILE
    }
}
