/*
 * Outcome of a chat call: either a value or a failure message.
 */
package de.lanveria.untamednaturechallengeapp

sealed interface ChatResult<out T> {
    data class Success<T>(val value: T) : ChatResult<T>
    data class Failure(val message: String) : ChatResult<Nothing>
}
