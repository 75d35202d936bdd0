package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.FeedFailure.Type
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {
    constructor(feedUrl: URL, downloader: NewDownloader) : 
            this(feedUrl.toHttpUrlOrNull()!!, downloader)
    
    /* LiveData derivate of the current Feed state */
    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult>
        get() = _state

    /* Duplicate of the current state that can be read synchronously */
    var synchronousState: FeedResult? = null

    /** Hash of the last handled response body */
    private var responseHash: Int = 0

    private val updateLock = ReentrantLock()

    init {
        App.getLog().d("CatalogFeed starting")
        // Responses are only handled once the app reports it is ready
        downloader.download(
            feedUrl,
            cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE,
            callback = IRunnableWith2 { response, error ->
                updateLock.withLock {
                    // Blocks the download callback thread while holding updateLock, so an early
                    // response waits here rather than racing a later one into handleUpdate.
                    App.awaitReady()
                    response?.let {
                        handleUpdate(response)
                    } ?: run {
                        // A cached or network failure with no response becomes a visible failure
                        // state; the refresh path below only logs instead.
                        setState(FeedFailure(Type.RESPONSE_FAILED, responseMessage = error?.localizedMessage))
                    }
                }
            },
            asyncRevalidationCallback = IRunnableWith2 { response, error ->
                updateLock.withLock {
                    App.awaitReady()
                    response?.let {
                        handleUpdate(response)
                    } ?: error?.let {
                        App.getLog().w("CatalogFeed: Async update failed %s", it.localizedMessage)
                    }
                }
            }
        )
    }

    /* Update the timeline feeds list from our initial URL. */
    fun update() {
        downloader.download(feedUrl, callback = IRunnableWith2 { response, error ->
            response?.let {
                handleUpdate(it)
            } ?: error?.let {
                App.getLog().w("CatalogFeed: Failed to update %s", it.localizedMessage)
                // A failed manual update never replaces feeds that are already shown.
                if (synchronousState !is FeedSuccess) {
                    setState(FeedFailure(
                        Type.RESPONSE_FAILED,
                        responseMessage = it.localizedMessage
                    ))
                }
            }
        })
    }

    private fun handleUpdate(response: Response) {
        // 304 means the cached body is still current, so state is left as it is.
        if (response.code == 304) {
            App.getLog().d("CatalogFeed got 304")
            response.close()
            return
        } else if (!response.isSuccessful) {
            setState(FeedFailure(
                Type.RESPONSE_UNSUCCESSFUL,
                response.code,
                if (response.message.isNotEmpty()) response.message else HttpUtils.httpStatusFromCode(response.code)
            ))
            response.close()
            return
        }
        val rawJson = response.body?.string()
        response.close()

        // Skipping only applies once a FeedSuccess exists, so an identical body after a failure is
        // still parsed and emitted.
        if (synchronousState is FeedSuccess && rawJson?.hashCode() == responseHash) {
            // Don't do anything if the response body hasn't changed.
            App.getLog().d("CatalogFeed unchanged")
            return
        }

        // Default when the body is null, or the JSON yields no feed references.
        var state: FeedResult = FeedFailure(
            Type.NO_FEEDS
        )

        rawJson?.let {
            // Stored before parsing, so a body that parses to no feeds still counts as handled for
            // the next comparison.
            responseHash = it.hashCode()

            val json = JSONUtils.parse(it)
            val feedRefs = FeedReference.feedsFromJSON(
                URLUtils.URLWithString(response.request.url.toString()),
                json
            )
            val metadata = json.optJSONObject("metadata")
            if (!feedRefs.isNullOrEmpty()) {
                // A missing "metadata" object becomes an empty JSONObject, never null.
                state = FeedSuccess(feedRefs, metadata ?: JSONObject())
            }
        }

        setState(state)
    }

    private fun setState(state: FeedResult) {
        // State changes are applied on the main thread.
        Handler(Looper.getMainLooper()).post {
            synchronousState = state

            _state.value = state

            // Runs on every emission, including forceRefresh, not only on content changes.
            App.getAuth().storeRefreshProducts()
            FeedReference.refreshSettingsFeedOrder()

            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    /* Forces the state to be emitted again. */
    fun forceRefresh() {
        // Does nothing before the first state has been set.
        _state.value?.let {
            setState(it)
        }
    }

    /**
     * Retrieves synchronously or asynchronously a feed reference based on the provided identifier.
     * It allows passing in null identifiers, which calls back immediately with null.
     */
    fun getFeedByFeedId(feedId: String?, onCompletion: IRunnableWith<FeedReference?>) {
        feedId ?: run {
            onCompletion.run(null)
            return
        }

        val observer = object: Observer<FeedResult> {
            override fun onChanged(value: FeedResult) {
                value.fold({ success ->
                    onCompletion.run(success.filter { it.identifier == feedId }.firstOrNull())
                    // Removes itself after the first value, so each call gets exactly one
                    // callback; if state is already set, observeForever delivers it immediately.
                    _state.removeObserver(this)
                }, { _ ->
                    onCompletion.run(null)
                    _state.removeObserver(this)
                })
            }
        }
        // observeForever must be called on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Retrigger on UI thread.
            Handler(Looper.getMainLooper()).post {
                _state.observeForever(observer)
            }
        } else {
            _state.observeForever(observer)
        }
    }

    /**
     * Retrieves synchronously a feed reference based on the identifier provided, if there is any.
     */
    fun getFeedByFeedIdSynchronously(feedId: String): FeedReference? {
        // Reads the main-thread copy; returns null before the first state or on failure.
        return synchronousState?.filteredById(feedId)?.fold({
            it.firstOrNull()
        }, {
            null
        })
    }

    /**
     * This will get the active FeedReferences for a group.
     * This should only be done after the downloader has loaded the settings.
     */
    private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: IRunnableWith<List<FeedReference>>) {
        // A null group name completes immediately with an empty list.
        groupName?: run {
            onCompletion.run(emptyList())
            return
        }

        val observer = object: Observer<FeedResult> {
            override fun onChanged(value: FeedResult) {
                value.filteredByAuthorisedOrderedFeedsForGroup(groupName).fold({ feeds ->
                    onCompletion.run(feeds)
                    _state.removeObserver(this)
                }, { _ ->
                    onCompletion.run(emptyList())
                    _state.removeObserver(this)
                })
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Retrigger on UI thread.
            Handler(Looper.getMainLooper()).post {
                _state.observeForever(observer)
            }
        } else {
            _state.observeForever(observer)
        }
    }

    /**
     * This will get the active FeedReferences for a group.
     * This should only be done after the downloader has loaded the settings.
     */
    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> {
        // Resumes exactly once because the observer removes itself after the first value.
        return suspendCoroutine { continuation ->
            getFilteredAuthorisedOrderedFeedsForGroup(groupName, IRunnableWith { continuation.resume(it) })
        }
    }
}
