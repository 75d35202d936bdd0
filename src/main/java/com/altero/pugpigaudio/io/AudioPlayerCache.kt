/*
 * Owns the Media3 SimpleCache and its database: AudioDownloadManager writes downloads into the
 * cache, and the player reads through playbackDataSourceFactory. initialise must run before either
 * of these, because reading a lateinit field that is still unset throws, and
 * playbackDataSourceFactory reads cache. The offline switch is kept in a preferences file of its
 * own.
 */
package com.altero.pugpigaudio.io

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.altero.pugpigbolt.App
import java.io.File

/**
 * The on-disk store of downloaded audio, which the player reads before the network, and the
 * "available offline" setting.
 */
@OptIn(UnstableApi::class)
object AudioPlayerCache {
    private const val AVAILABLE_OFFLINE = "availableOffline"

    lateinit var databaseProvider: StandaloneDatabaseProvider
        private set
    lateinit var cache: SimpleCache
        private set

    /**
     * A cache folder can be open once per process, so a second start releases the first cache.
     */
    @JvmStatic
    fun initialise() {
        if (::cache.isInitialized) cache.release()
        val context = App.getContext()
        databaseProvider = StandaloneDatabaseProvider(context)
        // The folder is under filesDir, and NoOpCacheEvictor never deletes entries, so stored
        // audio stays until its download is removed.
        cache = SimpleCache(File(context.filesDir, "audio"), NoOpCacheEvictor(), databaseProvider)
    }

    /**
     * Off until writeAvailableOffline(true) is called.
     */
    @JvmStatic
    fun getAvailableOfflineEnabled() = preferences().getBoolean(AVAILABLE_OFFLINE, false)

    @JvmStatic
    fun writeAvailableOffline(enabled: Boolean) = preferences().edit().putBoolean(AVAILABLE_OFFLINE, enabled).apply()

    /**
     * Fetches audio from the web or a local file.
     */
    fun upstreamDataSourceFactory(): DataSource.Factory = DefaultDataSource.Factory(App.getContext())

    /**
     * Plays downloaded audio from the cache and streams the rest without storing it, so only
     * downloads fill the cache.
     */
    fun playbackDataSourceFactory(): DataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstreamDataSourceFactory())
        .setCacheWriteDataSinkFactory(null)

    /**
     * A separate "AudioPlayerCache" file, not the UserDefaults store.
     */
    private fun preferences() = App.getContext().getSharedPreferences("AudioPlayerCache", Context.MODE_PRIVATE)
}
