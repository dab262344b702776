/*
 * Declares reads and writes for community posts and their comments; each write reports its outcome
 * as a CommunityResult instead of returning a plain value.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri

// Storage operations for community posts and comments.
interface CommunityRepository {
    fun posts(): List<CommunityPost>
    fun comments(postId: String): List<CommunityComment>
    /**
     * The return type is nullable, so callers must handle a post that isn't there.
     */
    fun post(postId: String): CommunityPost?
    fun comment(commentId: String): CommunityComment?
    fun createPost(author: LocalAccount, text: String, imageUri: Uri?): CommunityResult<Unit>
    fun updatePost(
        postId: String,
        authorId: String,
        text: String,
        imageUri: Uri?,
        removeImage: Boolean
    ): CommunityResult<Unit>
    fun deletePost(postId: String, authorId: String): CommunityResult<Unit>
    /**
     * parentId is nullable, so a comment can be added with no parent.
     */
    fun addComment(
        postId: String,
        parentId: String?,
        author: LocalAccount,
        text: String
    ): CommunityResult<Unit>

    /**
     * Unlike deletePost, moderation removal takes no author id.
     */
    fun removePostForModeration(postId: String): CommunityResult<Unit>

    fun removeCommentForModeration(commentId: String): CommunityResult<Unit>

    fun close()
}
