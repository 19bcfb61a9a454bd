package io.apis.ai.engine

/** Eine Crontab-Spalte als Bitmenge ihrer erlaubten Werte (inkl. optionales Namens-Mapping). */
internal class CronField(private val min: Int, private val max: Int, private val alias: (Int) -> Int = { it }) {
    private val bits = BooleanArray(max - min + 1)
    var count = 0
        private set

    /** Ein Feld, das *einschränkt*, statt allen Werten zu entsprechen. */
    val isRestricted get() = count != bits.size

    fun add(value: Int) {
        val v = alias(value)
        // Out-of-range values are dropped, and a repeated value is counted once, so count equals
        // bits.size only when every value is set.
        if (v in min..max && !bits[v - min]) { bits[v - min] = true; count++ }
    }

    fun markAll() {
        for (v in min..max) add(v)
    }

    fun contains(value: Int): Boolean = value in min..max && bits[value - min]
}
