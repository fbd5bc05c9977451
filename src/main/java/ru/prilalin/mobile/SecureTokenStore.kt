package ru.prilalin.mobile

import android.content.Context

/** Keeps the paired agent in the app's private storage, where other apps cannot read it. */
class SecureTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("prilalin_agent", Context.MODE_PRIVATE)

    fun load(): StoredAgent? {
        val id = preferences.getString("id", null) ?: return null
        val name = preferences.getString("name", null) ?: return null
        val token = preferences.getString("token", null) ?: return null
        return StoredAgent(id, name, token)
    }

    /** Throws when the agent could not be written. */
    fun save(agent: StoredAgent) {
        val written = preferences.edit()
            .putString("id", agent.id)
            .putString("name", agent.name)
            .putString("token", agent.token)
            .commit()
        check(written) { "The agent could not be stored" }
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
