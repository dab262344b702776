/*
 * An exception type that carries only a message and no wrapped cause.
 */
package de.lanveria.untamednaturechallengeapp

class BackendException(message: String) : Exception(message)
