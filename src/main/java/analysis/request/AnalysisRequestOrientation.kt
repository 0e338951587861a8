package analysis.request

/** The meta_data object of a media record; nothing in this build reads its fields. */
class AnalysisRequestOrientation
