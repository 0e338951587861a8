package analysis.request

/** The info object of a media record; nothing in this build reads its fields. */
class MediaInfo
