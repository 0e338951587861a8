/*
 * Supplies hint animations: Hints wraps a HintAnimations, which looks each animation up by a fixed
 * Int key in its map, with one getter per key.
 */
package com.zenmebex.liveness.sdk.customization

/** The capture screen's hints: the animations they show. */
class Hints(private val animations: HintAnimations = HintAnimations()) {
    fun animations(): HintAnimations = animations
}

/**
 * The animations of the capture rules' hints, keyed by the hash of the rule's animation key (the
 * keys themselves are hidden); a hint without one shows none.
 */
class HintAnimations(private val byKeyHash: Map<Int, ViewSpec> = emptyMap()) {
    /**
     * Each getter returns null when its key is missing, so the default empty map yields no
     * animation for any hint. Code that fills the map must use these exact Int keys, because each
     * getter reads only the number in its own name.
     */
    fun animationForHashMinus1447336563(): ViewSpec? = byKeyHash[-1447336563]
    fun animationForHashMinus1314403491(): ViewSpec? = byKeyHash[-1314403491]
    fun animationForHashMinus525361288(): ViewSpec? = byKeyHash[-525361288]
    fun animationForHashMinus421873436(): ViewSpec? = byKeyHash[-421873436]
    fun animationForHashMinus180180961(): ViewSpec? = byKeyHash[-180180961]
    fun animationForHashMinus124477815(): ViewSpec? = byKeyHash[-124477815]
    fun animationForHashMinus110012143(): ViewSpec? = byKeyHash[-110012143]
    fun animationForHash441816026(): ViewSpec? = byKeyHash[441816026]
    fun animationForHash686003910(): ViewSpec? = byKeyHash[686003910]
    fun animationForHash884596962(): ViewSpec? = byKeyHash[884596962]
    fun animationForHash991960488(): ViewSpec? = byKeyHash[991960488]
    fun animationForHash993595146(): ViewSpec? = byKeyHash[993595146]
    fun animationForHash1545907511(): ViewSpec? = byKeyHash[1545907511]
    fun animationForHash1933439551(): ViewSpec? = byKeyHash[1933439551]
    fun animationForHash1933667748(): ViewSpec? = byKeyHash[1933667748]
}
