/*
 * Defines badge tiers in three categories and works out which activity or knowledge badges a
 * completed-task count earns. Each tier list is in ascending threshold order, which
 * nextActivityBadge relies on to return the lowest tier not yet reached.
 */
package de.lanveria.untamednaturechallengeapp

object BadgeCatalog {
    /**
     * 50 falls to the else branch and gets the trophy icon.
     */
    val activity = listOf(1, 5, 10, 25, 50).map { amount ->
        val icon = when(amount) { 1 -> "🌱"; 5 -> "🍃"; 10 -> "🌿"; 25 -> "🌳"; else -> "🏆" }
        val name = when(amount) { 1 -> "Erster Schritt"; 5 -> "Auf Entdeckungstour"; 10 -> "Dranbleiber"; 25 -> "Naturverbunden"; else -> "Wildnis-Legende" }
        // The threshold equals the amount, e.g. activity_10 needs 10 completed tasks; only 1 uses
        // the singular noun.
        BadgeDefinition("activity_$amount", BadgeCategory.ACTIVITY, icon, name, "$amount ${if (amount == 1) "Aufgabe" else "Aufgaben"} erfolgreich abschließen", amount)
    }

    val knowledge = listOf(1, 5, 10, 25, 50).map { amount ->
        val icon = when(amount) { 1 -> "🦊"; 5 -> "🦉"; 10 -> "🦌"; 25 -> "🦅"; else -> "🏆" }
        val name = when(amount) { 1 -> "Neugieriger Entdecker"; 5 -> "Naturkenner"; 10 -> "Tierexperte"; 25 -> "Wildlife-Profi"; else -> "Meister der Tierwelt" }
        BadgeDefinition("knowledge_$amount", BadgeCategory.KNOWLEDGE, icon, name, "$amount ${if (amount == 1) "Lernaufgabe" else "Lernaufgaben"} erfolgreich abschließen", amount)
    }

    val natureExplorer = listOf(5, 10, 25).map { amount ->
        BadgeDefinition("nature_explorer_$amount", BadgeCategory.NATURE_EXPLORER, "🦊", "$amount heimische Tierarten", "$amount unterschiedliche heimische Tierarten dokumentieren", amount)
    }

    /**
     * Returns every tier reached, e.g. 12 tasks earns activity_1, activity_5 and activity_10.
     */
    fun earnedActivityIds(completedTasks: Int): Set<String> =
        activity.filter { completedTasks >= requireNotNull(it.threshold) }.mapTo(mutableSetOf()) { it.id }

    fun earnedKnowledgeIds(completedTasks: Int): Set<String> =
        knowledge.filter { completedTasks >= requireNotNull(it.threshold) }.mapTo(mutableSetOf()) { it.id }

    /**
     * Returns null once every tier is reached, i.e. at 50 or more tasks.
     */
    fun nextActivityBadge(completedTasks: Int): BadgeDefinition? =
        activity.firstOrNull { completedTasks < requireNotNull(it.threshold) }
}
