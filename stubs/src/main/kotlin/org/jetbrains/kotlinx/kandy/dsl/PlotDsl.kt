// Stand-in for kandy's plot DSL entry (kandy is not served): DataFrame.plot { ... } builds a Plot.
package org.jetbrains.kotlinx.kandy.dsl

import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.kandy.ir.Layer
import org.jetbrains.kotlinx.kandy.ir.Layout
import org.jetbrains.kotlinx.kandy.ir.Plot

class DataFramePlotContext<T>(val data: DataFrame<T>) {
    val layers = mutableListOf<Layer>()
    val layout = Layout()
}

fun <T> DataFrame<T>.plot(block: DataFramePlotContext<T>.() -> Unit): Plot {
    val context = DataFramePlotContext(this).apply(block)
    return Plot(this, context.layers.toList(), context.layout)
}
