package de.lanveria.untamednaturechallengeapp

import org.json.JSONObject

/**
 * Every field is required: getString and getJSONArray throw JSONException on a missing key, so one
 * bad item fails the whole list.
 */
fun parseActiveChallenges(response: JSONObject): List<ChallengeDefinition> {
    val challenges = response.getJSONArray("challenges")
    // Keeps the array's order; an empty array gives an empty list.
    return (0 until challenges.length()).map { index ->
        val item = challenges.getJSONObject(index)
        val tasksJson = item.getJSONArray("tasks")
        ChallengeDefinition(
            id = item.getString("id"),
            cadence = item.getString("cadence"),
            icon = item.getString("icon"),
            title = item.getString("title"),
            description = item.getString("description"),
            duration = item.getString("duration"),
            category = item.getString("category"),
            templateId = item.getString("templateId"),
            tasks = (0 until tasksJson.length()).map { taskIndex ->
                val task = tasksJson.getJSONObject(taskIndex)
                ChallengeTask(task.getString("id"), task.getString("description"))
            },
        )
    }
}

fun parseKnowledgeCatalog(response: JSONObject): List<AnimalProfile> {
    // Reads a required string array; a missing or non-array field throws.
    fun JSONObject.stringList(name: String): List<String> =
        getJSONArray(name).let { array -> (0 until array.length()).map(array::getString) }

    val animals = response.getJSONArray("animals")
    // Same all-or-nothing parsing as the challenge list.
    return (0 until animals.length()).map { index ->
        val item = animals.getJSONObject(index)
        AnimalProfile(
            id = item.getString("id"),
            name = item.getString("name"),
            scientificName = item.getString("scientificName"),
            group = item.getString("group"),
            icon = item.getString("icon"),
            summary = item.getString("summary"),
            habitat = item.getString("habitat"),
            behavior = item.getString("behavior"),
            photography = item.getString("photography"),
            habitatTags = item.stringList("habitatTags"),
            challengeIds = item.stringList("challengeIds"),
        )
    }
}
