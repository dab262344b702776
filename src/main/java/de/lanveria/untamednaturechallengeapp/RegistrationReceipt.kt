/*
 * Result of a registration, carrying the LocalAccount it produced.
 */
package de.lanveria.untamednaturechallengeapp

data class RegistrationReceipt(val account: LocalAccount)
