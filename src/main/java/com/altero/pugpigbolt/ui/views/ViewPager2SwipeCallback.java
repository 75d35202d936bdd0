/*
 * Turns ViewPager2 page-change events into swipe and visibility callbacks for subclasses.
 * Scroll-state changes set a dragging flag, and onPageSelected reads that flag to decide whether a
 * selection was a user swipe. Both onPageSelected and onPageScrolled pass into setVisiblePosition.
 * That method keeps the one visible position and reports the page that stopped being visible
 * before the one that became visible.
 */
package com.altero.pugpigbolt.ui.views;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page-change callback for the app's pagers. It tells user swipes apart from programmatic page
 * changes and reports which page became visible and which one stopped being visible.
 *
 * A swipe "left" moves to a later page, a swipe "right" to an earlier one. Visibility follows the
 * page that is fully settled on screen, so it is reported even when a subclass does not call
 * super.onPageSelected.
 */
public abstract class ViewPager2SwipeCallback extends ViewPager2.OnPageChangeCallback {

    /**
     * -1 means no page has been selected yet, so the first selection is never reported as a swipe.
     */
    private int selectedPosition = -1;
    /**
     * -1 means nothing has been shown yet, so the first call to setVisiblePosition reports only
     * the new page and hides nothing.
     */
    private int visiblePosition = -1;
    /**
     * Stays true from the start of a drag until the pager goes idle, so it still holds through
     * settling after the finger lifts, which is when onPageSelected fires for a swipe.
     */
    private boolean isDragging = false;

    public abstract void onPageSwipeLeft(int fromPosition, int toPosition);

    public abstract void onPageSwipeRight(int fromPosition, int toPosition);

    public abstract void onPageVisibilityChange(int position, boolean isVisible);

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);

        // Settling leaves the flag as it is, so a drag that settles on another page still counts
        // as a swipe.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            isDragging = true;
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
            isDragging = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        int fromPosition = selectedPosition;
        selectedPosition = position;

        // Only a page change the user dragged to counts as a swipe
        if (isDragging && fromPosition >= 0 && fromPosition != position) {
            // Example: a selection from 2 to 3 calls onPageSwipeLeft(2, 3), and from 3 to 2 calls
            // onPageSwipeRight(3, 2).
            if (position > fromPosition) {
                onPageSwipeLeft(fromPosition, position);
            } else {
                onPageSwipeRight(fromPosition, position);
            }
        }

        setVisiblePosition(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        // With no offset the page at position fills the pager
        if (positionOffset == 0f) {
            setVisiblePosition(position);
        }
    }

    /**
     * Drops repeats because onPageSelected and onPageScrolled both report the same settled page,
     * so each page is shown or hidden once per change.
     */
    private void setVisiblePosition(int position) {
        if (position == visiblePosition) {
            return;
        }

        int previousPosition = visiblePosition;
        visiblePosition = position;

        // The hide goes before the show, and it is skipped when no page was visible before.
        if (previousPosition >= 0) {
            onPageVisibilityChange(previousPosition, false);
        }
        onPageVisibilityChange(position, true);
    }
}
