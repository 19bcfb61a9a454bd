// Stand-in for kandy's plot model (kandy is not served): the data, layers and layout one plot holds.
package org.jetbrains.kotlinx.kandy.ir

import org.jetbrains.kotlinx.dataframe.DataFrame

enum class Geom { BARS, LINE, POINTS, PIE }

/** A column mapped to an aesthetic, with the axis (or legend) name shown for it. */
class Mapping(val column: String, var axisName: String? = null)

class Layer(val geom: Geom) {
    var x: Mapping? = null
    var y: Mapping? = null
    var slice: Mapping? = null
    var position: String = "identity"
}

class Layout {
    var title: String? = null
    var size: Pair<Int, Int>? = null
}

class Plot(val data: DataFrame<*>, val layers: List<Layer>, val layout: Layout)
