/*
 * Bundles the values entered to create an account: credentials plus profile fields.
 */
package de.lanveria.untamednaturechallengeapp

data class RegistrationInput(
    val email: String,
    val password: String,
    val username: String,
    val location: String,
    val about: String,
)
