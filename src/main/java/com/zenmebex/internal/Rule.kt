/*
 * Holds one rule that Gson builds from JSON fields such as transformation, output, operator,
 * message_key, animation_key, threshold and sub_rules, and turns it into a ViewState.Hint. toHint
 * first resolves the message key to a string resource id through getAnalysisListener. It then
 * resolves the animation key to a ViewSpec from the SDK's current hint customization through
 * findAnimation. Both lookups switch on the key's hashCode and then confirm the match by comparing
 * the key with a string that decryptWithKeys or decryptWithSeed produces through reflective
 * helpers cached in ReflectionCache. Nearly every method also advances the companion counters
 * branchState and branchSeed modulo 128, and several branches depend on their parity, so the order
 * of calls across all Rule instances decides which paths run.
 */
package com.zenmebex.internal

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.customization.ViewSpec
import com.zenmebex.liveness.sdk.customization.HintAnimations
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import java.lang.reflect.Method

/**
 * Rule read from JSON; maps its message key and animation key to a hint.
 */
class Rule(
    @field:SerializedName("transformation")
    @field:JsonAdapter(TransformationListAdapter::class)
    private var transformations: List<Transformation>,
    @field:SerializedName("output")
    private var outputs: List<String>,
    @field:SerializedName("operator")
    @field:JsonAdapter(CodedTypeAdapter::class)
    private var operator: Operator? = null,
    @field:SerializedName("message_key")
    private var messageKey: String,
    @field:SerializedName("animation_key")
    private var animationKey: String? = null,
    @field:SerializedName("threshold")
    private var threshold: Float,
    @field:SerializedName("sub_rules")
    private var subRules: List<Rule>? = null,
) {

    /**
     * Returns the output list as deserialized. Both counter steps write branchSeed from the
     * branchState read at entry, so the second overwrites the first; with branchState 0,
     * branchSeed ends at 67 % 128 = 67.
     */
    fun getAnalysesList(): List<String> {
        val state = branchState
        val i = state + 91
        branchSeed = i % 128
        val list = outputs
        val i2 = state + 67
        branchSeed = i2 % 128
        return list
    }

    /** Returns the message id for the message key, or null when the key is not known. */
    fun getAnalysisListener(): Int? {
        // branchSeed becomes (branchState + 69) % 128, and the parity of the unreduced sum picks
        // one of the two branches that read the key. For example, branchState 0 gives 69, which is
        // odd, so the else branch runs.
        val i = branchState + 69
        branchSeed = i % 128
        val key: String
        val hash: Int
        if (i % 2 == 0) {
            key = messageKey
            hash = key.hashCode()
            val trap = 14 / 0
        } else {
            key = messageKey
            hash = key.hashCode()
        }
        val id: Int
        // The hash only narrows the candidates. Each case still compares the key with its produced
        // string, because distinct keys can share a hashCode. A hash hit with an unequal key
        // returns null at once instead of trying another case.
        when (hash) {
            -1959021052 -> {
                // The char and int handed to decryptWithKeys are built from platform queries
                // combined with constants. The three string arguments are passed as they stand,
                // and the produced string comes back in os[0].
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val c1 = (21383 - elapsedRealtime.compareTo(0L)).toChar()
                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                val i1 = globalActionKeyTimeout.compareTo(0L) - 1807767247
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                // Kotlin's == on strings calls equals, so intern() does not change the outcome of
                // the comparison; it only swaps in the pooled instance.
                if (key == (os[0] as String).intern()) {
                    // Unlike the other cases, this one returns from inside the case and takes an
                    // extra counter step. It does not fall through to the shared return at the
                    // end.
                    val message: Int? = R.string.messageForHashMinus1959021052
                    val i2 = branchState + 71
                    branchSeed = i2 % 128
                    return message
                }
                // A key whose hash matches but whose text differs from the produced string yields
                // null.
                return null
            }
            -1731693607 -> {
                // Cases that call decryptWithSeed pass only an int offset taken from a platform
                // call. The cases that call decryptWithKeys pass both a char and an int.
                val combineMeasuredStates = View.combineMeasuredStates(0, 0)
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", combineMeasuredStates, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                // Matching cases assign id and leave the when, so every one of them reaches the
                // single return at the end of the method.
                id = R.string.messageForHashMinus1731693607
            }
            -1170181035 -> {
                val c1 = (View.combineMeasuredStates(0, 0) + 25788).toChar()
                val minVolume = AudioTrack.getMinVolume()
                val i1 = if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus1170181035
            }
            -1140477524 -> {
                val c1 = Drawable.resolveOpacity(0, 0).toChar()
                val i1 = 630692828 - TextUtils.indexOf("", '0', 0)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus1140477524
            }
            -1062770747 -> {
                val length = PointF.length(0.0f, 0.0f)
                val c1 = ((if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 4253).toChar()
                val i1 = View.MeasureSpec.getMode(0) + 1355090197
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus1062770747
            }
            -1017185040 -> {
                val c1 = (47369 - View.resolveSize(0, 0)).toChar()
                val deadChar = KeyEvent.getDeadChar(0, 0)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", deadChar, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus1017185040
            }
            -891885118 -> {
                val c1 = (49578 - View.MeasureSpec.getSize(0)).toChar()
                val i1 = -472647050 - (ViewConfiguration.getScrollBarSize() shr 8)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus891885118
            }
            -891885117 -> {
                val length = PointF.length(0.0f, 0.0f)
                val c1 = (57534 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1)).toChar()
                val i1 = -1320068924 - (Process.myTid() shr 22)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus891885117
            }
            -784682163 -> {
                val c1 = ((Process.getThreadPriority(0) + 20) shr 6).toChar()
                val i1 = MotionEvent.axisFromString("") - 1254841095
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus784682163
            }
            -689826911 -> {
                val i1 = ViewConfiguration.getMinimumFlingVelocity() shr 16
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus689826911
            }
            -30200357 -> {
                val maxVolume = AudioTrack.getMaxVolume()
                val i1 = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHashMinus30200357
            }
            // Positive hash cases follow the negative ones. At most one case can match a given
            // hash, so their order does not affect the result.
            3027047 -> {
                val absoluteGravity = Gravity.getAbsoluteGravity(0, 0)
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", absoluteGravity, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash3027047
            }
            56516251 -> {
                val c1 = (17068 - TextUtils.indexOf("", '0', 0)).toChar()
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                val i1 = -1 - packedPositionForChild.compareTo(0L)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash56516251
            }
            93826908 -> {
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                val c1 = (packedPositionForChild.compareTo(0L) + 42583).toChar()
                val i1 = -1548726944 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash93826908
            }
            109556488 -> {
                val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                val i1 = if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash109556488
            }
            231642519 -> {
                val minVolume = AudioTrack.getMinVolume()
                val c1 = ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 60969).toChar()
                val i1 = 2139630594 - (Process.myPid() shr 22)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash231642519
            }
            268955581 -> {
                val elapsedCpuTime = Process.getElapsedCpuTime()
                val i1 = 1 - elapsedCpuTime.compareTo(0L)
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash268955581
            }
            270758549 -> {
                val c1 = Color.green(0).toChar()
                val i1 = -1041720308 - ((Process.getThreadPriority(0) + 20) shr 6)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash270758549
            }
            383364163 -> {
                val size = View.MeasureSpec.getSize(0)
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", size, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash383364163
            }
            507743948 -> {
                val c1 = (416 - TextUtils.indexOf("", "", 0)).toChar()
                val length = PointF.length(0.0f, 0.0f)
                val i1 = if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash507743948
            }
            574734226 -> {
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val c1 = (elapsedRealtimeNanos.compareTo(0L) + 52219).toChar()
                val indexOf = TextUtils.indexOf("", "", 0)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", indexOf, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash574734226
            }
            1050998325 -> {
                val i1 = ViewConfiguration.getJumpTapTimeout() shr 16
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1050998325
            }
            1650899859 -> {
                val c1 = (14567 - TextUtils.indexOf("", "", 0)).toChar()
                val maxVolume = AudioTrack.getMaxVolume()
                val i1 = 1117953315 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1650899859
            }
            1745258848 -> {
                val c1 = (ViewConfiguration.getEdgeSlop() shr 16).toChar()
                val maxVolume = AudioTrack.getMaxVolume()
                val i1 = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1745258848
            }
            1757424258 -> {
                val c1 = (Process.getGidForName("") + 1598).toChar()
                val i1 = -1 - Process.getGidForName("")
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1757424258
            }
            1845632244 -> {
                val c1 = (25788 - (ViewConfiguration.getDoubleTapTimeout() shr 16)).toChar()
                val i1 = 1542472249 - KeyEvent.normalizeMetaState(0)
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1845632244
            }
            1873790616 -> {
                val c1 = (TextUtils.lastIndexOf("", '0', 0, 0) + 2891).toChar()
                val i1 = (ViewConfiguration.getEdgeSlop() shr 16) + 864148195
                val os = arrayOfNulls<Any>(1)
                decryptWithKeys("", "", c1, "", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash1873790616
            }
            2109862427 -> {
                val i1 = ViewConfiguration.getTouchSlop() shr 8
                val os = arrayOfNulls<Any>(1)
                decryptWithSeed("", i1, os)
                if (key != (os[0] as String).intern()) {
                    return null
                }
                id = R.string.messageForHash2109862427
            }
            else -> return null
        }
        // Reached only from a case whose comparison succeeded. A key with an unlisted hash has
        // already returned null through the else branch.
        return id
    }

    /** Returns the customized animation for the animation key, or null when there is none. */
    private fun findAnimation(): ViewSpec? {
        // branchState becomes (branchSeed + 49) % 128, which is the reverse direction of the steps
        // in getAnalysisListener. For example, branchSeed 1 gives branchState 50.
        val i = branchSeed + 49
        branchState = i % 128
        // The animations object is fetched through holder.current() on every call rather than
        // being stored in the rule. Whatever customization is current at call time supplies the
        // ViewSpec.
        val animations: HintAnimations = OzLivenessSDK.holder.current().customization().hints().animations()
        val key = animationKey
        // A null animation key skips the lookup entirely, and the method returns null.
        if (key != null) {
            // Unlike the message lookup, a case whose string comparison fails falls out of the
            // when and reaches the final return null. The else branch does nothing.
            when (key.hashCode()) {
                -1447336563 -> {
                    val i2 = -1 - TextUtils.lastIndexOf("", '0')
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus1447336563()
                    }
                }
                -1314403491 -> {
                    val green = Color.green(0)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", green, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus1314403491()
                    }
                }
                -525361288 -> {
                    val i2 = ViewConfiguration.getMaximumFlingVelocity() shr 16
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus525361288()
                    }
                }
                -421873436 -> {
                    val scrollFriction = ViewConfiguration.getScrollFriction()
                    val i2 = 1 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus421873436()
                    }
                }
                -180180961 -> {
                    val c1 = (ViewConfiguration.getFadingEdgeLength() shr 16).toChar()
                    val i2 = (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 45005057
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus180180961()
                    }
                }
                -124477815 -> {
                    val minVolume = AudioTrack.getMinVolume()
                    val c1 = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1).toChar()
                    val i2 = -649532953 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        // Only this case takes a counter step before returning its animation.
                        val animation = animations.animationForHashMinus124477815()
                        val i3 = branchSeed + 3
                        branchState = i3 % 128
                        return animation
                    }
                }
                -110012143 -> {
                    val c1 = (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar()
                    val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    val i2 = -2026035037 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHashMinus110012143()
                    }
                }
                441816026 -> {
                    val packedPositionType = ExpandableListView.getPackedPositionType(0L)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", packedPositionType, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash441816026()
                    }
                }
                686003910 -> {
                    val i2 = ViewConfiguration.getTouchSlop() shr 8
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash686003910()
                    }
                }
                884596962 -> {
                    val c1 = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                    val i2 = ViewConfiguration.getLongPressTimeout() shr 16
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash884596962()
                    }
                }
                991960488 -> {
                    val c1 = (ViewConfiguration.getJumpTapTimeout() shr 16).toChar()
                    val minVolume = AudioTrack.getMinVolume()
                    val i2 = if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash991960488()
                    }
                }
                993595146 -> {
                    val normalizeMetaState = KeyEvent.normalizeMetaState(0)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithSeed("", normalizeMetaState, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash993595146()
                    }
                }
                1545907511 -> {
                    val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    val c1 = (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1).toChar()
                    val i2 = ExpandableListView.getPackedPositionType(0L) - 1119040443
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash1545907511()
                    }
                }
                1933439551 -> {
                    val c1 = Color.red(0).toChar()
                    val i2 = -1 - ImageFormat.getBitsPerPixel(0)
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash1933439551()
                    }
                }
                1933667748 -> {
                    val c1 = TextUtils.indexOf("", "", 0, 0).toChar()
                    val i2 = ViewConfiguration.getLongPressTimeout() shr 16
                    val os = arrayOfNulls<Any>(1)
                    decryptWithKeys("", "", c1, "", i2, os)
                    if (key == (os[0] as String).intern()) {
                        return animations.animationForHash1933667748()
                    }
                }
                else -> {}
            }
        }
        // Reached for a null key, an unlisted hash, or a hash hit whose key text differs from the
        // produced string.
        return null
    }

    /**
     * branchState becomes (branchSeed + 21) % 128, and the parity of the unreduced sum picks the
     * branch. With the initial branchSeed of 1 the sum is 22, which is even, so the else branch
     * runs.
     */
    fun toHint(): ViewState.Hint? {
        val i = branchSeed + 21
        branchState = i % 128
        val number: Int?
        if (i % 2 != 0) {
            number = getAnalysisListener()
            val trap = 49 / 0
            if (number == null) {
                val i1 = branchState + 3
                branchSeed = i1 % 128
                return null
            }
        } else {
            // A rule without a resolvable message id gives no hint at all, even when its animation
            // key would resolve.
            number = getAnalysisListener()
            if (number == null) {
                val i1 = branchState + 3
                branchSeed = i1 % 128
                return null
            }
        }
        // findAnimation runs only after a message id was found, so for unknown message keys the
        // animation lookup and its counter step never happen. A null ViewSpec still yields a hint
        // carrying only the message id.
        val hint = ViewState.Hint(number, findAnimation())
        val i1 = branchSeed + 85
        branchState = i1 % 128
        val i3 = branchState + 3
        branchSeed = i3 % 128
        return hint
    }

    /**
     * Returns the threshold as deserialized. branchState becomes (branchSeed + 15) % 128, and
     * branchSeed then becomes that value plus 7, modulo 128. For example, branchSeed 1 gives
     * branchState 16 and branchSeed 23.
     */
    fun getThreshold(): Float {
        val i = branchSeed + 15
        val i1 = i % 128
        branchState = i1
        val value = threshold
        val i3 = i1 + 7
        branchSeed = i3 % 128
        return value
    }

    /**
     * Returns the nested rules, which are null when the JSON had no sub_rules. branchState becomes
     * (branchSeed + 55) % 128 and branchSeed then (branchState + 7) % 128. For example, branchSeed
     * 1 gives 56 and then 63, and the odd 63 returns the list directly.
     */
    fun getSubRules(): List<Rule>? {
        val i = branchSeed + 55
        val i1 = i % 128
        branchState = i1
        val list = subRules
        val i3 = i1 + 7
        branchSeed = i3 % 128
        if (i3 % 2 != 0) {
            return list
        }
        val trap = 38 / 0
        return list
    }

    /**
     * Returns the transformation list that Gson filled through TransformationListAdapter.
     * branchState becomes (branchSeed + 1) % 128, and the parity of the unreduced sum picks the
     * path. For example, branchSeed 1 gives 2, which is even and reaches the list.
     */
    fun getTransformations(): List<Transformation> {
        val i = branchSeed + 1
        var i1 = i % 128
        branchState = i1
        if (i % 2 == 0) {
            val list = transformations
            i1 += 7
            branchSeed = i1 % 128
            if (i1 % 2 != 0) {
                return list
            }
            val trap = 46 / 0
            return list
        }
        throw NullPointerException()
    }

    /**
     * Returns the operator read through CodedTypeAdapter, which is null when the JSON had none.
     * branchSeed is written from the branchState read at entry, first plus 5 and then plus 31. For
     * example, branchState 0 gives 5 and then 31, both odd, so the list is returned directly.
     */
    fun getOperator(): Operator? {
        val state = branchState
        val i = state + 5
        branchSeed = i % 128
        if (i % 2 != 0) {
            val op = operator
            val i1 = state + 31
            branchSeed = i1 % 128
            if (i1 % 2 == 0) {
                val trap = 20 / 0
                return op
            }
            return op
        }
        throw NullPointerException()
    }

    /**
     * The key is fetched through the companion dispatch, which receives this Rule in a one-element
     * array along with two int constants and the identity hash. The returned value is cast to
     * String.
     */
    fun getMessageKey(): String {
        return dispatch(arrayOf<Any?>(this), -677383500, 677383500, System.identityHashCode(this)) as String
    }

    /**
     * Rules are equal when outputs, transformations, threshold, message key, animation key and
     * sub-rules match and the operator is the same instance. Nested sub-rules are compared through
     * their own equals, so the comparison recurses.
     */
    override fun equals(other: Any?): Boolean {
        val i = branchSeed + 37
        branchState = i % 128
        if (i % 2 == 0) {
            if (this === other) {
                return true
            }
        } else {
            val trap = 90 / 0
            if (this === other) {
                return true
            }
        }
        // Any object that is not a Rule, including null, ends at the final return false.
        if (other is Rule) {
            if (outputs != other.outputs) {
                return false
            }
            if (transformations != other.transformations) {
                val i3 = branchSeed + 75
                branchState = i3 % 128
                return false
            }
            // The operator is compared by reference, not with equals. Two distinct Operator
            // objects make the rules unequal even if they would be equal by value, while two nulls
            // count as equal.
            if (operator !== other.operator) {
                return false
            }
            // Float.compare treats NaN as equal to NaN and ranks -0.0 below 0.0. Thresholds of 0.0
            // and -0.0 therefore make rules unequal, while two NaN thresholds do not.
            if (java.lang.Float.compare(threshold, other.threshold) == 0) {
                if (messageKey != other.messageKey) {
                    return false
                }
                // Kotlin's != on String? is null-safe, so two null animation keys count as equal
                // and one null key against a non-null key counts as unequal.
                if (animationKey != other.animationKey) {
                    return false
                }
                if (subRules != other.subRules) {
                    val i3 = branchState + 11
                    branchSeed = i3 % 128
                    return false
                }
                val i3 = branchSeed + 121
                branchState = i3 % 128
                if (i3 % 2 == 0) {
                    return true
                }
                throw NullPointerException()
            }
            // Reached when the thresholds differ: both counters advance and the method falls
            // through to return false.
            val i3 = branchState + 87
            val i4 = i3 % 128
            branchSeed = i4
            val i6 = i4 + 13
            branchState = i6 % 128
        }
        return false
    }

    /**
     * Folds the fields in the same order that equals checks them. The threshold contributes
     * toBits(), which maps every NaN to one bit pattern and keeps 0.0 and -0.0 apart, matching how
     * Float.compare treats these values in equals.
     */
    override fun hashCode(): Int {
        val i = branchState + 55
        branchSeed = i % 128
        val base: Int
        val operatorHash: Int
        // The parity of (branchState + 55) selects which of two formulas combines the outputs and
        // transformations hashes. branchSeed stores the sum reduced modulo 128.
        if (i % 2 == 0) {
            base = ((outputs.hashCode() * 17) shr transformations.hashCode()) + 49
            operatorHash = operator?.hashCode() ?: 0
        } else {
            // This is the usual 31-multiplier chain. For example, an outputs hash of 2 and a
            // transformations hash of 3 give (2 * 31 + 3) * 31 = 2015 before the operator hash is
            // added.
            base = (outputs.hashCode() * 31 + transformations.hashCode()) * 31
            operatorHash = operator?.hashCode() ?: 0
        }
        // The operator hash, the threshold bits and the message key hash are added in turn, each
        // step multiplying by 31. A null operator contributes 0. Int arithmetic wraps on overflow,
        // which is expected here.
        val withKey = (((base + operatorHash) * 31 + threshold.toBits()) * 31 + messageKey.hashCode()) * 31
        val animation = animationKey
        val animationHash: Int
        // A null animation key contributes 0 and also takes a counter step.
        if (animation == null) {
            val i7 = branchState + 29
            branchSeed = i7 % 128
            animationHash = 0
        } else {
            animationHash = animation.hashCode()
        }
        val withAnimation = (withKey + animationHash) * 31
        val rules = subRules
        val rulesHash: Int
        // A present sub-rule list contributes its own hashCode, which in turn calls hashCode on
        // each nested Rule. For a null list the value depends on the parity of (branchSeed + 3).
        if (rules != null) {
            rulesHash = rules.hashCode()
        } else {
            val i8 = branchSeed + 3
            branchState = i8 % 128
            rulesHash = if (i8 % 2 != 0) 1 else 0
        }
        return withAnimation + rulesHash
    }

    /**
     * Builds text from labels alternating with field values. Each label comes from decryptWithKeys
     * or decryptWithSeed, with arguments derived from platform calls, and is interned like the
     * keys in the lookups.
     */
    override fun toString(): String {
        val os = arrayOfNulls<Any>(1)
        decryptWithKeys("", "", (ViewConfiguration.getScrollBarSize() shr 8).toChar(), "", Color.rgb(0, 0, 0) + 16777216, os)
        val outputsLabel = (os[0] as String).intern()
        val outputsText = outputs.toString()
        val os2 = arrayOfNulls<Any>(1)
        decryptWithKeys("", "", (Color.red(0) + 30923).toChar(), "", TextUtils.getOffsetBefore("", 0) + 582077056, os2)
        val transformationsLabel = (os2[0] as String).intern()
        val transformationsText = transformations.toString()
        val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
        val i2 = if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1
        val os4 = arrayOfNulls<Any>(1)
        decryptWithSeed("", i2, os4)
        val operatorLabel = (os4[0] as String).intern()
        // The receiver is nullable, so this resolves to Kotlin's Any?.toString extension, which
        // gives "null" for a missing operator instead of failing.
        val operatorText = operator.toString()
        val i3 = -1 - Process.getGidForName("")
        val os5 = arrayOfNulls<Any>(1)
        decryptWithSeed("", i3, os5)
        val thresholdLabel = (os5[0] as String).intern()
        val thresholdValue = threshold
        val os6 = arrayOfNulls<Any>(1)
        decryptWithKeys("", "", (KeyEvent.normalizeMetaState(0) + 34612).toChar(), "", ViewConfiguration.getPressedStateDuration() shr 16, os6)
        val messageKeyLabel = (os6[0] as String).intern()
        val messageKeyValue = messageKey
        val os8 = arrayOfNulls<Any>(1)
        decryptWithKeys("", "", (14387 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toChar(), "", Process.myTid() shr 22, os8)
        val animationKeyLabel = (os8[0] as String).intern()
        val animationKeyValue = animationKey
        val maxVolume = AudioTrack.getMaxVolume()
        val i6 = 1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
        val os10 = arrayOfNulls<Any>(1)
        decryptWithSeed("", i6, os10)
        // Labels precede their values in the order outputs, transformations, operator, threshold,
        // message key, animation key and sub-rules. Null animationKey and subRules values are
        // concatenated as "null".
        val text = outputsLabel + outputsText + transformationsLabel + transformationsText + operatorLabel + operatorText +
            thresholdLabel + thresholdValue + messageKeyLabel + messageKeyValue + animationKeyLabel + animationKeyValue +
            (os10[0] as String).intern() + subRules + ""
        // The counter step comes after the text is built. The parity of (branchState + 91) decides
        // which return path follows.
        val i7 = branchState + 91
        branchSeed = i7 % 128
        if (i7 % 2 != 0) {
            return text
        }
        throw NullPointerException()
    }

    /**
     * All counters and cipher parameters live in the companion, so they are shared by every Rule
     * instance rather than held per object.
     */
    companion object {
        /**
         * nameBytes is the only byte source that decodeName reads, and initNames assigns it.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        /**
         * decoderState and decoderSeed are stepped only by the two decoding methods, while
         * branchState and branchSeed serve the Rule methods and messageKeyOf.
         */
        private var decoderState = 0
        private var decoderSeed = 0
        private var branchState = 0
        private var branchSeed = 0
        /**
         * mixKey, mixInt and mixChar enter every output char of decryptWithKeys, each after an XOR
         * with the same 64-bit constant.
         */
        private var mixKey = 0L
        private var mixInt = 0
        private var mixChar = '\u0000'
        /**
         * seedKey feeds decryptWithSeed twice: XORed with a constant as the CharShuffler key, and
         * unchanged as the third argument of its first reflective helper.
         */
        private var seedKey = 0L

        /**
         * Runs once, when the companion is first initialized. It sets nameBytes through initNames
         * before any decodeName call, and it seeds both counter pairs with 0 and 1.
         */
        init {
            nameSeed = 0
            initNames()
            decoderState = 0
            decoderSeed = 1
            branchState = 0
            branchSeed = 1
            mixKey = 7306645764130280347L
            mixInt = 916001691
            mixChar = '\ueb4b'
            seedKey = -7112255808319215898L
        }

        /**
         * Assigns the name byte source and nameSeed. decryptWithSeed later masks nameSeed with
         * 0x2e to form one of its decodeName start values.
         */
        private fun initNames() {
            nameBytes = byteArrayOf()
            nameSeed = 153
        }

        /**
         * Reads the message key from the Rule in args[0]; anything else in that slot fails the
         * cast with ClassCastException. Both counter steps are computed from the branchSeed read
         * at entry. For example, seed 1 gives branchState 106 and then 114, both even, so the key
         * is returned.
         */
        private fun messageKeyOf(args: Array<Any?>): Any? {
            val rule = args[0] as Rule
            val seed = branchSeed
            val i = seed + 105
            branchState = i % 128
            val even = i % 2 == 0
            val key = rule.messageKey
            if (even) {
                val i1 = seed + 113
                branchState = i1 % 128
                if (i1 % 2 == 0) {
                    return key
                }
                throw NullPointerException()
            }
            throw NullPointerException()
        }

        /**
         * JVM-static entry point that hands args to messageKeyOf and returns its result unchanged.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, salt: Int, saltInverse: Int, identityHash: Int): Any? {
            return messageKeyOf(args)
        }

        /** Decodes a protected string with the key and table characters; the result is stored in out[0]. */
        private fun decryptWithKeys(data: String?, table: String?, keyChar: Char, key: String?, shift: Int, out: Array<Any?>) {
            // decoderSeed becomes (decoderState + 59) % 128, and the parity of the unreduced sum
            // picks the path. With the initial decoderState of 0 the sum is 59, which is odd, so
            // the decoding path runs.
            val i1 = decoderState + 59
            decoderSeed = i1 % 128
            if (i1 % 2 != 0) {
                // key, table and data must all be non-null because of the !! below. The first key
                // char and the third table char are written unconditionally, so key needs at least
                // one char and table at least three. keyCopy[index % 4] needs four key chars once
                // data has four or more.
                val keyChars = key?.toCharArray()
                val tableChars = table?.toCharArray()
                val dataChars: CharArray?
                if (data != null) {
                    val i2 = decoderSeed + 69
                    decoderState = i2 % 128
                    dataChars = data.toCharArray()
                } else {
                    dataChars = null
                }
                // Decoding mutates private copies, so the caller's strings are never touched.
                // CipherState carries the loop index and the value that each step writes back into
                // the key.
                val state = CipherState()
                val length = keyChars!!.size
                val keyCopy = CharArray(length)
                val length1 = tableChars!!.size
                val tableCopy = CharArray(length1)
                System.arraycopy(keyChars, 0, keyCopy, 0, length)
                System.arraycopy(tableChars, 0, tableCopy, 0, length1)
                // keyChar is XORed into the first key char, and shift, truncated to 16 bits, is
                // added to the third table char. These two edits are how each call site's char and
                // int arguments change the output.
                keyCopy[0] = (keyCopy[0].code xor keyChar.code).toChar()
                tableCopy[2] = (tableCopy[2].code + shift.toChar().code).toChar()
                val length2 = dataChars!!.size
                val result = CharArray(length2)
                state.index = 0
                // Produces one output char per data char, in order. state.index serves both as the
                // loop counter and as an input that the reflective helpers read.
                while (state.index < length2) {
                    try {
                        // Each of the four helpers is looked up by reflection once and cached in
                        // ReflectionCache.methodCache under a fixed int id. The owner class comes
                        // from ReflectionCache.loadClass and the method name from decodeName, so
                        // later calls skip the lookup.
                        val methods = ReflectionCache.methodCache
                        var first = methods[-949388321]
                        if (first == null) {
                            val owner = ReflectionCache.loadClass((58282 - Color.argb(0, 0, 0, 0)).toChar(),
                                (ViewConfiguration.getLongPressTimeout() shr 16) + 37,
                                (ViewConfiguration.getPressedStateDuration() shr 16) + 1806) as Class<*>
                            val b1: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(52, b1.toInt(), (b1 - 1).toByte().toShort(), name)
                            first = owner.getMethod(name[0] as String, Any::class.java)
                            methods[-949388321] = first
                        }
                        // The first two helpers take the state and return the table index and the
                        // key index for this step.
                        val tableIndex = (first as Method).invoke(null, state) as Int
                        var second = methods[796049249]
                        if (second == null) {
                            val owner = ReflectionCache.loadClass(KeyEvent.getDeadChar(0, 0).toChar(),
                                View.MeasureSpec.getMode(0) + 43, 681 - TextUtils.lastIndexOf("", '0', 0, 0)) as Class<*>
                            val b1: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(53, b1.toInt(), (b1 - 1).toByte().toShort(), name)
                            second = owner.getMethod(name[0] as String, Any::class.java)
                            methods[796049249] = second
                        }
                        val keyIndex = (second as Method).invoke(null, state) as Int
                        // The key char at index % 4 is multiplied by 32718 and passed, with the
                        // table char, to the third helper. Its return value is discarded.
                        val mixed = keyCopy[state.index % 4].code * 32718
                        val tableChar = tableCopy[tableIndex]
                        var third = methods[-1746602943]
                        if (third == null) {
                            val ownerChar = (ExpandableListView.getPackedPositionChild(0L) + 59960).toChar()
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            val owner = ReflectionCache.loadClass(ownerChar,
                                elapsedRealtime.compareTo(0L) + 52,
                                -16776295 - Color.rgb(0, 0, 0)) as Class<*>
                            val b1: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(54, b1.toInt(), (b1 - 1).toByte().toShort(), name)
                            third = owner.getMethod(name[0] as String, Any::class.java,
                                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            methods[-1746602943] = third
                        }
                        (third as Method).invoke(null, state, mixed, tableChar.code)
                        val mixed2 = keyCopy[keyIndex].code * 32718
                        val tableChar2 = tableCopy[tableIndex]
                        var fourth = methods[1566419377]
                        if (fourth == null) {
                            val ownerChar = (55052 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).toChar()
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            val owner = ReflectionCache.loadClass(ownerChar,
                                currentThreadTimeMillis.compareTo(-1L) + 38,
                                TextUtils.getTrimmedLength("") + 1119) as Class<*>
                            val b1: Byte = 0
                            val b2: Byte = b1
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b1, b2.toInt(), (b2 - 1).toByte().toShort(), name)
                            fourth = owner.getMethod(name[0] as String,
                                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            methods[1566419377] = fourth
                        }
                        // The fourth helper turns the scaled key char and the table char into a
                        // new char that replaces the table entry at keyIndex. The key entry at
                        // keyIndex then takes state.value, so later steps see both tables updated.
                        val charValue = (fourth as Method).invoke(null, mixed2, tableChar2.code) as Char
                        tableCopy[keyIndex] = charValue
                        keyCopy[keyIndex] = state.value
                        val position = state.index
                        val dataChar = dataChars[position]
                        // The output char is the updated key char XOR the data char XOR three
                        // mixing terms. Each term is mixKey, mixInt or mixChar XORed with the
                        // shared constant and narrowed, the last to 16 bits, and the whole value
                        // is narrowed to a char at the end.
                        result[position] = ((keyCopy[keyIndex].code xor dataChar.code).toLong() xor
                            (mixKey xor 0x65666b9c3699139bL) xor
                            (mixInt.toLong() xor 0x65666b9c3699139bL).toInt().toLong() xor
                            (mixChar.code.toLong() xor 0x65666b9c3699139bL).toInt().toChar().code.toLong()).toInt().toChar()
                        // The index advances only after a successful write, which keeps result
                        // aligned with dataChars.
                        state.index = position + 1
                    } catch (e: Throwable) {
                        // Reflective calls wrap their failure; rethrow the original one.
                        val cause = e.cause
                        // A failure that has no cause, such as one raised by the lookup itself
                        // rather than inside a helper, is rethrown unchanged.
                        if (cause != null) {
                            throw cause
                        }
                        throw e
                    }
                }
                // The counter step runs before the string is published in out[0], which is the
                // only way the result reaches the caller.
                val decoded = String(result)
                val i2 = decoderSeed + 87
                decoderState = i2 % 128
                out[0] = decoded
                return
            }
            throw NullPointerException()
        }

        /** Decodes a protected string with the seed key; the result is stored in out[0]. */
        private fun decryptWithSeed(data: String?, seedOffset: Int, out: Array<Any?>) {
            // decoderSeed becomes (decoderState + 83) % 128, and the parity of the unreduced sum
            // picks the path. For example, decoderState 0 gives 83, which is odd, so decoding
            // proceeds.
            val i1 = decoderState + 83
            var i2 = i1 % 128
            decoderSeed = i2
            if (i1 % 2 != 0) {
                val chars: CharArray?
                if (data != null) {
                    // Non-null data raises the counter by a further 105 and stores the result in
                    // decoderState; its parity decides which branch converts the string. Null data
                    // is passed on to CharShuffler.shuffle as null.
                    i2 += 105
                    decoderState = i2 % 128
                    if (i2 % 2 != 0) {
                        data.toCharArray()
                        throw NullPointerException()
                    }
                    chars = data.toCharArray()
                } else {
                    chars = null
                }
                val state = DecodeState()
                // CharShuffler.shuffle expands the chars using a key derived from seedKey and the
                // call site's seedOffset. The first four chars of the result act as a key block
                // and are never part of the output.
                val expanded = CharShuffler.shuffle(seedKey xor -0x37da397787207118L, chars, seedOffset)
                // Decoding starts after the four-char block, and state.offset counts output
                // positions from 0.
                state.position = 4
                while (true) {
                    val position = state.position
                    if (position >= expanded.size) {
                        break
                    }
                    val offset = position - 4
                    state.offset = offset
                    // Each char is XORed with the key-block char at position % 4 and passed, with
                    // its offset and seedKey, to the first helper. The helper's char result
                    // replaces the char in place.
                    val mixed = (expanded[position].code xor expanded[position % 4].code).toLong()
                    val offsetValue = offset.toLong()
                    val key = seedKey
                    try {
                        val methods = ReflectionCache.methodCache
                        var first = methods[-600959685]
                        if (first == null) {
                            val owner = ReflectionCache.loadClass((40374 - (ViewConfiguration.getJumpTapTimeout() shr 16)).toChar(),
                                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 42,
                                (ViewConfiguration.getFadingEdgeLength() shr 16) + 1158) as Class<*>
                            val b1: Byte = 3
                            val b2 = (b1 - 3).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b1, b2.toInt(), (b2 - 1).toByte().toShort(), name)
                            val longType = Long::class.javaPrimitiveType
                            // The helper is looked up with three long parameters, matching the
                            // three longs passed when it is invoked.
                            first = owner.getMethod(name[0] as String, longType, longType, longType)
                            methods[-600959685] = first
                        }
                        expanded[position] = (first as Method).invoke(null, mixed, offsetValue, key) as Char
                        var second = methods[-1165066525]
                        // The second helper receives the state twice. The loop relies on it to
                        // move state.position, since no other statement here changes that field.
                        if (second == null) {
                            val owner = ReflectionCache.loadClass((TextUtils.lastIndexOf("", '0') + 59960).toChar(),
                                53 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                920 - TextUtils.lastIndexOf("", '0')) as Class<*>
                            // The start byte for this helper's name is nameSeed masked with 0x2e,
                            // so it depends on initNames having set nameSeed first.
                            val b1 = (nameSeed and 0x2e).toByte()
                            val b2: Byte = 0
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b1, b2.toInt(), (b2 - 1).toByte().toShort(), name)
                            second = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            methods[-1165066525] = second
                        }
                        (second as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        // Reflective calls wrap their failure; rethrow the original one.
                        val cause = e.cause
                        if (cause != null) {
                            throw cause
                        }
                        throw e
                    }
                }
                // The output skips the four-char key block. An expanded array of exactly four
                // chars gives an empty result.
                out[0] = String(expanded, 4, expanded.size - 4)
                return
            }
            throw NullPointerException()
        }

        /** Builds a reflective member name from nameBytes; the result is stored in out[0]. */
        private fun decodeName(start: Byte, count: Int, offset: Short, out: Array<Any?>) {
            // Builds a name of 1 - 2 * count bytes, so count 0 gives one byte and count -1 gives
            // three. The first byte is start + 65, plus length - 1 when nameBytes is null. Each
            // later byte adds the next nameBytes entry to the previous value, and because callers
            // pass offset -1, reading begins at index 4.
            var index = offset + 4
            val length = 1 - count * 2
            var value = start + 65
            val bytes = nameBytes
            val result = ByteArray(length)
            val last = length - 1
            var position: Int
            if (bytes == null) {
                value += last
                position = 0
            } else {
                position = 0
            }
            while (true) {
                index++
                result[position] = value.toByte()
                // The loop ends right after the last byte is written, so nameBytes is read exactly
                // length - 1 times and never when the name has one byte.
                if (position == last) {
                    // Each byte becomes one char with a zero high byte.
                    out[0] = String(CharArray(result.size) { (result[it].toInt() and 0xff).toChar() })
                    return
                }
                // The running value stays an Int and is truncated to a byte only when stored, so
                // sums above 127 wrap into negative bytes, which the final mask with 0xff turns
                // back into chars 128 to 255.
                position++
                value += bytes!![index]
            }
        }
    }
}
