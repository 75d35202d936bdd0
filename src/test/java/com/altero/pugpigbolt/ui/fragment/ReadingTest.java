/*
 * Drives the main reading flows from a fresh app start against a stub publisher server. These are
 * saving and unsaving stories, reordering and disabling feeds, choosing a timeline set, the
 * storefront's download, open and delete cycle, the story reader's share and scrubber, and the
 * image gallery. Helpers reach the screen on top of the selected tab through the multi-stack nav
 * controller's primary navigation fragment. They read tab titles and toolbar menus from it, and
 * run the main looper after each action so navigation and loading can settle before assertions.
 * Some tests undo the settings they change, because the app keeps its state in statics that the
 * other tests in the JVM share.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartApp;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.stubs.PublisherServer;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The reading jobs from the app's start: saved stories, edit timelines, the timeline-set chooser,
 * the storefront, the story reader and the image gallery, driven as a user or a page's bridge.
 */
@RunWith(AndroidJUnit4.class)
public class ReadingTest {
    /**
     * Started once for all tests in the class and stopped after the last one.
     */
    private static PublisherServer server;

    @BeforeClass
    public static void server() throws IOException {
        server = StartApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static TabContainerActivity start() throws InterruptedException {
        // Every test begins from this launch through the main intent, and expects the tabs
        // activity to be what shows.
        return (TabContainerActivity) StartApp.launch(new Intent(Intent.ACTION_MAIN), 6000);
    }

    /** The screen shown in the selected tab. */
    private static Fragment screen(TabContainerActivity activity) {
        // The primary navigation fragment of the selected tab's nav host is the screen on top of
        // that tab's stack, so calling this after navigate or back returns the new screen.
        return activity.getMultiStackNavController().getCurrentNavHostFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void selectTab(TabContainerActivity activity, String name) throws InterruptedException {
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        // Selects the bottom bar item by the id the config assigns to the named tab, as a tap
        // would, then runs the looper so the tab's screen attaches.
        bar.setSelectedItemId(App.getConfig().tab(name).id);
        StartApp.run(2000);
    }

    private static Menu menu(Fragment reader) {
        // Looks up the fragment's toolbar menu on each call, so the result reflects the menu's
        // state after every action.
        return ((MaterialToolbar) reader.requireView().findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> tabTitles(View root) {
        TabLayout tabs = root.findViewById(R.id.tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs with a custom TextView report its text; other tabs report their own text, and
            // String.valueOf turns a missing text into "null".
            titles.add(tabs.getTabAt(i).getCustomView() instanceof TextView
                    ? ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString() : String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private static String storyId(JSONObject story) {
        // Going through Story reads the id the way the app reads it from story JSON, rather than
        // assuming a field name.
        return new Story(story).getId();
    }

    @Test
    public void savedStories() throws Exception {
        TabContainerActivity activity = start();
        // Opens a reader over the daily feed's stories directly, without passing through the
        // timeline page.
        ContentGroupFragment.start(activity, "/Timeline", "daily", null, null, false);
        StartApp.run(3000);
        Fragment reader = screen(activity);
        assertTrue(reader instanceof ContentGroupFragment);

        // save from the reader's menu: the item turns into "remove from saved"
        assertTrue(menu(reader).performIdentifierAction(R.id.menu_save, 0));
        // After a save the menu swaps its save item for the saved one, which the unsave step below
        // depends on.
        assertNotNull(menu(reader).findItem(R.id.menu_saved));

        // the saved tab's page lists it, and opens it in a reader over the saved stories
        selectTab(activity, "saved");
        SavedTimelineFragment saved = (SavedTimelineFragment) screen(activity);
        TimelineFragment.TimelineBridge bridge = saved.getTimelineBridge();
        JSONArray stories = new JSONObject(bridge.stories()).getJSONArray("stories");
        assertEquals(1, stories.length());
        assertEquals("d1", storyId(stories.getJSONObject(0)));
        // Saved stories are recorded as pairs of feed id and story id, here the single pair for d1
        // in the daily feed.
        assertEquals("[[\"daily\",\"d1\"]]", new JSONObject(bridge.savedStories()).getJSONArray("savedStories").toString());

        // Passing the story's JSON as the page would opens a reader over the saved stories, not
        // over the daily feed.
        bridge.viewArticle(stories.getJSONObject(0).toString());
        StartApp.run(2000);
        Fragment savedReader = screen(activity);
        assertTrue(savedReader instanceof ContentGroupFragment);

        // unsave from that reader: the saved page has nothing left
        assertTrue(menu(savedReader).performIdentifierAction(R.id.menu_saved, 0));
        assertNotNull(menu(savedReader).findItem(R.id.menu_save));
        // The same bridge now returns no stories, which shows that the saved page reads the
        // current saved list on every call.
        assertEquals(0, new JSONObject(bridge.stories()).getJSONArray("stories").length());
    }

    @Test
    public void editTimelines() throws Exception {
        TabContainerActivity activity = start();
        // Titles come in the configured order before any edit, giving the baseline that the
        // reordering is checked against.
        assertEquals(List.of("Daily", "World"), tabTitles(screen(activity).requireView()));

        activity.navigate(NavGraphDirections.actionGlobalEditTimelines());
        StartApp.run(2000);
        Fragment edit = screen(activity);
        assertTrue(edit instanceof EditTimelinesFragment);
        RecyclerView list = findRecycler(edit.requireView());
        RecyclerSelectableOrderableListAdapter adapter = (RecyclerSelectableOrderableListAdapter) list.getAdapter();
        // values holds feed ids in row order; the drag and the ticks below change this list and
        // itemsChecked.
        assertEquals(List.of("daily", "world"), adapter.values);

        // drag World above Daily (long press drag through the list's touch helper)
        drag(list, 1, 0);
        assertEquals(List.of("world", "daily"), adapter.values);
        // untick Daily; World, the last ticked row, can't be unticked
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text1).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1).performClick();
        assertEquals(List.of(true, false), adapter.itemsChecked);

        // leaving saves the choice; the news tab shows only the enabled feeds in their order
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(2000);
        // Only enabled feeds are returned, so Daily, which is unticked, drops out even though it
        // is still in the stored order.
        assertEquals(List.of("world"), FeedReference.orderedFeedIdsFromSettings("news"));
        assertEquals(List.of("World"), tabTitles(screen(activity).requireView()));
        // the app's state lives on in this test JVM
        new com.altero.pugpig.util.UserDefaults().remove(activity.getString(R.string.preference_key_feeds_ids) + "news");
        new com.altero.pugpig.util.UserDefaults().remove(activity.getString(R.string.preference_key_feeds_enabled) + "news");
    }

    private static RecyclerView findRecycler(View view) {
        // A depth-first search that returns the first RecyclerView found in the tree, or null if
        // there is none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Moves a row onto another as a drag does: through the list's ItemTouchHelper callback. */
    private static void drag(RecyclerView list, int from, int to) throws Exception {
        // Assumes the list's touch helper is its first item decoration, since ItemTouchHelper
        // attaches itself to the list as a decoration.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback is private inside ItemTouchHelper, so reflection is the only way to call
        // onMove without synthesising touch events.
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // Both positions must be laid out, or findViewHolderForAdapterPosition returns null and
        // the callback gets a null holder.
        callback.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        StartApp.run(500);
    }

    @Test
    public void timelineSetChooser() throws Exception {
        TabContainerActivity activity = start();
        assertEquals(List.of("Daily", "World"), tabTitles(screen(activity).requireView()));

        // Opens the chooser for the "region" set, whose options are built into option_container.
        activity.navigate(NavGraphDirections.actionGlobalTimelineSet("region"));
        StartApp.run(1500);
        Fragment chooser = screen(activity);
        assertTrue(chooser instanceof FeedSelectFragment);
        android.view.ViewGroup options = chooser.requireView().findViewById(R.id.option_container);
        assertEquals(2, options.getChildCount());
        View world = options.getChildAt(1);
        assertEquals("World", ((TextView) world).getText().toString());
        // World starts selected, because the set begins with both of its options chosen.
        assertTrue(world.isSelected());

        // untick World and confirm: the choice is kept and the World feed leaves the news tab
        world.performClick();
        assertFalse(world.isSelected());
        chooser.requireView().findViewById(R.id.onboarding_nextbutton).performClick();
        // Confirming applies the choice and reloads the news tab, which is why the looper runs
        // longer here.
        StartApp.run(4000);
        // With World unticked, the set's selection holds only home; the World feed then leaves the
        // tab titles.
        assertEquals(java.util.Set.of("home"), App.getConfig().timelineSets.get("region").getSelected());
        assertEquals(List.of("Daily"), tabTitles(screen(activity).requireView()));
        // the app's state lives on in this test JVM
        App.getConfig().timelineSets.get("region").setSelected(java.util.Set.of("home", "world"));
    }

    @Test
    public void storefront() throws Exception {
        TabContainerActivity activity = start();
        selectTab(activity, "shop");
        Fragment group = screen(activity);
        assertTrue(group instanceof StorefrontGroupFragment);
        assertEquals(List.of("Magazines", "Specials"), tabTitles(group.requireView()));

        // the filter tab picks the page, and the choice is kept for the group
        TabLayout tabs = group.requireView().findViewById(R.id.tabbar);
        tabs.getTabAt(1).select();
        StartApp.run(500);
        // The pager follows the filter tab, so selecting tab 1 moves it to page 1; tab 0 is
        // selected again so the Magazines page is the one resumed below.
        assertEquals(1, ((ViewPager2) group.requireView().findViewById(R.id.viewpager)).getCurrentItem());
        tabs.getTabAt(0).select();
        StartApp.run(500);

        // the page's bridge: the editions of its filter
        StorefrontFragment magazines = (StorefrontFragment) group.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StorefrontFragment && f.isResumed()).findFirst().orElse(null);
        assertNotNull(magazines);
        // StorefrontBridge is an inner class, so it is built on that fragment's instance and
        // answers for the fragment's filter.
        PugpigBridgeService bridge = magazines.new StorefrontBridge();
        JSONObject info = new JSONObject(((StorefrontFragment.StorefrontBridge) bridge).timelinesInfo());
        // The filter object from timelinesInfo is passed back unchanged to ask for the editions
        // that match it; only mag-1 should match.
        JSONArray editions = new JSONArray(((StorefrontFragment.StorefrontBridge) bridge).timelines(info.getJSONObject("filter").toString()));
        assertEquals(1, editions.length());
        assertEquals("mag-1", editions.getJSONObject(0).getString("id"));

        // download: progress runs to the end and the edition is in the library
        bridge.startEditionDownload("{\"editionId\": \"mag-1\"}");
        JSONObject timeline = null;
        // Polls up to 40 times, running the looper between calls, until the timeline reports idle
        // and the library lists mag-1; otherwise the assertions below report the last state read.
        for (int i = 0; i < 40; i++) {
            StartApp.run(500);
            timeline = new JSONObject(bridge.timeline("{\"editionId\": \"mag-1\"}"));
            if ("idle".equals(timeline.getString("state")) && App.getEditionLibrary().downloadedEditionIds().contains("mag-1")) {
                break;
            }
        }
        assertEquals("idle", timeline.getString("state"));
        // Progress must have reached 1.0, within 0.001, by the time the state is idle again.
        assertEquals(1.0, timeline.getDouble("progress"), 0.001);
        assertTrue(App.getEditionLibrary().downloadedEditionIds().contains("mag-1"));

        // open: straight into its stories
        bridge.openEdition("{\"editionId\": \"mag-1\", \"skipTimeline\": true, \"autoDownload\": false}");
        StartApp.run(3000);
        assertTrue(screen(activity) instanceof ContentGroupFragment);
        // Going back to the storefront before deleting means the edition is not open while it is
        // removed.
        activity.getOnBackPressedDispatcher().onBackPressed();
        StartApp.run(1000);

        // delete
        bridge.deleteEdition("{\"editionId\": \"mag-1\"}");
        StartApp.run(1000);
        // After the delete the library no longer lists the edition, so a later download would
        // start from nothing.
        assertFalse(App.getEditionLibrary().downloadedEditionIds().contains("mag-1"));
    }

    @Test
    public void storyReader() throws Exception {
        TabContainerActivity activity = start();
        // Opens a reader over the stories of edition mag-1, which the stub server is expected to
        // serve as two stories.
        ContentGroupFragment.start(activity, "/Timeline", "mag-1", null, null, false);
        StartApp.run(4000);
        ContentGroupFragment reader = (ContentGroupFragment) screen(activity);
        ViewPager2 pager = reader.requireView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getItemCount());

        // the web article
        assertNotNull(reader.requireView().findViewById(R.id.webview));

        // share: the system chooser with the story's link
        assertTrue(menu(reader).performIdentifierAction(R.id.menu_share, 0));
        StartApp.run(500);
        // The shadow records the intent the activity started, so the share can be checked without
        // a chooser appearing.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the story's link on the stub server, built from the edition id and
        // the story file name.
        assertEquals("https://localhost:8443/stories/mag-1/m1.html", send.getStringExtra(Intent.EXTRA_TEXT));

        // the scrubber navigator: picking the second story pages to it
        assertTrue(menu(reader).performIdentifierAction(R.id.scrubber_navigator, 0));
        StartApp.run(1000);
        // The scrubber is added as a child of the reader, so it is looked up in the reader's child
        // fragment manager.
        ScrubberFragment scrubber = (ScrubberFragment) reader.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScrubberFragment).findFirst().orElse(null);
        assertNotNull(scrubber);
        RecyclerView pages = scrubber.requireView().findViewById(R.id.page_recyclerview);
        assertEquals(2, pages.getAdapter().getItemCount());
        pages.findViewHolderForAdapterPosition(1).itemView.performClick();
        StartApp.run(2000);
        // Clicking the second row moves the reader's pager to index 1, the same position as in the
        // scrubber list.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void imageGallery() throws Exception {
        TabContainerActivity activity = start();
        // A new PugpigBridgeService is not tied to any page; the gallery it opens is looked up in
        // the activity's support fragment manager by tag. Index 1 makes the gallery open on the
        // second image.
        new PugpigBridgeService().openImageGallery("{\"images\": [{\"url\": \"https://localhost:8443/img/daily.png\", \"caption\": \"Town hall\", \"copyright\": \"Sample\"},"
                + " {\"url\": \"https://localhost:8443/img/world.png\", \"caption\": \"World\"}], \"index\": 1}");
        StartApp.run(2000);
        ImageGalleryFragment gallery = (ImageGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageGalleryFragment");
        assertNotNull(gallery);
        View root = gallery.requireView();
        assertEquals(1, ((ViewPager2) root.findViewById(R.id.image_gallery_pager)).getCurrentItem());
        assertEquals("World", ((TextView) root.findViewById(R.id.image_gallery_caption)).getText().toString());
        // The position label is one-based over the image count, so index 1 of 2 reads "2 / 2".
        assertEquals("2 / 2", ((TextView) root.findViewById(R.id.image_gallery_position)).getText().toString());
        root.findViewById(R.id.image_gallery_close).performClick();
        StartApp.run(500);
        // The close button removes the gallery fragment, so the lookup by the same tag returns
        // null afterwards.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ImageGalleryFragment"));
    }
}
