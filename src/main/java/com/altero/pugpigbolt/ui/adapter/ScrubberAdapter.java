/*
 * Drives a strip of story thumbnails, each with a label, and draws a highlight on the selected
 * one. The label is a running page number when no story has a short title; otherwise each story
 * shows its short title. Thumbnails load asynchronously from BoltBundle.activeBundle at the
 * measured view size and are kept in a small cache keyed by url. A tap moves the highlight at once
 * and tells the listener 250 ms later. setItems and selectStory let the host change the list and
 * the selection from outside.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder> {
    List<Story> items = new ArrayList<>();
    /**
     * Page number per position, -1 for a hidden number, or null when titles are shown. Rebuilt on
     * every setItems.
     */
    int[] pageNumberMap;
    /**
     * Holds at most ten thumbnails and evicts the least recently used. Reached only through the
     * synchronized getter and setter.
     */
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(10);
    /**
     * Position that gets the highlight; setSelectedPosition refreshes the old and new rows when it
     * changes.
     */
    int selectedPosition = 0;
    private final RecyclerView recyclerView;

    final IRunnableWith2<Story, Integer> onItemSelected;
    private final Drawable placeholderDrawable;

    public ScrubberAdapter(RecyclerView recyclerView, final IRunnableWith2<Story, Integer> onItemSelected) {
        super();
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
        placeholderDrawable = App.getTheme().getNavigator_placeholder_image();
    }

    @NonNull
    @Override
    public ScrubberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrubberAdapter.ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;
        final ImageView placeHolderImage;
        final FrameLayout selectedHighlight;
        final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();

        public ViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_scrubber_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            this.titleFontStyle.apply(title, 12);

            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        public void onBind(Story story, int position) {
            final boolean isSelected = (position == selectedPosition);
            final int spacing = Display.dpToPixels(10);
            // Only the first item gets start padding and every item gets end padding, giving 10 dp
            // gaps and equal margins at both ends.
            itemView.setPaddingRelative(position == 0 ? spacing : 0, 0, spacing, 0);

            if (ScrubberAdapter.this.pageNumberMap != null) {
                int pageNumber = ScrubberAdapter.this.pageNumberMap[position];
                title.setText(this.titleFontStyle.transform(Integer.toString(pageNumber)));
                // INVISIBLE keeps a skipped story's label space, so items stay aligned with the
                // numbered ones.
                title.setVisibility(pageNumber < 0 ? View.INVISIBLE : View.VISIBLE);
            } else {
                String text = story.getShortTitle();
                if (text ==  null) {
                    text = "";
                }
                title.setText(this.titleFontStyle.transform(text));
                title.setVisibility(View.VISIBLE);
            }

            selectedHighlight.setBackground(isSelected ? new ColorDrawable(App.getTheme().getNavigator_selected_tint_colour()) : null);

            placeHolderImage.setImageDrawable(placeholderDrawable);
            itemView.setSelected(isSelected);

            final String imageUrl = story.getThumbnailUrl();
            Drawable cachedDrawable = getCachedDrawable(imageUrl);
            if (cachedDrawable == null) {
                // On a cache miss, the image is cleared and tagged with the url. The tag is how
                // the load callback tells whether this recycled view still shows the same story.
                image.setImageDrawable(null);
                image.setTag(imageUrl);
                image.setContentDescription(null);
                if (!TextUtils.isEmpty(imageUrl)) {
                    image.setContentDescription(story.getTitle());
                    image.post(() -> {
                        // Posting defers sizing until the view has been laid out. A height of 0,
                        // or one not below the screen's minor size, falls back to the
                        // placeholder's intrinsic size.
                        Size thumbSize = (image.getHeight() > 0) && (image.getHeight() < App.getDevice().getScreenMinorSize()) ? new Size(image.getWidth(), image.getHeight()) : new Size(placeholderDrawable.getIntrinsicWidth(), placeholderDrawable.getIntrinsicHeight());
                        BoltBundle.activeBundle.getBitmapDrawable(imageUrl, thumbSize, (drawable) -> {
                            // A result for a view since rebound to another url is dropped and not
                            // cached. A null drawable leaves the image empty.
                            if (imageUrl.equals(image.getTag()) && (drawable != null)) {
                                image.setImageDrawable(drawable);
                                putCachedDrawable(imageUrl, drawable);
                            }
                        });
                    });
                }
            } else {
                image.setTag(imageUrl);
                image.setImageDrawable(cachedDrawable);
            }

            if (onItemSelected != null) {
                // Captures this bind's story and position. setItems rebinds every row through
                // notifyDataSetChanged, so the captured values match the current list.
                itemView.setOnClickListener((view) -> {
                    ScrubberAdapter.this.onItemSelected(story, position);
                });
            }
        }
    }

    /**
     * Returns null at the first story with a short title, so a single titled story switches the
     * whole strip to titles. Otherwise numbers count from 1 across stories whose style does not
     * skip them. Example: normal, skip, normal gives [1, -1, 2].
     */
    private static int[] computePageNumberMap(List<Story> items) {
        int pageNumber = 1;

        int[] result = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Story story = items.get(i);

            if (story.getShortTitle() != null) {
                return null;
            }

            if (story.getNavigatorStyle().skipPageNumber) {
                result[i] = -1;
            } else {
                result[i] = pageNumber++;
            }
        }

        return result;
    }

    /**
     * selectedIndex is taken without a range check. With scrollToSelectedItem set, the layout
     * manager jumps to it after the refresh is requested.
     */
    public void setItems(List<Story> items, int selectedIndex, boolean scrollToSelectedItem){
        this.items = items;
        this.selectedPosition = selectedIndex;
        this.pageNumberMap = computePageNumberMap(items);
        notifyDataSetChanged();

        if (scrollToSelectedItem) {
            scrollToSelectedItem();
        }
    }

    /**
     * Matches by absolute url and selects and scrolls to the first match. A null story or no match
     * leaves the selection unchanged.
     */
    public void selectStory(Story story) {
        if (story != null) {
            final String absoluteUrl = story.getAbsoluteUrl();

            for (int i = 0; i < items.size(); i++) {
                if (absoluteUrl.equals(items.get(i).getAbsoluteUrl())) {
                    selectItem(i);
                    return;
                }
            }
        }
    }

    private void selectItem(int index) {
        setSelectedPosition(index);
        scrollToSelectedItem();
    }

    private void scrollToSelectedItem() {
        if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) {
            recyclerView.getLayoutManager().scrollToPosition(selectedPosition);
        }
    }

    /**
     * The highlight moves immediately and the listener runs 250 ms later through the RecyclerView.
     * Without a RecyclerView, the listener is never called.
     */
    private void onItemSelected(Story story, int position) {
        setSelectedPosition(position);

        if (recyclerView == null) {
            return;
        }

        // Notify the listener after a short delay
        recyclerView.postDelayed(() -> {
            onItemSelected.run(story, position);
        }, 250);
    }

    private void setSelectedPosition(int index) {
        // Refreshes the old row to remove its highlight and the new row to draw it; does nothing
        // when the index is unchanged.
        if (selectedPosition != index) {
            notifyItemChanged(selectedPosition);
            selectedPosition = index;
            notifyItemChanged(selectedPosition);
        }
    }

    /**
     * Synchronized on the adapter like the getter, so a cache read and a cache write never run at
     * the same time.
     */
    private synchronized void putCachedDrawable(String url, Drawable drawable) {
        cachedDrawables.put(url, drawable);
    }

    private synchronized Drawable getCachedDrawable(String url) {
        return cachedDrawables.get(url);
    }
}
