package com.altero.pugpigbolt.util

import android.os.Bundle
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Key-value store that persists its contents automatically. Writes are throttled so the disk operations
 * are not excessive.
 *
 * This class does NOT provide a concurrent map solution. Items are persisted to disk offline, while
 * the store is kept in memory at all times.
 *
 * @constructor
 *
 * @param path File File path to use for the persistent store. The file does not need to exist.
 */
class PersistentKVStore(val path: File) {

    /**
     * Replaced by the background load in init. Reads and writes must wait on isStoreReady first.
     */
    private var jsonStore: JSONObject = JSONObject()
    private val isStoreReady: ConditionVariable = ConditionVariable()
    private val lock = ReentrantLock()
    private val isWriteScheduled: AtomicBoolean

    companion object {
        const val KeyKey = "Key"
        const val KeyValue = "Value"
    }

    /**
     * Loading runs off the calling thread. A missing, unreadable or malformed file starts an empty
     * store, and isStoreReady is always opened.
     */
    init {
        App.INSTANCE.backgroundExecutor.execute {
            val data = try {
                FileInputStream(path).readBytes().toString(Charsets.UTF_8)
            } catch (e: IOException) {
                "{}"
            }
            jsonStore = JSONUtils.parse(data)
            isStoreReady.open()
        }
        isWriteScheduled = AtomicBoolean(false)
    }

    /**
     * Retrieves a value for the given key.
     *
     * Blocks the calling thread while the store is loaded. Sets the given key's last access time to
     * the current epoch time.
     *
     * @param key String Key to be retrieved
     * @return a String value, or null if not found.
     */
    fun get(key: String): String? {
        // Waits until the initial load has finished. Calling this on the main thread can stall it
        // while the file is read.
        isStoreReady.block()
        lock.withLock {
            // Each entry is an object holding "value" and "lastAccessedEpoch". Reading refreshes
            // the timestamp, so even a get schedules a disk write.
            return jsonStore.optJSONObject(key)?.let { keyInfo ->
                keyInfo.put("lastAccessedEpoch", System.currentTimeMillis())
                jsonStore.put(key, keyInfo)
                schedulePersist()
                keyInfo.getString("value")
            }
        }
    }

    /**
     * Sets / removes a stored key-value pair.
     *
     * To remove a value, provide a null value. If the value exists, the key's last access time is set to
     * the current epoch time.
     *
     * Blocks the calling threads while the store is loaded.
     *
     * @param key String Key to be set
     * @param value String value to be set. null to remove the key-value pair.
     */
    fun set(key: String, value: String?) {
        isStoreReady.block()
        lock.withLock {
            if (value == null) {
                jsonStore.remove(key)
            } else {
                val keyInfo = JSONObject()
                keyInfo.put("value", value)
                keyInfo.put("lastAccessedEpoch", System.currentTimeMillis())
                jsonStore.put(key, keyInfo)
            }
            schedulePersist()
        }
        // The broadcast is posted to the main thread after the lock is released. A null value
        // means the key was removed.
        App.runOnMainThread {
            val bundle = Bundle()
            bundle.putString(KeyKey, key)
            bundle.putString(KeyValue, value)
            AppBroadcastReceiver.sendBroadcast(
                LocalBroadcastManager.getInstance(App.getContext()),
                AppBroadcastReceiver.Action.KeyStoreWritten,
                bundle,
            )
        }
    }

    private fun schedulePersist() {
        // Only the first change in a window schedules a write. Later changes within the same 3000
        // ms are included in that write.
        if (isWriteScheduled.compareAndSet(false, true)) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                // Cleared before serialising, so changes made during the write schedule a fresh
                // persist and are not lost.
                isWriteScheduled.set(false)

                App.INSTANCE.backgroundExecutor.execute {
                    // The snapshot is taken under the lock, but the disk write happens outside it
                    // so callers are not blocked by I/O.
                    val data = lock.withLock {
                        jsonStore.toString().encodeToByteArray()
                    }
                    path.writeAtomically(data)
                }
            }, 3000)
        }
    }
}
