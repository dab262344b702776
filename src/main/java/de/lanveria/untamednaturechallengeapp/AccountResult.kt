/*
 * Success holds a value; Failure, typed Nothing, fits any result type.
 */
package de.lanveria.untamednaturechallengeapp

sealed interface AccountResult<out T> {
    data class Success<T>(val value: T) : AccountResult<T>

    data class Failure(val message: String) : AccountResult<Nothing>
}
