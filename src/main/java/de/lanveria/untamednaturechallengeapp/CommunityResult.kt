package de.lanveria.untamednaturechallengeapp

// Outcome of a community operation: a value or an error message.
sealed interface CommunityResult<out T> {
    data class Success<T>(val value: T) : CommunityResult<T>
    /**
     * Typed with Nothing, so under out T it fits any CommunityResult.
     */
    data class Failure(val message: String) : CommunityResult<Nothing>
}
