package app.util.strings

/** The theme of [DetectionOptions]; its callers only hold it, so it has no members yet. */
class ThemeSettings
