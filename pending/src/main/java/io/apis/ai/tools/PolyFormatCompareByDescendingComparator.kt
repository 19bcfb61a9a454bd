package io.apis.ai.tools

import kotlin.comparisons.compareValues

/** Sortiert Einträge absteigend nach dem Grad ihres Monoms. */
internal class PolyFormatCompareByDescendingComparator<T> : Comparator<Map.Entry<MathResolver.Monomial, *>> {
	override fun compare(a: Map.Entry<MathResolver.Monomial, *>, b: Map.Entry<MathResolver.Monomial, *>): Int {
		// The arguments are swapped (b before a) to sort by descending degree. Equal degrees
		// return 0, leaving ties to a follow-up comparator.
		return compareValues(b.key.degree(), a.key.degree())
	}
}
