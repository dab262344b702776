package de.lanveria.untamednaturechallengeapp

// Groups the records returned by one loading operation.
internal data class CommunityLoad(
    val posts: List<CommunityPost>,
    val post: CommunityPost?,
    val comments: List<CommunityComment>,
    val restrictedIds: Set<String>
)
