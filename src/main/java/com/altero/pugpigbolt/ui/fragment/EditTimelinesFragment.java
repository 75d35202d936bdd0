/*
 * Shows a screen where the feeds of each timeline tab can be reordered and switched on or off, and
 * saves those choices. onCreateView adds a hint, then observes the catalog feed state once per
 * timeline tab until a successful result arrives. onLoad then builds a header and a list for that
 * tab from the saved order, or the feed order by default, and records the adapter by tab name.
 * onStop writes each adapter's order and flags to UserDefaults, and onDestroyView drops the views,
 * the adapters and the defaults instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentEditTimelinesBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditTimelinesFragment extends Fragment {

    private FragmentEditTimelinesBinding binding;
    /**
     * Created on first use by userDefaults() and cleared in onDestroyView.
     */
    private UserDefaults userDefaults = null;
    /**
     * Holds one adapter per tab name. It also marks tabs whose list is already built, so each tab
     * gets a single section and onStop knows what to save.
     */
    private final HashMap<String, RecyclerSelectableOrderableListAdapter> adapters = new HashMap<>();



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_edit_timelines, container, false);
        binding.setTheme(App.getTheme());

        MaterialToolbarExtKt.setTitle(binding.toolbar, StringUtils.getLocalisableString(R.string.screen_title_edit_timelines), App.getTheme().getSettings_toolbar_titleFont());
        MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getSettings_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getSettings_toolbar_backgroundColour());
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));

        // The hint is created in code and added first, so it sits above every tab section added
        // later.
        TextView editTimelinesHint= new TextView(requireContext());
        editTimelinesHint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTimelinesHint.setText(StringUtils.getNamedLocalisableString("edit_timelines_hint_android"));
        editTimelinesHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editTimelinesHint.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
        editTimelinesHint.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());

        int padding = Display.dpToPixels(16);
        editTimelinesHint.setPadding(padding, padding , padding , padding );

        binding.scrollContainer.addView(editTimelinesHint);

        // Find all tabs of type timeline
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (tab.type == BoltConfig.TabType.timeline) {
                LiveData<FeedResult> result = App.getCatalogFeed().getState();
                result.observe(getViewLifecycleOwner(), new Observer<FeedResult>() {
                    @Override
                    public void onChanged(FeedResult feedResult) {
                        // Only a success builds the list. The observer then removes itself, so
                        // later state changes do not rebuild it. A failure returns null and leaves
                        // the observer waiting for a later state.
                        feedResult.filteredByAuthorisedFeedsForGroup(tab.name).fold(
                                success -> {
                                    onLoad(tab.name, success);
                                    result.removeObserver(this);
                                    return null;
                                },
                                failure -> null
                        );
                    }
                });
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(requireActivity(), "/t/settings/edittimelines");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save feed ordering and enabled state
        // into user defaults.
        for (String tabName : adapters.keySet()) {
            // Keys combine each preference prefix with adapter.tag, and are written once per built
            // adapter.
            final RecyclerSelectableOrderableListAdapter adapter = adapters.get(tabName);
            if (adapter != null) {
                ArrayList<String> values = (ArrayList<String>) adapter.values;
                ArrayList<Boolean> checked = (ArrayList<Boolean>) adapter.itemsChecked;
                ArrayList<String> strChecked = new ArrayList<>();
                // Flags are stored as "Y"/"N" strings, the form onLoad parses back. For example,
                // [true, false] becomes ["Y", "N"].
                for (Boolean b : checked) {
                    strChecked.add(b ? "Y" : "N");
                }

                userDefaults().setObject(values , getString(R.string.preference_key_feeds_ids)     + adapter.tag);
                userDefaults().setObject(strChecked, getString(R.string.preference_key_feeds_enabled) + adapter.tag);
                // synchronize runs after each tab's pair of values is set.
                userDefaults().synchronize();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userDefaults = null;
        binding = null;
        adapters.clear();
    }

    private void onLoad(String tab, List<? extends FeedReference> feeds) {
        // A section is built only while the view exists, only once per tab, and only for tabs with
        // more than one authorised feed; a tab with a single feed gets no section.
        if (binding != null && adapters.get(tab) == null && feeds.size() > 1) {
            ArrayList<String> ids = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_ids) + tab);
            // With no saved order, the ids follow the order of the feed result.
            if (ids == null) {
                ids = new ArrayList<String>();
                for (FeedReference reference : feeds) {
                    ids.add(reference.identifier);
                }
            }
            ArrayList<String> enabled = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_enabled) + tab);
            // With no saved flags, every id starts enabled, with one "Y" per id.
            if (enabled == null) {
                enabled = new ArrayList<>();
                for (int i = 0; i < ids.size(); i++) {
                    enabled.add("Y");
                }
            }
            ArrayList<Boolean> checked = new ArrayList<Boolean>();
            for (String e : enabled) {
                // Any entry other than "Y", including null, becomes unchecked.
                checked.add("Y".equals(e));
            }
            // Labels follow the saved id order, not the feed order, and ids no longer found among
            // the feeds get "????". For example, saved ids [b, a, x] with feeds a and b give
            // [title of b, title of a, "????"].
            ArrayList<String> labels = new ArrayList<>(feeds.size());
            for (String str : ids) {
                boolean found = false;
                for (FeedReference feedReference : feeds) {
                    if (str.equals(feedReference.identifier)) {
                        labels.add(feedReference.title);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    labels.add("????");
                }
            }

            int padding = Display.dpToPixels(16);
            int paddingBottom = Display.dpToPixels(8);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,Display.dpToPixels(16),0,0);

            final TextView header = new TextView(requireContext());
            // The header text is looked up by the name "menu_" plus the tab name.
            header.setText(StringUtils.getNamedLocalisableString("menu_"+tab));
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            header.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
            header.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());
            header.setPadding(padding, padding , padding , paddingBottom );
            header.setLayoutParams(layoutParams);

            RecyclerView listView = new RecyclerView(requireContext());
            listView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listView.setHasFixedSize(true);
            // The adapter receives the labels, ids and checked flags built above, together with
            // the row font, text colour and background colour from the theme.
            RecyclerSelectableOrderableListAdapter adapter = new RecyclerSelectableOrderableListAdapter(requireContext(), listView, tab, labels, ids, checked,
                    App.getTheme().getSettings_list_row_font(), App.getTheme().getSettings_list_row_font_colour(), App.getTheme().getSettings_list_row_backgroundColour());
            listView.setAdapter(adapter);
            listView.setLayoutManager(new LinearLayoutManager(requireContext()));

            // Recording the adapter before adding its views blocks a second build for this tab and
            // makes its state part of what onStop saves.
            adapters.put(tab, adapter);

            binding.scrollContainer.addView(header);
            binding.scrollContainer.addView(listView);
        }
    }

    /**
     * Creates the UserDefaults instance on first use and reuses it until onDestroyView clears the
     * field.
     */
    private UserDefaults userDefaults() {
        if (userDefaults == null){
            userDefaults = new UserDefaults();
        }
        return userDefaults;
    }
}
