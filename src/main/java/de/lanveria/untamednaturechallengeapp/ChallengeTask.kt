/*
 * Plain value holding a challenge task's id and its description text.
 */
package de.lanveria.untamednaturechallengeapp

data class ChallengeTask(val id: String, val description: String)
