/*
 * Turns a one-argument Int callback into a two-argument one: each call passes the IntRef's current
 * element, read at call time, followed by the given Int.
 */
package app.liveness.callbacks

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class IndexedCallback(
    private var result: Function2<Int, Int, Unit>?,
    private var currentEvent: Ref.IntRef
) : Lambda<Unit>(1), (Int) -> Unit {

    fun process(n: Int) {
        result?.invoke(currentEvent.element, n)
    }

    override fun invoke(n: Int) {
        process(n)
    }

}
