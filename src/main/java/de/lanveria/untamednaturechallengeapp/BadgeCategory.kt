/*
 * The three groups that BadgeCatalog sorts badge definitions into.
 */
package de.lanveria.untamednaturechallengeapp

enum class BadgeCategory { ACTIVITY, KNOWLEDGE, NATURE_EXPLORER }
