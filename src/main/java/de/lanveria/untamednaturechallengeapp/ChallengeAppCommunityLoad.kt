/*
 * Loads what the community screen needs in one pass: all posts, the selected post with its
 * comments, and the restricted user ids, packed into a CommunityLoad.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun loadCommunity(
    communityRepository: CommunityRepository,
    blockRepository: BlockRepository,
    selectedCommunityPostId: MutableState<String>
): CommunityLoad {
    val posts = communityRepository.posts()
    // A blank selected id means no post is open, so the repository is not asked and post stays
    // null.
    val post = selectedCommunityPostId.value.takeIf { it.isNotBlank() }?.let { communityRepository.post(it) }
    // For a blank id the null becomes an empty list through orEmpty.
    val comments = selectedCommunityPostId.value.takeIf { it.isNotBlank() }?.let { communityRepository.comments(it) }.orEmpty()
    val hiddenPeople = blockRepository.restrictedUserIds()
    return CommunityLoad(posts, post, comments, hiddenPeople)
}
