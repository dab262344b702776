/*
 * Holds one account's profile fields, an optional profile image path and an admin flag.
 */
package de.lanveria.untamednaturechallengeapp

data class LocalAccount(
    val id: String,
    val email: String,
    val username: String,
    val location: String,
    val about: String,
    val profileImagePath: String?,
    val isAdmin: Boolean,
)
