/*
 * Outcome wrapper: Success holds a value, Failure holds an error message.
 */
package de.lanveria.untamednaturechallengeapp

sealed interface SafetyResult<out T> {
    data class Success<T>(val value: T) : SafetyResult<T>

    /**
     * Because it is typed Nothing and T is declared out, one Failure fits any SafetyResult type.
     */
    data class Failure(val message: String) : SafetyResult<Nothing>
}
