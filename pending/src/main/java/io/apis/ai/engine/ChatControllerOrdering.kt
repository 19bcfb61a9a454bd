package io.apis.ai.engine

import io.apis.ai.model.Rule
import io.apis.ai.model.Skill

// Rules and skills are ordered by name, case-insensitively.
private val ruleNameOrder = compareBy<Rule> { it.name.lowercase() }
/**
 * Names differing only in case compare as ties.
 */
private val skillNameOrder = compareBy<Skill> { it.name.lowercase() }
