/*
 * A paired agent's id, name and the token used for API calls.
 */
package ru.prilalin.mobile

data class StoredAgent(
    val id: String,
    val name: String,
    val token: String,
)
