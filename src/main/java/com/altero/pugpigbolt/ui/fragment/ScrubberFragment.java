/*
 * Shows a bottom sheet where the user scrubs sideways through a list of stories and picks one,
 * with an optional row of section buttons above the list. setItems stores the stories and a
 * default position, then rebuilds both the adapter and the button row; when the view is created
 * later, onCreateView rebuilds them from the stored values. Tapping a story reports it to the
 * EventListener and closes the sheet. A scroll listener keeps the section row in step with the
 * list: when the leading fully visible story's section button is not fully on screen, the row
 * scrolls to it, jumping right after a reload and animating otherwise.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScrubberFragment extends BottomSheetDialogFragment {

    /**
     * Starts empty rather than null so updatePadding and both populate methods can run before
     * setItems is called.
     */
    private List<Story> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout sectionsView;
    private HorizontalScrollView sectionScrollView;
    private ScrubberAdapter adapter;
    private EventListener eventListener;
    private int defaultPosition;
    /**
     * Scroll state of the layout manager, saved in setItems when the default position is unchanged
     * and restored by populateAdapter in its place.
     */
    private Parcelable recyclerViewState;
    /**
     * Section of the current story; cleared when the default position changes and set by a section
     * button click.
     */
    private String selectedSection = null;
    /**
     * Set by both populate methods so the next scroll-driven move of the section row jumps instead
     * of animating; the scroll listener clears it after one jump.
     */
    public boolean reloadingPages;
    private ObjectAnimator sectionAnimator;
    /**
     * Target of the running animator, which lets the scroll listener avoid restarting an animation
     * already heading to the same x.
     */
    private int sectionAnimatorTargetX;

    /**
     * One button per distinct non-empty section, keyed by section name, added in order of each
     * section's first story.
     */
    final HashMap<String, MaterialButton> sectionButtons = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_scrubber, container, false);

        sectionScrollView = layout.findViewById(R.id.section_scroll_view);
        sectionsView = layout.findViewById(R.id.sections_view);
        // setItems may run before the view exists, so both populate calls here rebuild from
        // whatever items are already stored.
        populateSectionScrollView();

        recyclerView = layout.findViewById(R.id.page_recyclerview);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new ScrubberAdapter(recyclerView, this::onItemSelected);
        recyclerView.setAdapter(adapter);

        populateAdapter();
        layout.setBackgroundColor(App.getTheme().getNavigator_background_colour());

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView is null until onCreateView has returned, so padding can only be set from here
        // on.
        updatePadding();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sectionAnimator = null;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        onShow();
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // Unlike the other two show overloads, this one tells the listener about the open before
        // the fragment is added to the transaction.
        onShow();
        return super.show(transaction, tag);
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        super.showNow(manager, tag);
        onShow();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        onClose();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onClose();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // Opens fully expanded and full width instead of at the default peek height and width.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    private void onItemSelected(Story item, int position) {
        if (eventListener != null) {
            eventListener.onScrubberItemSelected(item, position);
        }

        // dismiss also reports onScrubberClose, so a selection is followed by a close event.
        dismiss();
    }

    private void onShow() {
        if (eventListener != null) {
            eventListener.onScrubberOpen();
        }
    }

    private void onClose() {
        if (eventListener != null) {
            eventListener.onScrubberClose();
        }
    }

    private void updatePadding() {
        View view = getView();
        if (view != null) {
            int dp10 = Display.dpToPixels(10);
            // 10dp top and bottom padding only when there are stories; an empty list leaves no
            // padding at all.
            view.setPaddingRelative(0, items.isEmpty() ? 0 : dp10, 0, items.isEmpty() ? 0 : dp10);
        }
    }

    public void setItems(List<Story> items, int position) {
        this.items = items;
        updatePadding();

        // A new default position drops the chosen section and saved scroll, so the adapter starts
        // at the new story. The same position keeps the user's scroll: two calls with position 3
        // snapshot the offset on the second call and restore it after refilling.
        if (defaultPosition != position) {
            defaultPosition = position;
            selectedSection = null;
            recyclerViewState = null;
        } else if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        populateAdapter();
        populateSectionScrollView();
    }

    private void populateAdapter() {
        // Skips when the view is not created, the list is empty, or the position is out of range,
        // for example position 5 with 5 items.
        if (adapter == null || items.isEmpty() || defaultPosition >= items.size()) {
            return;
        }
        reloadingPages = true;
        Story currentItem = items.get(defaultPosition);
        // populateSectionScrollView runs after this in setItems and uses this section to pick
        // which button is selected.
        selectedSection = currentItem.getSection();
        boolean recyclerViewStateExists = recyclerView != null && recyclerView.getLayoutManager() != null && recyclerViewState != null;
        // indexOf returns the first equal story, which matches defaultPosition unless an equal
        // story comes earlier. The last flag is true only when there is no saved scroll state to
        // restore.
        adapter.setItems(items, items.indexOf(currentItem), !recyclerViewStateExists);
        if (recyclerViewStateExists) {
            // Restored after the adapter is refilled so the saved offset applies to the new items.
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    private void populateSectionScrollView() {
        if (sectionsView == null) {
            return;
        }
        reloadingPages = true;
        sectionsView.removeAllViews();
        sectionButtons.clear();
        BoltTheme theme = App.getTheme();
        Context context = getContext();
        // The buttons were already cleared above, so hiding the row leaves no stale buttons when
        // the theme turns the picker off, the fragment has no context, or there are no stories.
        if (!theme.isNavigator_sectionpicker_visible() || context == null || items.isEmpty()) {
            sectionScrollView.setVisibility(View.GONE);
            return;
        }
        sectionScrollView.setVisibility(View.VISIBLE);
        final Typeface typeface = theme.getNavigator_sectionpicker_font();
        final int dp10 = Display.dpToPixels(10);
        final int dp5 = Display.dpToPixels(5);
        // Index 0 is the unselected state and index 1 the selected one; the three colour arrays
        // below use the same order.
        final int[][] states = new int[][]{new int[]{-android.R.attr.state_selected}, new int[]{android.R.attr.state_selected}};
        final int[] backgrounds = new int[] {theme.getNavigator_sectionpicker_section_background_colour(), theme.getNavigator_sectionpicker_selected_section_background_colour()};
        final int[] textColors = new int[] {theme.getNavigator_sectionpicker_section_text_colour(), theme.getNavigator_sectionpicker_selected_section_text_colour()};
        final int[] strokeColors = new int[] {theme.getNavigator_sectionpicker_section_border_colour(), theme.getNavigator_sectionpicker_selected_section_border_colour()};
        // Picks the first story in the selected section, falling back to the story at
        // defaultPosition, or null when that index is out of range. With a section set, this is
        // that section's first story and not necessarily the default story.
        final Story currentItem = items.stream()
                .filter(item -> !TextUtils.isEmpty(selectedSection) && selectedSection.equals(item.getSection()))
                .findFirst()
                .orElseGet(() -> defaultPosition < items.size() ? items.get(defaultPosition) : null);
        selectedSection = currentItem == null ? null : currentItem.getSection();
        for (Story item : items) {
            final String section = item.getSection();
            if (TextUtils.isEmpty(section)) {
                continue;
            }
            // Later stories in a section reuse its button. This matters when currentItem came from
            // the defaultPosition fallback: if it is the third story of a section whose button
            // already exists, that button is marked selected here.
            if (sectionButtons.containsKey(section)) {
                if (item == currentItem) {
                    sectionButtons.get(section).setSelected(true);
                }
                continue;
            }
            MaterialButton chip = new MaterialButton(context, null, R.attr.boltOutlineButton);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, dp5);
            // Only the first button gets a start margin, giving 10dp at both ends of the row and
            // 10dp between buttons.
            if (sectionButtons.isEmpty()) {
                params.setMarginStart(dp10);
            }
            params.setMarginEnd(dp10);
            chip.setLayoutParams(params);
            chip.setMinimumWidth(0);
            chip.setMinWidth(0);
            chip.setMaxWidth(Integer.MAX_VALUE);
            chip.setSingleLine(true);
            chip.setAllCaps(false);
            chip.setText(section);
            chip.setSelected(item == currentItem);
            // item is the first story of this section, so a click moves the adapter to that story;
            // the loop then leaves only this button selected.
            chip.setOnClickListener((view) -> {
                this.selectedSection = section;
                setCurrentPosition(item);
                App.getAnalytics().trackScrubberSectionSelected(section, item.getFeedId());
                final LinearLayout group = (LinearLayout) view.getParent();
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View child = group.getChildAt(i);
                    child.setSelected(view == child);
                }
            });
            // The theme radius is in dp; it is truncated to int before being converted to pixels.
            chip.setCornerRadius(Display.dpToPixels((int) theme.getNavigator_sectionpicker_corner_radius()));
            final BoltTheme.FontStyle fontStyle = theme.getNavigator_sectionpicker_fontstyle();
            fontStyle.transform(chip);
            fontStyle.apply(chip, 16);
            chip.setTypeface(typeface);
            chip.setTextColor(new ColorStateList(states, textColors));
            chip.setBackgroundTintList(new ColorStateList(states, backgrounds));
            chip.setStrokeColor(new ColorStateList(states, strokeColors));
            sectionsView.addView(chip);
            sectionButtons.put(section, chip);
        }
    }

    /**
     * Moves the section row so the button for the story at the leading edge of the list stays in
     * view.
     */
    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Last leading position handled, so the work below runs only when that position changes.
        int visibleItemIndex = RecyclerView.NO_POSITION;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (sectionButtons.isEmpty()) {
                return;
            }
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            int positionStart;
            // Once the list cannot scroll further forward (the direction flips for right-to-left),
            // the last fully visible story is used, so sections near the end can still be reached;
            // otherwise the first fully visible story is used.
            if (!recyclerView.canScrollHorizontally(LayoutDirectionUtils.isRtl() ? -1 : 1)) {
                positionStart = layoutManager.findLastCompletelyVisibleItemPosition();
            } else {
                positionStart = layoutManager.findFirstCompletelyVisibleItemPosition();
            }

            if (visibleItemIndex == positionStart) {
                return;
            }

            // Stored before the range check so NO_POSITION, when no item is fully visible, is not
            // rechecked on every scroll event.
            visibleItemIndex = positionStart;

            if (positionStart >= items.size() || positionStart < 0) {
                return;
            }
            final String viewSection = items.get(positionStart).getSection();
            if (TextUtils.isEmpty(viewSection)) {
                return;
            }
            final MaterialButton button = sectionButtons.get(viewSection);
            if (button == null) {
                return;
            }

            final Rect rect = new Rect();
            // A button partly clipped by the row has a visible rect smaller than its size and so
            // counts as not visible.
            final boolean isVisible = button.getGlobalVisibleRect(rect) && button.getHeight() == rect.height() && button.getWidth() == rect.width();
            if (isVisible) {
                return; // nothing to do, this button is already fully visible
            }
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // Left-to-right puts the button's left edge one margin from the row's start: left 240
            // with margin 10 gives 230. Right-to-left aligns its right edge with the row's right
            // edge: right 900, row width 400, margin 10 gives 510. Negative targets clamp to 0.
            final int scrollX = Math.max(LayoutDirectionUtils.isRtl()
                    ? (button.getRight() - sectionScrollView.getWidth() + params.getMarginEnd())
                    : (button.getLeft() - params.getMarginEnd()), 0);
            if (sectionScrollView.getScrollX() == scrollX) {
                return;
            }
            // After a reload the row jumps straight to the target and any running animation is
            // cancelled so it cannot pull the row back.
            if (reloadingPages) {
                if (sectionAnimator != null) {
                    sectionAnimator.cancel();
                    sectionAnimator = null;
                }
                sectionScrollView.setScrollX(scrollX);
                reloadingPages = false;
            } else {
                // Starts a 500 ms scroll unless one is already running toward the same x.
                if (sectionAnimator == null || !sectionAnimator.isRunning() || sectionAnimatorTargetX != scrollX) {
                    sectionAnimatorTargetX = scrollX;
                    sectionAnimator = ObjectAnimator.ofInt(sectionScrollView, "scrollX", sectionAnimatorTargetX).setDuration(500);
                    sectionAnimator.start();
                    return;
                }

            }
        }
    };

    public void setCurrentPosition(Story item) {
        // Before onCreateView has run there is no adapter and the call does nothing.
        if (adapter != null) {
            adapter.selectStory(item);
        }
    }

    public void setEventListener(EventListener listener) {
        // May be null; every callback site checks for null before calling.
        this.eventListener = listener;
    }

    public interface EventListener {
        void onScrubberOpen();
        void onScrubberClose();
        void onScrubberItemSelected(Story story, int position);
    }
}
