package de.lanveria.untamednaturechallengeapp

// Model for a user-created community post, including local image path.
data class CommunityPost(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorImagePath: String?,
    val text: String,
    val imagePath: String?,
    val createdAtMillis: Long,
    val editedAtMillis: Long?,
    val commentCount: Int,
    val remoteImageId: String? = null,
    val title: String = "",
    val status: String = "published",
    val region: String = "",
    val place: String = "",
    val locationVisibility: String = "private",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sensitiveSpecies: Boolean = false
)
