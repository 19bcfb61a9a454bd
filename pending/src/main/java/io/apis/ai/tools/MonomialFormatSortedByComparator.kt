package io.apis.ai.tools

import kotlin.comparisons.compareValues

/** Sortiert Einträge aufsteigend nach ihrem Schlüssel (Variablenname). */
internal class MonomialFormatSortedByComparator<T> : Comparator<Map.Entry<String, *>> {
	override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
		// Uses String's natural order, which is case-sensitive, so uppercase names sort before
		// lowercase ones.
		return compareValues(a.key, b.key)
	}
}
