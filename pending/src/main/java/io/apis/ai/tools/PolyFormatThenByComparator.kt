package io.apis.ai.tools

import kotlin.comparisons.compareValues

/** Bei Gleichstand des vorigen Vergleichs wird nach der Textform des Monoms sortiert. */
internal class PolyFormatThenByComparator<T>(
	private val thenByComparator: Comparator<Map.Entry<MathResolver.Monomial, *>>
) : Comparator<Map.Entry<MathResolver.Monomial, *>> {
	override fun compare(a: Map.Entry<MathResolver.Monomial, *>, b: Map.Entry<MathResolver.Monomial, *>): Int {
		val previousCompare = thenByComparator.compare(a, b)
		// Text form breaks ties only, so the wrapped order always dominates. For example, two
		// degree-2 monomials are then ordered alphabetically by format().
		return if (previousCompare != 0) previousCompare else compareValues(a.key.format(), b.key.format())
	}
}
