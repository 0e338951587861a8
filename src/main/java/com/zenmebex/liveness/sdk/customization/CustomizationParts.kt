/*
 * Declares empty types that the customisation settings hold by type alone. ScaleSetting is sealed,
 * so the settings can hold no scale other than the ones declared here.
 */
package com.zenmebex.liveness.sdk.customization

/*
 * Parts of the capture screen's customisation that CustomizationConfig and CustomizationSettings
 * hold. Their callers only create them with their defaults, so they have no members yet.
 */

/** The appearance settings of [CustomizationConfig]. */
class CaptureSettings2

/** The text settings of [CustomizationConfig]. */
class ThemeConfig

/** The button settings of [CustomizationConfig]. */
class CaptureSettings

/** The animation settings of [CustomizationConfig]. */
class FaceCropSettings

/** The sound settings of [CustomizationConfig]. */
class FrameConfig

/** The layout of [CustomizationConfig]. */
class Customization

/** The detection settings of [CustomizationSettings]. */
class DetectionConfig

/** How [CustomizationSettings] scales: by default at large scale. */
sealed class ScaleSetting {
    /**
     * LargeScale is the only subclass, so any ScaleSetting held is a LargeScale.
     */
    class LargeScale : ScaleSetting()
}
