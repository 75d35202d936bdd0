package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen gallery of a page's images: swipeable, zoomable, each with its caption and
 * copyright line. Pages open it through the bridge call openImageGallery with the JSON
 * {"images": [{"url", "caption", "copyright"}...], "index": &lt;first image shown&gt;}, which
 * enableImageViewingForWebView sends when an article image is tapped.
 */
public class ImageGalleryFragment extends BaseDialogFragment {
    /**
     * Used as the fragment tag when the dialog is shown.
     */
    private static final String TAG = "ImageGalleryFragment";
    /**
     * Argument keys for the gallery JSON and the story string in the fragment's Bundle.
     */
    private static final String GALLERY = "com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment.GALLERY";
    private static final String STORY = "com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment.STORY";

    /**
     * Makes every image of the page open the gallery when tapped. The page needs the bridge.
     */
    private static final String ENABLE_IMAGE_VIEWING_SCRIPT =
            "(function() {" +
            "  var bridge = window.pugpigBridgeService;" +
            "  if (!bridge || !bridge.openImageGallery) return;" +
            "  var images = Array.prototype.filter.call(document.querySelectorAll('img'), function(img) {" +
            "    return img.src && !img.closest('a');" +
            "  });" +
            "  function describe(img) {" +
            "    var figure = img.closest('figure');" +
            "    var caption = figure ? figure.querySelector('figcaption') : null;" +
            "    var copyright = figure ? figure.querySelector('.copyright, .credit') : null;" +
            "    return { url: img.currentSrc || img.src," +
            "             caption: caption ? caption.innerText : (img.alt || '')," +
            "             copyright: copyright ? copyright.innerText : (img.getAttribute('data-copyright') || '') };" +
            "  }" +
            "  images.forEach(function(img, index) {" +
            "    if (img.getAttribute('data-pugpig-gallery')) return;" +
            "    img.setAttribute('data-pugpig-gallery', '1');" +
            "    img.addEventListener('click', function(event) {" +
            "      event.preventDefault();" +
            "      bridge.openImageGallery(JSON.stringify({ images: images.map(describe), index: index }));" +
            "    });" +
            "  });" +
            "})();";

    /**
     * Starts as an empty array so the adapter and page callback work with zero images when the
     * JSON has no usable images list; only onCreate replaces it.
     */
    private JSONArray images = new JSONArray();
    /**
     * Stays null when start was given no story, in which case relative image URLs are used as they
     * are.
     */
    private Story story;

    /**
     * Shows the gallery described by the JSON; the story is the article it comes from, if any.
     */
    public static void start(Activity activity, String galleryJson, @Nullable Story story) {
        // Returns without showing anything when there is no FragmentActivity, when the JSON is
        // null or empty, or when the activity's state is already saved, since committing a
        // fragment transaction after that throws IllegalStateException.
        if (!(activity instanceof FragmentActivity) || TextUtils.isEmpty(galleryJson)
                || ((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
            return;
        }

        Bundle args = new Bundle();
        args.putString(GALLERY, galleryJson);
        if (story != null) {
            // The story travels in its toString form and onCreate rebuilds it with new
            // Story(String), so those two must stay compatible.
            args.putString(STORY, story.toString());
        }
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        fragment.setArguments(args);
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
    }

    public static void enableImageViewingForWebView(WebView webView) {
        // Runs the script on the page loaded now, so only images present at that moment get a
        // listener. Images already marked with data-pugpig-gallery are skipped, so a repeat call
        // adds no second listener to them. The script takes only images with a src that sit
        // outside a link, and uses the figure's figcaption or else the alt text as the caption.
        webView.evaluateJavascript(ENABLE_IMAGE_VIEWING_SCRIPT, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is created, which is why it sits in onCreate
        // rather than onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);

        Bundle args = requireArguments();
        JSONObject gallery = JSONUtils.parse(args.getString(GALLERY));
        // A null parse result or a missing images array leaves images empty, so the pager shows no
        // pages.
        if (gallery != null && gallery.optJSONArray("images") != null) {
            images = gallery.optJSONArray("images");
        }
        String storyString = args.getString(STORY);
        if (!TextUtils.isEmpty(storyString)) {
            story = new Story(storyString);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        BoltTheme theme = App.getTheme();
        View root = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        root.setBackgroundColor(theme.getContent_image_backgroundColour());

        Window window = requireDialog().getWindow();
        if (window != null) {
            ThemeUtils.themeStatusBar(window, theme.getContent_image_backgroundColour());
        }

        TextView caption = root.findViewById(R.id.image_gallery_caption);
        caption.setTextColor(theme.getContent_image_caption_font_colour());
        caption.setBackgroundColor(theme.getContent_image_caption_background_colour());
        caption.setTypeface(theme.fontByName("content_image_caption_font"));

        TextView copyright = root.findViewById(R.id.image_gallery_copyright);
        copyright.setTextColor(theme.getContent_image_copyright_font_colour());
        copyright.setBackgroundColor(theme.getContent_image_copyright_background_colour());
        copyright.setTypeface(theme.getContent_image_copyright_font());

        TextView position = root.findViewById(R.id.image_gallery_position);
        position.setTextColor(theme.getContent_image_caption_font_colour());

        MaterialButton close = root.findViewById(R.id.image_gallery_close);
        close.setText(StringUtils.getLocalisableString(R.string.image_gallery_close));
        close.setTextColor(theme.getContent_image_caption_font_colour());
        close.setOnClickListener(v -> dismiss());

        ViewPager2 pager = root.findViewById(R.id.image_gallery_pager);
        pager.setAdapter(new ImageAdapter());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int index) {
                // optJSONObject gives null past the end and optString gives "" for a missing key;
                // either way setText hides the view.
                JSONObject image = images.optJSONObject(index);
                setText(caption, image != null ? image.optString("caption") : null);
                setText(copyright, image != null ? image.optString("copyright") : null);
                // The position line appears only with two or more images and is one-based: the
                // first of three pages passes 1 and 3 to the string.
                setText(position, images.length() > 1 ? StringUtils.getLocalisableString(R.string.image_gallery_position, index + 1, images.length()) : null);
            }
        });

        // Only on first creation; after a restore, the pager keeps the page it was on instead of
        // jumping back to the requested index.
        if (savedInstanceState == null) {
            JSONObject gallery = JSONUtils.parse(requireArguments().getString(GALLERY));
            int index = gallery != null ? gallery.optInt("index", 0) : 0;
            // Clamps the requested index into range: index 7 with three images gives 2, and a
            // negative index gives 0. With no images, min gives -1 and max lifts it to 0. Passing
            // false skips the scroll animation.
            pager.setCurrentItem(Math.max(0, Math.min(index, images.length() - 1)), false);
        }
        return root;
    }

    /**
     * Hides the view with GONE for null or empty text so blank captions take no space, and shows
     * it otherwise.
     */
    private static void setText(TextView view, @Nullable String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private String imageUrl(int index) {
        JSONObject image = images.optJSONObject(index);
        String url = image != null ? image.optString("url") : "";
        // Relative image URLs belong to the article
        if (story != null && !TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = story.resolveRelativeUrl(url);
        }
        return url;
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ZoomableImageView imageView = new ZoomableImageView(parent.getContext(), null);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
            // image view.
            return new RecyclerView.ViewHolder(imageView) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
            ZoomableImageView imageView = (ZoomableImageView) holder.itemView;
            // Clears the recycled view first, so it never shows the previous page's image while
            // the new one loads, nor at all when the URL is empty.
            imageView.setImageDrawable(null);
            String url = imageUrl(index);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The tag records which URL this view is waiting for, and the callback below compares
            // against it.
            imageView.setTag(url);

            DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
            // Requests a square of the longer screen side, e.g. 2340 by 2340 on a 1080 by 2340
            // screen, so the same size serves portrait and landscape.
            int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
            BoltBundle.activeBundle.getBitmapDrawable(url, new Size(maxSide, maxSide), drawable -> {
                // The holder may show another image by the time this one arrives
                if (url.equals(imageView.getTag())) {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        @Override
        public int getItemCount() {
            // images is set once in onCreate and never changes afterwards, so the adapter never
            // needs a change notification.
            return images.length();
        }
    }
}
