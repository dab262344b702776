package de.lanveria.untamednaturechallengeapp

/** A comment on a post, optionally replying to a parent comment. */
data class CommunityComment(
    val id: String,
    val postId: String,
    val parentId: String?,
    val authorId: String,
    val authorName: String,
    val authorImagePath: String?,
    val text: String,
    val createdAtMillis: Long
)
