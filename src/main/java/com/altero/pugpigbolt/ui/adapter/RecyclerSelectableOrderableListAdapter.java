/*
 * Shows checkable labels that the user reorders by long-press dragging up or down and toggles by
 * tapping, with at least one row always left checked. Labels, values and checked flags are three
 * parallel lists owned by the caller and changed in place. All three are swapped on every move so
 * they stay aligned. SimpleItemTouchHelperCallback turns drag steps into onItemMove calls. It also
 * tells the dragged row's ItemTouchHelperViewHolder when the drag starts and ends, so the row can
 * tint and then restore its background.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;

import java.util.Collections;
import java.util.List;

public class RecyclerSelectableOrderableListAdapter extends RecyclerView.Adapter<RecyclerSelectableOrderableListAdapter.ItemViewHolder> {

    public final String tag;
    public final List<String> items;
    /**
     * Not displayed; reordered with items so the caller can read the values in the order the user
     * chose.
     */
    public final List<String> values;
    /**
     * One flag per item, read on bind and flipped by taps. Must be the same length as items and
     * values.
     */
    public final List<Boolean> itemsChecked;
    private final Context context;
    private final Typeface typeFace;
    private final int textColour;
    private final int textBackgroundColour;
    private final ItemTouchHelper reorderTouchHelper;
    public RecyclerSelectableOrderableListAdapter(Context context, RecyclerView recyclerView, String tag, List<String> items, List<String> values, List<Boolean> itemsChecked, Typeface typeFace, int textColour, int textBackgroundColour) {
        this.context = context;
        this.tag = tag;
        this.items = items;
        this.values = values;
        this.itemsChecked = itemsChecked;
        this.textColour = textColour;
        this.typeFace = typeFace;
        this.textBackgroundColour = textBackgroundColour;

        // Creating and attaching the helper here means constructing the adapter is enough to
        // enable drag reordering on recyclerView.
        reorderTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this));
        reorderTouchHelper.attachToRecyclerView(recyclerView);
    }

    @NonNull
    @Override public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_multi_line, parent, false);
        return new ItemViewHolder(rowView, context, textBackgroundColour);
    }

    /**
     * Theme tint and row colour come from App.getTheme on every bind, after the holder's
     * constructor has set the selectable background.
     */
    @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.textView.setText(items.get(position));
        holder.textView.setTextColor(textColour);
        holder.textView.setTypeface(typeFace);
        holder.textView.setCheckMarkTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_tint_colour()));
        holder.textView.setBackgroundColor(App.getTheme().getSettings_list_row_backgroundColour());
        holder.textView.setChecked(itemsChecked.get(position));

        // At least one item must stay checked
        holder.textView.setOnClickListener(view -> {
            // The position is read at click time rather than captured at bind, since drags move
            // rows without rebinding them.
            int indexRow = holder.getAdapterPosition();
            boolean isChecked = itemsChecked.get(indexRow);
            // Unchecking is refused when this row is the only checked one; checking is always
            // allowed. Example: with flags [true, false], tapping row 0 does nothing, and tapping
            // row 1 gives [true, true].
            if (!isChecked || hasEnoughCheckedItems()) {
                itemsChecked.set(indexRow, !isChecked);
                holder.textView.setChecked(itemsChecked.get(indexRow));
            }
        });
    }

    /**
     * Holds one CheckedTextView and remembers the theme's selectable background resource, so it
     * can be set back after a drag.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        final CheckedTextView textView;
        final int backgroundResourceId;
        final int textBackgroundColour;
        ItemViewHolder(View itemView, Context context, int textBackgroundColour) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            backgroundResourceId = typedValue.resourceId;
            textView.setBackgroundResource(backgroundResourceId);
            textView.setClickable(true);
            textView.setFocusable(true);

            this.textBackgroundColour = textBackgroundColour;
        }

        @Override public void onItemSelected() {
            // While dragged, the row is filled with the background colour at alpha 200 of 255, so
            // it is slightly see-through.
            itemView.setBackgroundColor(Color.argb(200, Color.red(textBackgroundColour), Color.green(textBackgroundColour), Color.blue(textBackgroundColour)));
        }

        @Override public void onItemClear() {
          itemView.setBackgroundResource(backgroundResourceId);
          itemView.setBackgroundColor(textBackgroundColour);
        }
    }

    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final RecyclerSelectableOrderableListAdapter mAdapter;
        SimpleItemTouchHelperCallback(RecyclerSelectableOrderableListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Vertical drags only; the swipe flags are 0, matching isItemViewSwipeEnabled.
            final int dragFlags = (ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            return makeMovementFlags(dragFlags, 0);
        }

        @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Rows of different view types never swap. This adapter uses a single view type, so
            // the check always passes here.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            AppUtils.vibrate();
            return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // We don't support swiping
        }

        /**
         * Dragging starts with a long press anywhere on a row; no handle is needed.
         */
        @Override public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // We only want the active item
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder) {
                    RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder itemViewHolder = (RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }

            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Runs once the drag and its settle animation finish, returning the row to its normal
            // background.
            super.clearView(recyclerView, viewHolder);

            if (viewHolder instanceof RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder) {
                RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder itemViewHolder = (RecyclerSelectableOrderableListAdapter.ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }

    /**
     * Swaps all three lists together, so index i still describes one row, then reports the move.
     * Always returns true, so the helper keeps following the drag.
     */
    boolean onItemMove(int source, int target) {
        Collections.swap(items, source, target);
        Collections.swap(values, source, target);
        Collections.swap(itemsChecked, source, target);
        notifyItemMoved(source, target);
        return true;
    }

    /**
     * Returns true as soon as a second checked flag is found, and false for zero or one.
     */
    private boolean hasEnoughCheckedItems() {
        int itemsCheckedCount = 0;
        for (boolean isItemChecked : itemsChecked) {
            if (isItemChecked) {
                itemsCheckedCount++;
                if (itemsCheckedCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Our interface with helpers wishing to be notified when a view has been moved or first interacted with
     */
    public interface ItemTouchHelperViewHolder {

        /**
         * Signal that the item has been first interacted with by the user (i.e. the element has been touched)
         */
        void onItemSelected();

        /**
         * Signal that the item is now clear (i.e. the user has taken their finger off it)
         */
        void onItemClear();
    }
}
