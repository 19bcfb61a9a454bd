// Stand-in for kandy's lets-plot features (kandy is not served): layout { title; size } and a layer's position.
package org.jetbrains.kotlinx.kandy.letsplot.feature

import org.jetbrains.kotlinx.kandy.dsl.DataFramePlotContext
import org.jetbrains.kotlinx.kandy.ir.Layout
import org.jetbrains.kotlinx.kandy.letsplot.layers.LayerContext

class Position internal constructor(val kind: String) {
    companion object {
        /** Bars that share an x value are placed side by side. */
        fun dodge(): Position = Position("dodge")
    }
}

fun DataFramePlotContext<*>.layout(block: Layout.() -> Unit) {
    layout.block()
}

var LayerContext.position: Position
    get() = Position(layer.position)
    set(value) { layer.position = value.kind }
