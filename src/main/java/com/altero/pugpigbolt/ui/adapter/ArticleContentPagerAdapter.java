/*
 * Feeds a ViewPager2 with one ContentFragment per page, where a page is a (left, right) pair of
 * stories built from the article list, or a single url page when the adapter was made from a url.
 * buildSpreadPages groups articles into pairs by spread affinity. pages holds the layout actually
 * shown, and spreads always holds the paired one. getItemId gives each page a stable id from its
 * stories' urls, and containsItem answers from the same ids, so FragmentStateAdapter can keep or
 * drop fragments when setItems swaps the list. The index helpers translate between page positions
 * and article positions.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ContentFragmentArgs;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ArticleContentPagerAdapter extends FragmentStateAdapter {

    /**
     * Id given to the page at urlItemPosition. containsItem accepts it even when no page holds it,
     * so the fragment showing the url is not dropped while the list changes around it.
     */
    private static final int URL_ITEM_ID = Integer.MAX_VALUE;

    private List<Story> articles;
    private List<Pair<Story,Story>> pages;
    /**
     * Paired layout, kept even when pages shows single stories, so getFullSpreadPagesFromStory can
     * find a story's partner page in either mode.
     */
    private List<Pair<Story,Story>> spreads;
    private String url;
    /**
     * Page position that gets URL_ITEM_ID instead of a url-based id; -1 means no page does.
     */
    private int urlItemPosition = -1;
    /**
     * Set to true by buildSpreadPages when any article declares an affinity other than none, even
     * one without a PDF url. This class never sets it back to false.
     */
    public boolean hasSpreads = false;
    private boolean savedStateDisabled;

    private final String sourceScreen;
    private final String feedId;
    public final boolean allowSpreads;

    private final FragmentManager fragmentManager;

    /**
     * Url-only mode. pages and spreads share one empty list, so getItemCount reports 1, and
     * position 0 (matching urlItemPosition) gets URL_ITEM_ID and a fragment built from the url.
     * articles stays null until setItems, so getStoryIndex with a non-null story needs setItems
     * first.
     */
    public ArticleContentPagerAdapter(ContentGroupFragment parent, String sourceScreen, String url) {
        super(parent);
        this.sourceScreen = sourceScreen;
        this.feedId = null;
        this.articles = null;
        this.url = url;
        this.urlItemPosition = 0;

        // Spreads need both the user setting and landscape; the value is final, so it is fixed at
        // construction.
        this.allowSpreads = App.userAllowSpreadsSetting() && (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        this.spreads = new ArrayList<>();
        this.pages = this.spreads;

        this.fragmentManager = parent.getChildFragmentManager();
    }

    public ArticleContentPagerAdapter(ContentGroupFragment parent, String sourceScreen, @Nullable String feedId, List<Story> articles) {
        super(parent);

        // PREVENT keeps the pager's RecyclerView from restoring saved scroll state into this
        // adapter, and nothing in this class relaxes the policy.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT);
        
        this.sourceScreen = sourceScreen;
        this.feedId = feedId;
        this.articles = articles;
        this.url = null;
        this.allowSpreads = App.userAllowSpreadsSetting() && (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Must run before the choice below, because building the paired layout is what sets
        // hasSpreads. Without any affinity, or without spreads allowed, a second pass builds one
        // page per article.
        this.spreads = buildSpreadPages(true);
        if (hasSpreads && allowSpreads) {
            pages = spreads;
        } else {
            pages = buildSpreadPages(false);
        }

        this.fragmentManager = parent.getChildFragmentManager();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Swaps in a new article list while keeping the current story on screen. The story shown at
     * selectedIndex in the old layout is found in the new one, and its page is reported as moved
     * rather than rebuilt. selectedStoryIndex must be -1 or a valid index into the new list.
     */
    public void setItems(List<Story> articles, int selectedStoryIndex, int selectedIndex, boolean overrideAbsoluteUrl) {
    // The 'selectedIndex' is the index of the last item viewed in the 'full spreads' configuration (if spreads are ON)
    // or in the split config (if spreads are off).
    // The 'selectedStoryIndex' indexes the article list, not the spreads layout.

        Story previousSelectedItem = getBestStoryForIndex(selectedIndex);

        // The old page's story is read above before pages is rebuilt; reading it afterwards would
        // return whatever the new layout holds at that position.
        this.articles = articles;
        this.spreads = buildSpreadPages(true);
        if (hasSpreads && allowSpreads) {
            this.pages = spreads;
        } else {
            this.pages = buildSpreadPages(false);
        }

        // when no previous item exists and selectedIndex is 0, the item at selectedStoryIndex takes precedence
        boolean createSpreadFromUrl = (previousSelectedItem == null && url != null && selectedIndex == 0 && selectedStoryIndex != -1);
        // A url-only adapter has no old pages, so previousSelectedItem is null and the article at
        // selectedStoryIndex stands in for the url page. Its new page index becomes
        // urlItemPosition, keeping URL_ITEM_ID on that page. Example: selectedIndex 0,
        // selectedStoryIndex 5, article 5 lands on page 3, so urlItemPosition becomes 3 and the
        // move below is 0 to 3.
        Story primaryItem = createSpreadFromUrl ? articles.get(selectedStoryIndex) : previousSelectedItem;
        int primaryItemIndex = (primaryItem != null) ? getSpreadIndexOf(primaryItem) : -1;
        if (createSpreadFromUrl) {
            urlItemPosition = primaryItemIndex;
        }

        // When the story is missing from the new layout or already sits at selectedIndex, the
        // whole data set is refreshed instead.
        if ((primaryItemIndex != -1) && (selectedIndex != primaryItemIndex)) {
            // Move instead of replace
            notifyItemMoved(selectedIndex, primaryItemIndex);

            // Clearing the url turns the url page back into an ordinary story page. With
            // urlItemPosition at -1, getItemId returns the story-based id, and notifyItemChanged
            // makes the pager rebind the page under it.
            if (overrideAbsoluteUrl){
                this.url = null;
                urlItemPosition = -1;
                notifyItemChanged(primaryItemIndex); // Make sure url item is not created again.
            }
        } else {
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ContentFragment result = new ContentFragment();

        ContentFragmentArgs.Builder contentArgs = new ContentFragmentArgs.Builder();
        contentArgs.setSourceScreen(sourceScreen);
        // Passes the left story, or the right one when the left slot is empty, as JSON. A position
        // past the end gets only the source screen and feed id, and the url is used only when
        // there are no pages.
        if (!pages.isEmpty()) { // Has pages (article array)
            contentArgs.setFeedId(feedId);
            if (pages.size() > 0 && position < pages.size()) {
                Pair<Story, Story> selectedSpread = pages.get(position);
                Story selectedStory = (selectedSpread.first != null) ? selectedSpread.first : selectedSpread.second;
                contentArgs.setStoryJson(selectedStory.toString());
            }
        } else if (url != null) { // Has url
            contentArgs.setUrl(this.url);
        }

        result.setArguments(contentArgs.build().toBundle());
        return result;
    }

    @Override
    public int getItemCount() {
        // Never 0: with no pages there is still the one url page.
        return pages.size() > 0 ? pages.size() : 1;
    }

    public ContentFragment getFragment(int position) {
        // Relies on FragmentStateAdapter tagging each fragment "f" plus its item id. Returns null
        // while no fragment exists for that position.
        return (ContentFragment) fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /**
     * Matches by absolute url and returns the first match. Returns 0 for a null story and for no
     * match, the same as for the first article.
     */
    public int getStoryIndex(Story story) {
        if (story != null) {
            for (int i = 0; i < articles.size(); i++) {
                Story candidate = articles.get(i);
                if (story.getAbsoluteUrl().equals(candidate.getAbsoluteUrl())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The right story is returned when the left slot is empty, as on a first auto page or an
     * unpaired right page. Returns null outside the page range.
     */
    public Story getBestStoryForIndex(int position) {
        Story story = null;
        if (position >= 0 && position < pages.size()) {
            Pair<Story, Story> spread = pages.get(position);
            story = (spread.first != null) ? spread.first : spread.second;
        }
        return story;
    }

    /**
     * Returns the first article matching either story of the page, so a pair (B, C) gives B's
     * index. Returns 0 for an out-of-range index or no match.
     */
    public int spreadIndexToStoryIndex(int spreadIndex) {
        int storyIndex = 0;
        if (spreadIndex >= 0 && spreadIndex < pages.size()) {
            Pair<Story, Story> spread = pages.get(spreadIndex);
            for (int i = 0; i < articles.size(); i++) {
                Story article = articles.get(i);
                if ((spread.first != null && spread.first.getAbsoluteUrl().equals(article.getAbsoluteUrl())) || (spread.second != null && spread.second.getAbsoluteUrl().equals(article.getAbsoluteUrl()))) {
                    storyIndex = i;
                    break;
                }
            }
        }
        return storyIndex;
    }

    public int getSpreadIndexOf(Story story) {
        return getSpreadIndexOf(story, -1);
    }

    // Uses 'pages' list, so spread config preference is already resolved at this point
    public int getSpreadIndexOf(Story story, int def) {
        // Same url matching as getStoryIndex, but over pages; def comes back when no page holds
        // the story, which must not be null.
        int result = def;
        for (int i = 0; i < pages.size(); i++) {
            Pair<Story,Story> page = pages.get(i);
            if ((page.first != null && page.first.getAbsoluteUrl().equals(story.getAbsoluteUrl()))
                    || (page.second != null && page.second.getAbsoluteUrl().equals(story.getAbsoluteUrl()))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Searches the shown layout by PDF url; returns null for an empty url or no match.
     */
    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
        if (TextUtils.isEmpty(pdfUrl)) return null;
        return pages.stream().filter(p -> (p.first != null && p.first.getPdfUrl().equals(pdfUrl)) || (p.second != null && p.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
    }

    /**
     * Searches spreads rather than pages, so it returns the story's paired page even when single
     * pages are shown.
     */
    public Pair<Story, Story> getFullSpreadPagesFromStory(Story story) {
        final String pdfUrl = story.getPdfUrl();
        if (TextUtils.isEmpty(pdfUrl)) return null;
        return spreads.stream().filter(page -> (page.first != null && page.first.getPdfUrl().equals(pdfUrl)) || (page.second != null && page.second.getPdfUrl().equals(pdfUrl))).findFirst().orElse(null);
    }

    /**
     * Walks the articles once, holding at most one pending left page in lastArticle until a
     * partner or a breaking article arrives. With useSpread false, or for an article with no PDF
     * url, affinity counts as none. Example, four PDF articles with affinities auto, auto, auto,
     * none: (null, A), then B waits, (B, C), then (D, null).
     */
    private ArrayList<Pair<Story, Story>> buildSpreadPages(boolean useSpread) {
        ArrayList<Pair<Story, Story>> resultList = new ArrayList<>();
        Story lastArticle = null;

        int index = 0;
        for (Story article : articles) {
            Story.SpreadAffinity affinity = article.getSpreadAffinity();
            if (affinity != Story.SpreadAffinity.none) {
                hasSpreads = true;
            }

            if (!useSpread || TextUtils.isEmpty(article.getPdfUrl())) {
                affinity = Story.SpreadAffinity.none;
            }

            // Any pending left page is flushed as its own page first, so no article is lost.
            if (affinity == Story.SpreadAffinity.none) {
                if (lastArticle != null) {
                    resultList.add(Pair.create(lastArticle, null));
                }
                resultList.add(Pair.create(article, null));
                lastArticle = null;
            } else if (affinity == Story.SpreadAffinity.auto) {
                // A first auto article goes alone on the right, because lastArticle is still null
                // here.
                if (index == 0) {
                    resultList.add(Pair.create(lastArticle, article));
                } else if (lastArticle != null) {
                    resultList.add(Pair.create(lastArticle, article));
                    lastArticle = null;
                } else {
                    lastArticle = article;
                }

            } else if (affinity == Story.SpreadAffinity.left) {
                // A left article starts a new pair, pushing any earlier pending article out as a
                // single page.
                if (lastArticle != null) {
                    resultList.add(Pair.create(lastArticle, null));
                }
                lastArticle = article;
            } else if (affinity == Story.SpreadAffinity.right) {
                // Closes the pending pair, or stands alone on the right when nothing is pending.
                resultList.add(Pair.create(lastArticle, article));
                lastArticle = null;
            }

            index++;
        }

        if (lastArticle != null) {
            resultList.add(Pair.create(lastArticle, null));
        }

        return resultList;
    }

    /**
     * Makes containsItem report every id as absent, so FragmentStateAdapter treats existing
     * fragments as stale. This lasts only until the next getItemId call.
     */
    public void suppressSavedState() {
        savedStateDisabled = true;
    }

    @Override
    public long getItemId(int position) {
        savedStateDisabled = false;

        // Checked first, so the page at urlItemPosition never gets its story-based id.
        if ((urlItemPosition != -1) && (position == urlItemPosition)) {
            return URL_ITEM_ID;
        }

        if (!pages.isEmpty()) {
            if (position < pages.size()) {
                Pair<Story,Story> spread = pages.get(position);
                // The id is the hashCode of both stories' absolute and PDF urls joined, so a
                // rebuilt list with the same stories yields the same ids, even at new positions.
                String first = (spread.first != null) ? spread.first.getAbsoluteUrl() + spread.first.getPdfUrl() : "";
                String second = (spread.second != null) ? spread.second.getAbsoluteUrl() + spread.second.getPdfUrl() : "";
                return (first + second).hashCode();
            } else {
                // Past the pages, and when there are no pages, the default position-based id is
                // used.
                return super.getItemId(position);
            }
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        // Tested before the getItemId calls below, which would clear the flag.
        if (savedStateDisabled) return false;

        boolean result = false;
        if (!pages.isEmpty()) {
            List<Long> itemIds = pages.stream().map(p -> getItemId(pages.indexOf(p))).collect(Collectors.toList());
            result = itemIds.contains(itemId);
        }
        // URL_ITEM_ID always counts as present, even after setItems has cleared urlItemPosition.
        return result || (itemId == URL_ITEM_ID);
    }
}
