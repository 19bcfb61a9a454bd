// Stand-in for kandy's lets-plot layers (kandy is not served): bars, line, points and pie with their x/y/slice mappings.
package org.jetbrains.kotlinx.kandy.letsplot.layers

import org.jetbrains.kotlinx.kandy.dsl.DataFramePlotContext
import org.jetbrains.kotlinx.kandy.ir.Geom
import org.jetbrains.kotlinx.kandy.ir.Layer
import org.jetbrains.kotlinx.kandy.ir.Mapping

class Axis(private val mapping: Mapping) {
    var name: String?
        get() = mapping.axisName
        set(value) { mapping.axisName = value }
}

class MappingParameters(mapping: Mapping) {
    val axis = Axis(mapping)
}

open class LayerContext(val layer: Layer) {
    fun x(column: String, block: MappingParameters.() -> Unit = {}) {
        layer.x = Mapping(column).also { MappingParameters(it).block() }
    }

    fun y(column: String, block: MappingParameters.() -> Unit = {}) {
        layer.y = Mapping(column).also { MappingParameters(it).block() }
    }
}

class PieContext(layer: Layer) : LayerContext(layer) {
    fun slice(column: String) {
        layer.slice = Mapping(column)
    }
}

private fun <C : LayerContext> DataFramePlotContext<*>.addLayer(context: C, block: C.() -> Unit) {
    context.block()
    layers += context.layer
}

fun DataFramePlotContext<*>.bars(block: LayerContext.() -> Unit) = addLayer(LayerContext(Layer(Geom.BARS)), block)

fun DataFramePlotContext<*>.line(block: LayerContext.() -> Unit) = addLayer(LayerContext(Layer(Geom.LINE)), block)

fun DataFramePlotContext<*>.points(block: LayerContext.() -> Unit) = addLayer(LayerContext(Layer(Geom.POINTS)), block)

fun DataFramePlotContext<*>.pie(block: PieContext.() -> Unit) = addLayer(PieContext(Layer(Geom.PIE)), block)
