/*
 * Gives a screen its list of feed references as LiveData and picks the source once, at
 * construction. The source is a dynamic string parsed against the configured timelines URL, a
 * fixed taxonomy list, or the shared catalog feed's state, which this model copies through its own
 * onChanged. Only the catalog source keeps updating by itself; taxonomy results refresh only when
 * updateTaxonomies is called. Analytics screen names and feed lookups both read that current
 * result, and the Factory passes every constructor argument through because the model takes
 * parameters.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.FeedFailure
import com.altero.pugpigbolt.domain.FeedReference
import com.altero.pugpigbolt.domain.FeedResult
import com.altero.pugpigbolt.domain.FeedSuccess

class FeedResultViewModel(
    val group: String?,
    val feedId: String?,
    val taxonomies: Array<String>?,
    val dynamicString: String?,
    private val analyticsScreenGroup: String,
    val analyticsTabGroup: String,
    val analyticsFilterGroup: String,
    val retainCarouselState: Boolean,
) : ViewModel(), Observer<FeedResult> {

    private val _feedResult = MutableLiveData<FeedResult>()
    val feedResult: LiveData<FeedResult>
        get() = _feedResult

    init {
        // A dynamic string takes priority over taxonomies when both are set, and an empty parse
        // result becomes a NO_FEEDS failure rather than an empty success.
        if (dynamicString != null) {
            val feeds: List<FeedReference> = FeedReference.feedFromString(App.getConfig().timeLinesURL, dynamicString)
            _feedResult.value = if (feeds.isNotEmpty()) FeedSuccess(feeds) else FeedFailure(FeedFailure.Type.NO_FEEDS)
        } else if (taxonomies != null) {
            val feeds = FeedReference.feedsFromTaxonomies(taxonomies)
            _feedResult.value = if (feeds.isNotEmpty()) FeedSuccess(feeds) else FeedFailure(FeedFailure.Type.NO_FEEDS)
        } else {
            // observeForever has no lifecycle owner, so onCleared removes this observer.
            App.getCatalogFeed().state.observeForever(this)
        }
    }

    fun updateTaxonomies() {
        taxonomies?.also { taxonomies ->
            val feeds = FeedReference.feedsFromTaxonomies(taxonomies)
            // postValue can be called from any thread, while the setValue calls in init and
            // onChanged must run on the main thread.
            _feedResult.postValue(if (feeds.isNotEmpty()) FeedSuccess(feeds) else FeedFailure(FeedFailure.Type.NO_FEEDS))
        }
    }

    fun getAnalyticsScreenName(feedId: String?): String {
        val analyticsScreenGroup = if (analyticsScreenGroup.isEmpty()) {
            "UNKNOWN"
        } else {
            analyticsScreenGroup
        }
        return if (taxonomies != null) { // My feeds
            var screenName = "/following/$analyticsScreenGroup/"
            // For example, analyticsScreenGroup "news" with feedId "my.sport" gives
            // "/following/news/sport", and feedId "sport" gives "/following/news/UNKNOWN".
            screenName += if (feedId != null && feedId.startsWith("my.")) {
                feedId.substring(3)
            } else {
                "UNKNOWN"
            }
            screenName
        } else {
            "/t/$analyticsScreenGroup/${feedId.takeUnless { it.isNullOrEmpty() } ?: "UNKNOWN"}"
        }
    }

    /**
     * With no id, or an empty one, this returns the first feed; a failure, an unset value or an id
     * that matches nothing gives null.
     */
    fun getFeedReference(feedId: String? = null): FeedReference? =
        feedResult.value?.fold(
            { feeds -> if (!feedId.isNullOrEmpty()) feeds.find { it.identifier == feedId } else feeds.first() },
            { null }
        )

    override fun onChanged(value: FeedResult) {
        _feedResult.value = value
    }

    /**
     * This runs even when the catalog feed was never observed, because LiveData treats removing an
     * unregistered observer as a no-op.
     */
    override fun onCleared() {
        App.getCatalogFeed().state.removeObserver(this)
        super.onCleared()
    }

    class Factory(
        private val group: String?,
        private val feedId: String?,
        private val taxonomies: Array<String>?,
        private val dynamicString: String?,
        private val analyticsScreenGroup: String,
        private val analyticsTabGroup: String,
        private val analyticsFilterGroup: String,
        private val retainCarouselState: Boolean,
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return FeedResultViewModel(
                group,
                feedId,
                taxonomies,
                dynamicString,
                analyticsScreenGroup,
                analyticsTabGroup,
                analyticsFilterGroup,
                retainCarouselState,
            ) as T
        }
    }
}
