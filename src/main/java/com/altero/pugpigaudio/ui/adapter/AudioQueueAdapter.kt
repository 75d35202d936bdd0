/*
 * Holds its own copies of the history and up-next lists, replaced whole by setMediaItems, and maps
 * adapter positions onto them around the header. An ItemTouchHelper lets the user drag up-next
 * tracks by their handle or swipe them away. The list changes locally at once. A removal goes to
 * onRemoveMediaItem at once, a drag to onMoveMediaItem once, when the track is dropped, and both
 * get playlist indices.
 */
package com.altero.pugpigaudio.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioEmptyQueueBinding
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.StringUtils

/**
 * The full player's track list: the history (tracks before the current one), the queue header,
 * then the tracks up next, or the empty-queue message when nothing is up next.
 *
 * The header stands where the current track stands in the player's playlist, so a track's
 * adapter position is also its index in the playlist.
 */
class AudioQueueAdapter(
    private val onClickMediaItem: (mediaItem: MediaItem) -> Unit,
    private val headerEventListener: QueueHeaderViewHolder.EventListener,
    private val onMoveMediaItem: (fromIndex: Int, toIndex: Int) -> Unit,
    private val onRemoveMediaItem: (index: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var history: List<MediaItem> = emptyList()
    /**
     * A mutable copy, so drags and swipes can change it before the player's new queue arrives.
     */
    private var upNext = ArrayList<MediaItem>()
    /**
     * Shared by every track row and holds at most 20 bitmaps, since LruCache counts each entry as
     * 1 by default.
     */
    private val bitmapCache = LruCache<String, Bitmap>(BITMAP_CACHE_SIZE)

    /**
     * Both span one drag gesture, from its first onMove to clearView, and are NO_POSITION
     * otherwise.
     */
    private var dragFromIndex = RecyclerView.NO_POSITION
    private var dragToIndex = RecyclerView.NO_POSITION

    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            // Only tracks up next can be reordered or swiped away.
            if (viewHolder.itemViewType == VIEW_TYPE_QUEUE) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
            } else 0

        // Dragging starts from the handle only.
        override fun isLongPressDragEnabled() = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Refusing other targets keeps a dragged track below the header and out of the
            // history.
            if (target.itemViewType != VIEW_TYPE_QUEUE) return false
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            // Only the first move of a drag sets the start, so dragging from 5 through 4 to 3 ends
            // with from 5 and to 3.
            if (dragFromIndex == RecyclerView.NO_POSITION) dragFromIndex = from
            // An adapter position minus the history and the header gives the up-next index: with
            // two history tracks, position 3 is upNext[0].
            dragToIndex = to
            upNext.add(to - history.size - 1, upNext.removeAt(from - history.size - 1))
            notifyItemMoved(from, to)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.bindingAdapterPosition
            upNext.removeAt(position - history.size - 1)
            notifyItemRemoved(position)
            // The header's count and the empty message follow the shortened list.
            notifyItemChanged(history.size)
            // When the last track up next goes, the empty row takes its place, so the item count
            // stays at history.size + 2.
            if (upNext.isEmpty()) notifyItemInserted(history.size + 1)
            // The adapter position is the track's playlist index, as the header stands in for the
            // current track.
            onRemoveMediaItem(position)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // The player is told once the track is dropped, as its new queue refreshes the list.
            if (dragFromIndex != RecyclerView.NO_POSITION && dragFromIndex != dragToIndex) {
                // One call per drag, carrying the start and final positions, which are playlist
                // indices.
                onMoveMediaItem(dragFromIndex, dragToIndex)
            }
            dragFromIndex = RecyclerView.NO_POSITION
            dragToIndex = RecyclerView.NO_POSITION
        }
    })

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.adapter = this
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setMediaItems(history: List<MediaItem>, upNext: List<MediaItem>) {
        this.history = history
        // Copied, so later swipes and drags never change the caller's list.
        this.upNext = ArrayList(upNext)
        notifyDataSetChanged()
    }

    /**
     * With two history tracks and nothing up next: 2 + 1 + 1 = 4 rows, the last being the empty
     * message.
     */
    override fun getItemCount() = history.size + 1 + upNext.size.coerceAtLeast(1)

    override fun getItemViewType(position: Int) = when {
        position < history.size -> VIEW_TYPE_HISTORY
        position == history.size -> VIEW_TYPE_HEADER
        // A row after the header is the empty message only while nothing is up next, and then it
        // is the single row at history.size + 1.
        upNext.isEmpty() -> VIEW_TYPE_EMPTY
        else -> VIEW_TYPE_QUEUE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> QueueHeaderViewHolder(
                headerEventListener,
                DataBindingUtil.inflate<ViewAudioHeaderQueueBinding>(inflater, R.layout.view_audio_header_queue, parent, false)
            )
            VIEW_TYPE_EMPTY -> EmptyQueueViewHolder(
                DataBindingUtil.inflate(inflater, R.layout.view_audio_empty_queue, parent, false)
            )
            else -> AudioItemViewHolder(
                DataBindingUtil.inflate<ViewAudioItemBinding>(inflater, R.layout.view_audio_item, parent, false),
                onClickMediaItem
            ).also { holder ->
                holder.itemView.findViewById<View>(R.id.handle).setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) itemTouchHelper.startDrag(holder)
                    // Returning false leaves the touch to other handlers, while ACTION_DOWN on the
                    // handle is enough to start the drag.
                    false
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // History rows and up-next rows share AudioItemViewHolder and the same bitmap cache; the
        // header gets the up-next list for its count.
        when (holder) {
            is QueueHeaderViewHolder -> holder.onBind(upNext)
            is AudioItemViewHolder -> holder.onBind(
                if (position < history.size) history[position] else upNext[position - history.size - 1],
                bitmapCache
            )
            is EmptyQueueViewHolder -> holder.onBind()
        }
    }

    private class EmptyQueueViewHolder(private val binding: ViewAudioEmptyQueueBinding) : RecyclerView.ViewHolder(binding.root) {
        fun onBind() {
            binding.setTheme(App.getTheme())
            binding.emptyQueueMessage.text = StringUtils.getLocalisableString(R.string.audioplayer_tracklist_notracks_title)
        }
    }

    companion object {
        // Types 0 and 1 are the ones AudioItemViewHolder tells apart.
        const val VIEW_TYPE_HISTORY = 0
        const val VIEW_TYPE_QUEUE = 1
        const val VIEW_TYPE_HEADER = 2
        const val VIEW_TYPE_EMPTY = 3

        private const val BITMAP_CACHE_SIZE = 20
    }
}
