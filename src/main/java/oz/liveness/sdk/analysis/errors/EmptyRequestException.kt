package oz.liveness.sdk.analysis.errors

/** A request was built with neither analyses nor media. */
class EmptyRequestException : IllegalStateException("the analysis request is empty")
