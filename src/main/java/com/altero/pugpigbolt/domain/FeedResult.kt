package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import org.json.JSONObject

/**
 * A soft wrap of single or multiple feeds, or an error
 *
 * Wraps a list of [FeedReference]s with [JSONObject] metadata.
 */
sealed class FeedResult {

  /**
   * Allows for passing a block of logic for success or failure
   */
  fun <T> fold(onSuccess: (List<FeedReference>) -> T, onFailure: (FeedFailure) -> T): T = when (this) {
    is FeedSuccess -> {
      // Throws if the app returns no timeline sets. An empty collection turns the filter off.
      val timelineSets = App.getTimelineSets()!!
      if (timelineSets.isNotEmpty()) {
        // Feeds with no timeline sets are always kept. Any other feed is kept only when it shares
        // at least one set with the app's current timeline sets.
        val filteredFeeds = feeds.filter { feed ->
          feed.timelineSets.isEmpty() || feed.timelineSets.any { timelineSets.contains(it) }
        }
        onSuccess(filteredFeeds)
      } else {
        onSuccess(feeds)
      }
    }

    is FeedFailure -> {
      onFailure(this)
    }
  }

  /**
   * Maps a function that takes a list of feed references and returns a transformed list of
   * feed references, returning a mapped output.
   */
  fun map(transform: (List<FeedReference>) -> List<FeedReference>): FeedResult = when (this) {
    is FeedSuccess -> FeedSuccess(
      transform(this.feeds),
      this.metadata
    )

    is FeedFailure -> this
  }

  /**
   * Returns those feeds in the result that are visible for the current authorisation state
   */
  fun filteredByAuthorisedFeeds(): FeedResult {
    if (this is FeedFailure) return this
    val authorisedFeedResult = map { feeds ->
      feeds.filter { it.isVisibleForAuthorisationState() }
    }
    // An empty authorised list becomes a failure, so callers never receive a success with no
    // feeds.
    return if (authorisedFeedResult.fold(
        onSuccess = { it.isNotEmpty() },
        onFailure = { false }
      )
    ) {
      authorisedFeedResult
    } else {
      FeedFailure(FeedFailure.Type.NO_AUTHORISED_FEEDS)
    }
  }

  /**
   * Returns those feeds in the result where the identifier matches the search term.
   */
  fun filteredById(id: String): FeedResult = map { feeds ->
    feeds.filter { id == it.identifier }
  }

  /**
   * Returns those feeds in the result that belong to a specific group
   */
  private fun filteredByGroup(group: String): FeedResult {
    if (this is FeedFailure) return this
    val groupFeedResult = map { feeds ->
      feeds.filter { it.timelineGroups.contains(group) }
    }
    // An empty group list becomes NO_FEEDS, which differs from the authorisation failure type.
    return if (groupFeedResult.fold(
        onSuccess = { it.isNotEmpty() },
        onFailure = { false }
      )
    ) {
      groupFeedResult
    } else {
      FeedFailure(FeedFailure.Type.NO_FEEDS)
    }
  }

  /**
   * Returns those feeds in the result that belong to a specific group and are authorised
   */
  fun filteredByAuthorisedFeedsForGroup(group: String): FeedResult {
    // Authorisation runs before group filtering, so an empty authorised set reports
    // NO_AUTHORISED_FEEDS even if the group would also be empty.
    return filteredByAuthorisedFeeds().filteredByGroup(group)
  }

  /**
   * Returns those feeds in the result that belong to a specific group
   * and are in the order specified in the orderedFeedId of settings
   */
  fun filteredByAuthorisedOrderedFeedsForGroup(group: String?): FeedResult {
    if (group.isNullOrEmpty()) return FeedFailure(FeedFailure.Type.NO_FEEDS)
    // With no configured order for the group, the result is the authorised group feeds in their
    // existing order.
    val orderedFeedIds = FeedReference.orderedFeedIdsFromSettings(group)
      ?: return filteredByAuthorisedFeedsForGroup(group)
    // Maps each configured identifier to its position for sorting. A duplicated identifier keeps
    // its last position.
    val orderById = orderedFeedIds.withIndex().associate { it.value to it.index }
    // Feeds whose identifier is absent from the configured order are dropped, not appended.
    // Example: order [b, a] with feeds a, b, c gives [b, a].
    return filteredByGroup(group).filteredByAuthorisedFeeds().map { feeds ->
      feeds.filter { feed -> orderById.containsKey(feed.identifier) }
        .sortedBy { orderById[it.identifier] }
    }
  }

  /**
   * Returns a JSON object of metadata passed through with a feed request
   */
  fun metadata(): JSONObject = when(this) {
    is FeedSuccess -> metadata
    is FeedFailure -> JSONObject()
  }
}
