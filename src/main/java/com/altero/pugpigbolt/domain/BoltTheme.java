/*
 * Turns a theme JSON file from a BoltBundle into colours, font sizes, font styles, image paths,
 * alignments and nested themes for the UI, and throws IllegalArgumentException when a required
 * entry is missing or malformed. The constructor parses the file once, keeps its 'theme' and
 * 'fonts' objects, and converts flat entries eagerly. Images stay as paths, and the bundle turns
 * them into Drawables on each getter call. Fonts resolve in two steps, from theme key to font name
 * to 'fonts' entry, and are memoised in cachedFonts. Nested storefront, collection parent, help
 * screen and Viafoura themes are built last, because they reuse earlier values, BoltConfig lists
 * and the font resolver.
 */
package com.altero.pugpigbolt.domain;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.util.CustomTypefaceSpan;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every field is final and assigned only by the constructor, so a built theme is read-only
 * apart from the public maps, the config and viafoura fields and the nested holder objects. The
 * font cache and the two lazily built subscribe font maps are the only state that changes after
 * construction.
 */
@SuppressWarnings("unused")
public class BoltTheme
{
	/**
	 * loadTabToolbarTitleModesSet converts theme strings with Enum.valueOf, so a value must match
	 * one of these constant names exactly, including case. Anything else aborts construction with
	 * a message naming the mode.
	 */
	public enum ToolbarTitleMode
	{
		none,
		text,
		image
	}

	/**
	 * The constructor starts from none and switches to lottie only when the interstitial_ad object
	 * has type lottie and a non-empty animation_url that the bundle contains. Every other
	 * combination leaves none.
	 */
	public enum InterstitialAdTypes
	{
		none,
		lottie
	}

	/**
	 * Every path check, image getter and font lookup goes back through this bundle, so image
	 * getters keep depending on it after construction.
	 */
	private final BoltBundle bundle;
	/**
	 * Holds the active Google base plans and Amazon child SKUs that colorSet and fontStyleSet
	 * require entries for, plus the help screen list that loadHelpScreenTheme cross-checks. It is
	 * assigned before any parsing because those helpers read it during construction.
	 */
	public BoltConfig config;

	/**
	 * Lazy variant: fonts are not resolved here, so a font that cannot be built is only noticed by
	 * a getter, which then returns Typeface.DEFAULT. Colours, images and the other required
	 * entries are still validated now.
	 */
	public BoltTheme(BoltBundle bundle, BoltConfig config, String filename) throws IllegalArgumentException
	{
		this(bundle, config, filename, false);
	}
	
	/**
	 * Steps run in a fixed order. Bundle and config are stored first because the helpers read
	 * them, 'theme' and 'fonts' are checked before any lookup, and flat values follow. The nested
	 * themes come last: collection parents default to the timeline picker alignments, and Viafoura
	 * resolves fonts through this instance. Any failure escapes the constructor, so no partly
	 * built object is left behind.
	 */
	public BoltTheme(BoltBundle bundle, BoltConfig config, String filename, boolean preLoadFontReferences) throws IllegalArgumentException
	{
		super();

		this.bundle = bundle;
		this.config = config;

		/*
		 * Validate and parse theme.json
		 */
		
		if (!bundle.fileExists(filename))
		{
			// Checked first so that a missing file is reported with its path before any read or
			// parse is attempted.
			throw new IllegalArgumentException(String.format("No theme file found at %s", filename));
		}

		// Only the 'theme' and 'fonts' children of the parsed object are kept; any other top-level
		// keys are ignored.
		JSONObject t = JSONUtils.parse(bundle.getFileAsString(filename));
		
		// optJSONObject returns null both when the key is absent and when its value is not a JSON
		// object, so both cases reach the throw below.
		this.theme = t.optJSONObject("theme");

		if(this.theme == null)
		{
			throw new IllegalArgumentException("Theme malformed - no 'theme' key");
		}

		// Required even when nothing is preloaded, because every later font lookup, lazy or eager,
		// reads the typeface identifier for a font name from this object.
		this.fonts = t.optJSONObject("fonts");
		
		if (this.fonts == null)
		{
			throw new IllegalArgumentException("Theme malformed - no 'fonts' key");
		}
		
		/*
		 * Colours
		 */

		this.analytics_consent_background_colour						= colour("analytics_consent_background_colour");
		// Each colour(...) call reads the string stored under that exact key in 'theme' and hands
		// the key and value to ColourUtils.colourFromString. The resulting int is stored once and
		// the plain getters below only return it, so a changed theme.json needs a new BoltTheme.
		this.analytics_consent_title_font_colour						= colour("analytics_consent_title_font_colour");
		this.analytics_consent_body_font_colour							= colour("analytics_consent_body_font_colour");
		this.analytics_consent_body_linkColour							= colour("analytics_consent_body_linkColour");
		this.analytics_consent_switch_label_font_colour					= colour("analytics_consent_switch_label_font_colour");
		this.analytics_consent_close_button_tint_colour					= colour("analytics_consent_close_button_tint_colour");
		this.analytics_consent_close_button_background_colour			= colour("analytics_consent_close_button_background_colour");
		this.analytics_consent_toggle_onTint							= colour("analytics_consent_toggle_onTint");
		this.analytics_consent_toggle_offTint							= colour("analytics_consent_toggle_offTint");
		this.audioplayer_toolbar_backgroundColour						= colour("audioplayer_toolbar_backgroundColour");
		this.audioplayer_toolbar_tintColour								= colour("audioplayer_toolbar_tintColour");
		this.audioplayer_backgroundcolor								= colour("audioplayer_backgroundcolor");
		this.audioplayer_control_backgroundcolor						= colour("audioplayer_control_backgroundcolor");
		this.audioplayer_control_nexttrackbutton_tintcolor				= colour("audioplayer_control_nexttrackbutton_tintcolor");
		this.audioplayer_control_sharebutton_tintcolor					= colour("audioplayer_control_sharebutton_tintcolor");
		this.audioplayer_control_pausebutton_tintcolor					= colour("audioplayer_control_pausebutton_tintcolor");
		this.audioplayer_control_playbackrate_outlinecolor				= colour("audioplayer_control_playbackrate_outlinecolor");
		this.audioplayer_control_playbackrate_textcolor					= colour("audioplayer_control_playbackrate_textcolor");
		this.audioplayer_control_playbutton_tintcolor					= colour("audioplayer_control_playbutton_tintcolor");
		this.audioplayer_control_previoustrack_tintcolor				= colour("audioplayer_control_previoustrack_tintcolor");
		this.audioplayer_control_downloadbutton_tintcolor				= colour("audioplayer_control_downloadbutton_tintcolor");
		this.audioplayer_control_check_tintcolor						= colour("audioplayer_control_check_tintcolor");
		this.audioplayer_control_skipaheadbutton_tintcolor				= colour("audioplayer_control_skipaheadbutton_tintcolor");
		this.audioplayer_control_skipbehindbutton_tintcolor				= colour("audioplayer_control_skipbehindbutton_tintcolor");
		this.audioplayer_control_slider_thumbtintcolor					= colour("audioplayer_control_slider_thumbtintcolor");
		this.audioplayer_control_slider_tintcolor						= colour("audioplayer_control_slider_tintcolor");
		this.audioplayer_control_timeelapsed_textcolor					= colour("audioplayer_control_timeelapsed_textcolor");
		this.audioplayer_control_tracklength_textcolor					= colour("audioplayer_control_tracklength_textcolor");
		this.audioplayer_headerview_controls_clearallbutton_textcolor	= colour("audioplayer_headerview_controls_clearallbutton_textcolor");
		this.audioplayer_headerview_nowplaying_title_textcolor			= colour("audioplayer_headerview_nowplaying_title_textcolor");
		this.audioplayer_headerview_nowplaying_track_subtitle_textcolor	= colour("audioplayer_headerview_nowplaying_track_subtitle_textcolor");
		this.audioplayer_headerview_nowplaying_track_title_textcolor	= colour("audioplayer_headerview_nowplaying_track_title_textcolor");
		this.audioplayer_headerview_nowplaying_track_url_textcolor		= colour("audioplayer_headerview_nowplaying_track_url_textcolor");
		this.audioplayer_headerview_separatorbottom_backgroundcolor		= colour("audioplayer_headerview_separatorbottom_backgroundcolor");
		this.audioplayer_headerview_separatorcolor						= colour("audioplayer_headerview_separatorcolor");
		this.audioplayer_tracklist_backgroundcolor						= colour("audioplayer_tracklist_backgroundcolor");
		this.audioplayer_tracklist_cell_backgroundcolor					= colour("audioplayer_tracklist_cell_backgroundcolor");
		this.audioplayer_tracklist_cell_downloadbutton_tintcolor		= colour("audioplayer_tracklist_cell_downloadbutton_tintcolor");
		this.audioplayer_tracklist_cell_dragbutton_tintcolor			= colour("audioplayer_tracklist_cell_dragbutton_tintcolor");
		this.audioplayer_tracklist_cell_separatorcolor					= colour("audioplayer_tracklist_cell_separatorcolor");
		this.audioplayer_tracklist_cell_subtitle_textcolor				= colour("audioplayer_tracklist_cell_subtitle_textcolor");
		this.audioplayer_tracklist_cell_title_textcolor					= colour("audioplayer_tracklist_cell_title_textcolor");
		this.audioplayer_tracklist_header_backgroundcolor				= colour("audioplayer_tracklist_header_backgroundcolor");
		this.audioplayer_tracklist_header_title_textcolor				= colour("audioplayer_tracklist_header_title_textcolor");
		this.audioplayer_tracklist_header_subtitle_textcolor			= colour("audioplayer_tracklist_header_subtitle_textcolor");
		this.audioplayer_tracklist_header_downloadbutton_tintcolor		= colour("audioplayer_tracklist_header_downloadbutton_tintcolor");
		this.audioplayer_tracklist_header_downloadbutton_ontintcolor	= colour("audioplayer_tracklist_header_downloadbutton_ontintcolor");
		this.audioplayer_tracklist_notracks_title_textcolor				= colour("audioplayer_tracklist_notracks_title_textcolor");
		this.audioplayer_tracklist_notracks_title_linkcolor				= colour("audioplayer_tracklist_notracks_title_linkcolor");
		this.audioplayer_actions_header_title_textcolor					= colour("audioplayer_actions_header_title_textcolor");
		this.audioplayer_actions_header_subtitle_textcolor				= colour("audioplayer_actions_header_subtitle_textcolor");
		this.audioplayer_actions_header_duration_textcolor				= colour("audioplayer_actions_header_duration_textcolor");
		this.audioplayer_actions_backgroundcolor						= colour("audioplayer_actions_backgroundcolor");
		this.audioplayer_actions_button_backgroundcolor					= colour("audioplayer_actions_button_backgroundcolor");
		this.audioplayer_actions_button_textcolor						= colour("audioplayer_actions_button_textcolor");
		// The two-argument fontStyle treats the style object as required, so an absent key throws
		// here. The parsing rules are on the three-argument overload.
		this.audioplayer_headerview_nowplaying_title_fontstyle			= fontStyle(theme, "audioplayer_headerview_nowplaying_title_fontstyle");
		this.audioplayer_tracklist_header_title_fontstyle				= fontStyle(theme, "audioplayer_tracklist_header_title_fontstyle");
		// fontSize stores NaN both for an absent key and for an explicit 0, so the two cases
		// behave the same: the matching getter returns its fixed fallback constant instead.
		this.audioplayer_control_playbackrate_fontsize					= fontSize("audioplayer_control_playbackrate_fontsize");
		this.audioplayer_control_timeelapsed_fontsize					= fontSize("audioplayer_control_timeelapsed_fontsize");
		this.audioplayer_control_tracklength_fontsize					= fontSize("audioplayer_control_tracklength_fontsize");
		this.audioplayer_headerview_controls_clearallbutton_fontsize	= fontSize("audioplayer_headerview_controls_clearallbutton_fontsize");
		this.audioplayer_headerview_nowplaying_track_subtitle_fontsize	= fontSize("audioplayer_headerview_nowplaying_track_subtitle_fontsize");
		this.audioplayer_headerview_nowplaying_track_title_fontsize		= fontSize("audioplayer_headerview_nowplaying_track_title_fontsize");
		this.audioplayer_headerview_nowplaying_track_url_fontsize		= fontSize("audioplayer_headerview_nowplaying_track_url_fontsize");
		this.audioplayer_tracklist_cell_subtitle_fontsize				= fontSize("audioplayer_tracklist_cell_subtitle_fontsize");
		this.audioplayer_tracklist_cell_title_fontsize					= fontSize("audioplayer_tracklist_cell_title_fontsize");
		this.audioplayer_tracklist_header_subtitle_fontsize				= fontSize("audioplayer_tracklist_header_subtitle_fontsize");
		this.audioplayer_tracklist_notracks_title_fontsize				= fontSize("audioplayer_tracklist_notracks_title_fontsize");
		this.audioplayer_actions_header_title_fontsize					= fontSize("audioplayer_actions_header_title_fontsize");
		this.audioplayer_actions_header_subtitle_fontsize				= fontSize("audioplayer_actions_header_subtitle_fontsize");
		this.audioplayer_actions_header_duration_fontsize				= fontSize("audioplayer_actions_header_duration_fontsize");
		this.miniplayer_backgroundColor									= colour("miniplayer_backgroundColor");
		this.miniplayer_progress_indicator_color						= colour("miniplayer_progress_indicator_color");
		this.miniplayer_progress_indicator_backgroundcolor				= colour("miniplayer_progress_indicator_backgroundcolor");
		this.miniplayer_track_title_textColor							= colour("miniplayer_track_title_textColor");
		this.miniplayer_iconColor										= colour("miniplayer_iconColor");
		
		this.timeline_set_backgroundColour								= colour("timeline_set_backgroundColour");
		this.timeline_set_title_font_colour								= colour("timeline_set_title_font_colour");
		this.timeline_set_title_fontstyle								= fontStyle(theme, "timeline_set_title_fontstyle");
		this.timeline_set_body_font_colour								= colour("timeline_set_body_font_colour");
		this.timeline_set_body_fontstyle								= fontStyle(theme, "timeline_set_body_fontstyle");
		this.timeline_set_confirm_button_font_colour					= colour("timeline_set_confirm_button_font_colour");
		this.timeline_set_confirm_button_backgroundColour				= colour("timeline_set_confirm_button_backgroundColour");
		this.timeline_set_confirm_button_border_colour					= colour("timeline_set_confirm_button_border_colour");
		this.timeline_set_option_button_font_colour						= colour("timeline_set_option_button_font_colour");
		this.timeline_set_option_button_backgroundColour				= colour("timeline_set_option_button_backgroundColour");
		this.timeline_set_option_button_border_colour					= colour("timeline_set_option_button_border_colour");
		this.timeline_set_option_button_selected_font_colour			= colour("timeline_set_option_button_selected_font_colour");
		this.timeline_set_option_button_selected_backgroundColour		= colour("timeline_set_option_button_selected_backgroundColour");
		this.timeline_set_option_button_selected_border_colour			= colour("timeline_set_option_button_selected_border_colour");
		
		this.toolbar_background_colour									= colour("toolbar_background_colour");
		this.toolbar_icon_colour										= colour("toolbar_icon_colour");

		/*
		 * Images and image lookups
		 */
	
		loadImagePath("audioplayer_control_nexttrackbutton_image",				true);
		// Passing true marks each of these images optional. A missing or empty path is skipped,
		// and a non-empty path is stored without asking the bundle whether the file exists, so the
		// matching getter hands the bundle either null or an unchecked path.
		loadImagePath("audioplayer_control_pausebutton_image",					true);
		loadImagePath("audioplayer_control_playbutton_image",					true);
		loadImagePath("audioplayer_control_previoustrack_image",				true);
		loadImagePath("audioplayer_control_skipaheadbutton_image",				true);
		loadImagePath("audioplayer_control_skipbehindbutton_image",				true);
		loadImagePath("audioplayer_control_downloadbutton_image",				true);
		loadImagePath("audioplayer_control_check_image",						true);
		loadImagePath("audioplayer_control_sharebutton_image",					true);
		loadImagePath("audioplayer_headerview_nowplaying_default_image",		true);
		loadImagePath("audioplayer_tracklist_header_downloadbutton_image",		true);
		loadImagePath("audioplayer_tracklist_header_downloadbutton_onimage",	true);
		loadImagePath("audioplayer_tracklist_cell_default_image",				true);
		loadImagePath("audioplayer_tracklist_cell_downloadbutton_image",		true);
		loadImagePath("audioplayer_tracklist_cell_dragbutton_image",			true);
		loadImagePath("audioplayer_actions_header_icon",						true);
		loadImagePath("audioplayer_actions_playnow_icon",						true);
		loadImagePath("audioplayer_actions_playnext_icon",						true);
		loadImagePath("audioplayer_actions_addtoqueue_icon",					true);
		loadImagePath("audioplayer_actions_gotoparent_icon",					true);
		loadImagePath("audioplayer_actions_shareurl_icon",						true);
		loadImagePath("audioplayer_actions_gotoqueue_icon",						true);
		loadImagePath("analytics_consent_header_image",							true);
		loadImagePath("miniplayer_default_image",								true);
		loadImagePath("miniplayer_skipbehind_icon",								true);
		loadImagePath("miniplayer_play_icon",									true);
		loadImagePath("miniplayer_pause_icon",									true);
		
		this.content_pdf_selection_colour							= colour("content_pdf_selection_colour");
		this.content_backgroundColour								= colour("content_backgroundColour");
		this.content_ad_background_colour							= colour("content_ad_background_colour");
		this.content_toolbar_backgroundColour						= colour("content_toolbar_backgroundColour");
		this.content_toolbar_tintColour								= colour("content_toolbar_tintColour");
		// The value must be exactly 'normal' or 'hidden'; loadContentButtonVisibility throws for
		// any other string and names the key.
		this.content_saveButton_visibility							= loadContentButtonVisibility("content_saveButton_visibility");
		this.content_shareButton_visibility							= loadContentButtonVisibility("content_shareButton_visibility");
		this.custom_web_toolbar_backgroundColour					= colour("custom_web_toolbar_backgroundColour");
		this.custom_web_toolbar_tintColour							= colour("custom_web_toolbar_tintColour");
		this.timeline_backgroundColour								= colour("timeline_backgroundColour");
		this.timeline_ad_background_colour							= colour("timeline_ad_background_colour");
		this.saved_toolbar_backgroundColour							= colour("saved_toolbar_backgroundColour");
		this.saved_toolbar_tintColour								= colour("saved_toolbar_tintColour");
		this.timeline_toolbar_backgroundColour						= colour("timeline_toolbar_backgroundColour");
		this.timeline_tabbar_backgroundColour						= colour("timeline_tabbar_backgroundColour");
		this.timeline_tabbar_selectedTintColour						= colour("timeline_tabbar_selectedTintColour");
		this.timeline_tabbar_tintColour								= colour("timeline_tabbar_tintColour");
		this.timeline_toolbar_tintColour							= colour("timeline_toolbar_tintColour");
		this.timeline_error_intro_text_colour						= colour("timeline_error_intro_text_colour");
		this.timeline_error_description_text_colour					= colour("timeline_error_description_text_colour");
		this.timeline_error_retry_button_background_colour			= colour("timeline_error_retry_button_background_colour");
		this.timeline_error_retry_button_tint_colour				= colour("timeline_error_retry_button_tint_colour");
		this.timelinepicker_backgroundColour						= colour("timelinepicker_backgroundColour");
		this.timelinepicker_font_colour								= colour("timelinepicker_font_colour");
		this.timelinepicker_selected_font_colour					= colour("timelinepicker_selected_font_colour");
		this.timelinepicker_tintColour								= colour("timelinepicker_tintColour");
		// Read through integer(), which uses getInt, so this key must be present and numeric. The
		// stored value is in dp, and the getter converts it to pixels.
		this.timelinepicker_selected_lineheight						= integer("timelinepicker_selected_lineheight");
		this.timelinepicker_fontstyle								= fontStyle(theme, "timelinepicker_fontstyle");
		this.timelinepicker_selected_fontstyle						= fontStyle(theme, "timelinepicker_selected_fontstyle");
		// Both default to 1 when the key is absent or empty. They must be assigned before
		// loadCollectionParents runs, because each collection parent uses them as defaults for its
		// own alignments.
		this.timelinepicker_alignment									= tabAlignment(theme, "timelinepicker_alignment", 1);
		this.timelinepicker_collection_alignment						= tabAlignment(theme, "timelinepicker_collection_alignment", 1);
		this.timeline_pull_to_refresh_icon_colour					= colour("timeline_pull_to_refresh_icon_colour");
		this.timeline_pull_to_refresh_background_colour				= colour("timeline_pull_to_refresh_background_colour");
		this.settings_auto_archive_textColour						= colour("settings_auto_archive_textColour");
		this.settings_auto_archive_selected_textColour				= colour("settings_auto_archive_selected_textColour");
		this.settings_auto_archive_backgroundColour					= colour("settings_auto_archive_backgroundColour");
		this.settings_auto_archive_selected_backgroundColour		= colour("settings_auto_archive_selected_backgroundColour");

		this.settings_spreadmode_textColour							= colour("settings_spreadmode_textColour");
		this.settings_spreadmode_selected_textColour				= colour("settings_spreadmode_selected_textColour");
		this.settings_spreadmode_backgroundColour					= colour("settings_spreadmode_backgroundColour");
		this.settings_spreadmode_selected_backgroundColour			= colour("settings_spreadmode_selected_backgroundColour");

		this.settings_darkmode_textColour							= colour("settings_darkmode_textColour");
		this.settings_darkmode_selected_textColour					= colour("settings_darkmode_selected_textColour");
		this.settings_darkmode_backgroundColour						= colour("settings_darkmode_backgroundColour");
		this.settings_darkmode_selected_backgroundColour			= colour("settings_darkmode_selected_backgroundColour");
		this.settings_backgroundColour								= colour("settings_backgroundColour");
		this.settings_toolbar_tintColour							= colour("settings_toolbar_tintColour");
		this.settings_toolbar_backgroundColour						= colour("settings_toolbar_backgroundColour");
		this.settings_list_row_backgroundColour						= colour("settings_list_row_backgroundColour");
		this.settings_list_row_tint_colour							= colour("settings_list_row_tint_colour");
		this.settings_list_row_font_colour							= colour("settings_list_row_font_colour");
		this.settings_list_row_title_font_colour					= colour("settings_list_row_title_font_colour");
		this.settings_list_sectionHeader_font_colour				= colour("settings_list_sectionHeader_font_colour");
		this.settings_list_sectionDetail_font_colour				= colour("settings_list_sectionDetail_font_colour");
		this.settings_list_separator_colour							= colour("settings_list_separator_colour");
		this.settings_custom_banner_backgroundColour				= colour("settings_custom_banner_backgroundColour");
		this.settings_custom_banner_title_font_colour				= colour("settings_custom_banner_title_font_colour");
		this.settings_custom_banner_subtitle_font_colour			= colour("settings_custom_banner_subtitle_font_colour");
		this.settings_custom_banner_body_font_color					= colour("settings_custom_banner_body_font_color");
		this.settings_custom_banner_action_button_tint_color		= colour("settings_custom_banner_action_button_tint_color");
		this.settings_custom_banner_action_button_background_color	= colour("settings_custom_banner_action_button_background_color");
		this.settings_textresize_title_font_colour					= colour("settings_textresize_title_font_colour");
		this.settings_textresize_slider_tint_colour					= colour("settings_textresize_slider_tint_colour");
		this.settings_textresize_slider_thumb_colour				= colour("settings_textresize_slider_thumb_colour");
		this.settings_textresize_image_tint_colour					= colour("settings_textresize_image_tint_colour");
		// loadIconPath makes these two images mandatory: an empty path, or a file the bundle does
		// not contain, throws. This differs from the optional audio player images.
		loadIconPath(theme, "settings_textresize_smaller_image");
		loadIconPath(theme, "settings_textresize_larger_image");
		this.saved_backgroundColour									= colour("saved_backgroundColour");
		// Taken from the app's own resources, not from theme.json, so a theme can change only the
		// notification icon's colour.
		this.notification_icon_resource_id                                        = R.drawable.notification_icon;
		this.notification_icon_colour                                             = colour("notification_icon_colour");
		
		this.sign_in_background_colour								= colour("sign_in_background_colour");
		this.sign_in_cancel_button_text_colour						= colour("sign_in_cancel_button_text_colour");
		this.sign_in_cancel_button_background_colour				= colour("sign_in_cancel_button_background_colour");
		this.sign_in_forgotten_password_button_text_colour			= colour("sign_in_forgotten_password_button_text_colour");
		this.sign_in_need_help_heading_text_colour					= colour("sign_in_need_help_heading_text_colour");
		this.sign_in_need_help_button_text_colour					= colour("sign_in_need_help_button_text_colour");
		this.sign_in_field_background_colour						= colour("sign_in_field_background_colour");
		this.sign_in_field_text_colour								= colour("sign_in_field_text_colour");
		this.sign_in_prompt_label_text_colour						= colour("sign_in_prompt_label_text_colour");
		this.sign_in_server_message_label_text_colour				= colour("sign_in_server_message_label_text_colour");
		this.sign_in_sign_in_button_background_colour				= colour("sign_in_sign_in_button_background_colour");
		this.sign_in_sign_in_button_text_colour						= colour("sign_in_sign_in_button_text_colour");
		
		this.voucher_code_background_colour							= colour("voucher_code_background_colour");
		this.voucher_code_prompt_label_text_colour					= colour("voucher_code_prompt_label_text_colour");
		this.voucher_code_subtitle_label_text_colour				= colour("voucher_code_subtitle_label_text_colour");
		this.voucher_code_server_message_label_text_colour			= colour("voucher_code_server_message_label_text_colour");
		this.voucher_code_submit_button_text_colour					= colour("voucher_code_submit_button_text_colour");
		this.voucher_code_submit_button_background_colour			= colour("voucher_code_submit_button_background_colour");
		this.voucher_code_cancel_button_text_colour					= colour("voucher_code_cancel_button_text_colour");
		this.voucher_code_cancel_button_background_colour			= colour("voucher_code_cancel_button_background_colour");
		this.voucher_code_need_help_heading_text_colour				= colour("voucher_code_need_help_heading_text_colour");
		this.voucher_code_need_help_button_text_colour				= colour("voucher_code_need_help_button_text_colour");
		this.voucher_code_forgotten_password_button_text_colour		= colour("voucher_code_forgotten_password_button_text_colour");
		this.voucher_code_field_text_colour							= colour("voucher_code_field_text_colour");
		this.voucher_code_field_background_colour					= colour("voucher_code_field_background_colour");
		
		// Passing false makes these logos mandatory: the key must hold a non-empty path, and the
		// bundle must contain the file.
		loadImagePath("voucher_code_logo",	false);
		loadImagePath("sign_in_logo",		false);
		
		this.paywall_already_subscribed_text_colour					= colour("paywall_already_subscribed_text_colour");
		this.paywall_already_subscribed_linkColour					= colour("paywall_already_subscribed_linkColour");
		// The third argument lets the link style be absent. In that case a default FontStyle with
		// zero alignment, zero size and empty arrays is used, and FontStyle.apply leaves a view
		// unchanged for those defaults.
		this.paywall_already_subscribed_link_fontstyle				= fontStyle(theme, "paywall_already_subscribed_link_fontstyle", true);
		this.paywall_already_subscribed_fontstyle					= fontStyle(theme, "paywall_already_subscribed_fontstyle");
		this.paywall_purchase_button_fontstyle						= fontStyle(theme, "paywall_purchase_button_fontstyle");
		this.paywall_subscribe_button_fontstyle						= fontStyle(theme, "paywall_subscribe_button_fontstyle");
		this.paywall_background_colour								= colour("paywall_background_colour");
		// A missing key defaults to 'none'. Any other string must match a PaywallBlurType constant
		// name exactly, or Enum.valueOf throws IllegalArgumentException and construction stops.
		this.paywall_overlay_blur									= PaywallBlurType.valueOf(theme.optString("paywall_overlay_blur", PaywallBlurType.none.name()));
		this.paywall_cancel_button_tint_colour						= colour("paywall_cancel_button_tint_colour");
		this.paywall_purchase_button_background_colour				= colour("paywall_purchase_button_background_colour");
		this.paywall_purchase_button_tint_colour					= colour("paywall_purchase_button_tint_colour");
		this.paywall_subscribe_button_background_colour				= colour("paywall_subscribe_button_background_colour");
		this.paywall_subscribe_button_tint_colour					= colour("paywall_subscribe_button_tint_colour");
		this.paywall_text_colour									= colour("paywall_text_colour");
		this.paywall_banner_background_colour						= colour("paywall_banner_background_colour");
		this.paywall_banner_description_text_colour					= colour("paywall_banner_description_text_colour");
		this.paywall_banner_cta_text_colour							= colour("paywall_banner_cta_text_colour");
		loadImagePath("paywall_logo",	false);
		
		this.subscribe_already_subscribed_colour					= colour("subscribe_already_subscribed_colour");
		this.subscribe_already_subscribed_linkColour				= colour("subscribe_already_subscribed_linkColour");
		this.subscribe_already_subscribed_link_fontstyle			= fontStyle(theme, "subscribe_already_subscribed_link_fontstyle", true);
		this.subscribe_already_subscribed_fontstyle					= fontStyle(theme, "subscribe_already_subscribed_fontstyle");
		this.subscribe_background_colour							= colour("subscribe_background_colour");
		this.subscribe_cancel_button_tint_colour					= colour("subscribe_cancel_button_tint_colour");
		this.subscribe_cancel_button_background_colour				= colour("subscribe_cancel_button_background_colour");
		this.subscribe_cancel_button_border_colour					= colour("subscribe_cancel_button_border_colour");
		this.subscribe_label_colour									= colour("subscribe_label_colour");
		this.subscribe_label_linkColour								= colour("subscribe_label_linkColour");
		this.subscribe_label_fontstyle								= fontStyle(theme, "subscribe_label_fontstyle");
		this.subscribe_levels_features_background_colour			= colour("subscribe_levels_features_background_colour");
		this.subscribe_levels_features_font_colour					= colour("subscribe_levels_features_font_colour");
		this.subscribe_levels_features_not_granted_font_colour		= colour("subscribe_levels_features_not_granted_font_colour");
		this.subscribe_levels_selected_background_colour			= colour("subscribe_levels_selected_background_colour");
		this.subscribe_levels_font_colour							= colour("subscribe_levels_font_colour");
		this.subscribe_levels_selected_font_colour					= colour("subscribe_levels_selected_font_colour");
		this.subscribe_subtitle_colour								= colour("subscribe_subtitle_colour");
		this.subscribe_subtitle_fontstyle							= fontStyle(theme, "subscribe_subtitle_fontstyle");
		this.subscribe_title_colour									= colour("subscribe_title_colour");
		this.subscribe_title_fontstyle								= fontStyle(theme, "subscribe_title_fontstyle");
		// colorSet and fontStyleSet require the whole set object, plus one entry for each active
		// Google base plan and Amazon child SKU from config. Extra keys are kept, and a missing
		// one throws naming that identifier.
		this.subscribe_subscribe_small_print_colours				= colorSet("subscribe_subscribe_small_print_colours");
		this.subscribe_subscribe_small_print_fontstyles				= fontStyleSet("subscribe_subscribe_small_print_fontstyles");
		this.subscribe_subscribe_button_background_colours			= colorSet("subscribe_subscribe_button_background_colours");
		this.subscribe_subscribe_button_tint_colours				= colorSet("subscribe_subscribe_button_tint_colours");
		this.subscribe_subscribed_font_colour						= colour("subscribe_subscribed_font_colour");
		this.subscribe_subscribed_background_colour					= colour("subscribe_subscribed_background_colour");
		this.subscribe_reload_products_button_tint_colour			= colour("subscribe_reload_products_button_tint_colour");
		loadImagePath("subscribe_subscribed_image", false);
		
		
		this.content_image_backgroundColour							= colour("content_image_backgroundColour");
		this.content_image_caption_background_colour				= colour("content_image_caption_background_colour");
		this.content_image_caption_font_colour						= colour("content_image_caption_font_colour");
		this.content_image_copyright_background_colour				= colour("content_image_copyright_background_colour");
		this.content_image_copyright_font_colour					= colour("content_image_copyright_font_colour");
		
		this.navigator_background_colour							= colour("navigator_background_colour");
		this.navigator_selected_tint_colour							= colour("navigator_selected_tint_colour");
		this.navigator_title_text_colour							= colour("navigator_title_text_colour");
		this.navigator_title_fontstyle								= fontStyle(theme, "navigator_title_fontstyle");
		// optBoolean yields false when the key is missing or not a boolean, so the section picker
		// is hidden unless the theme enables it.
		this.navigator_sectionpicker_visible						= theme.optBoolean("navigator_sectionpicker_visible");
		this.navigator_sectionpicker_fontstyle						= fontStyle(theme, "navigator_sectionpicker_fontstyle");
		// A missing or non-numeric radius becomes 0 through optFloat's default fallback.
		this.navigator_sectionpicker_corner_radius					= optFloat("navigator_sectionpicker_corner_radius");
		this.navigator_sectionpicker_section_border_colour			= colour("navigator_sectionpicker_section_border_colour");
		this.navigator_sectionpicker_selected_section_border_colour	= colour("navigator_sectionpicker_selected_section_border_colour");
		this.navigator_sectionpicker_section_background_colour		= colour("navigator_sectionpicker_section_background_colour");
		this.navigator_sectionpicker_selected_section_background_colour			= colour("navigator_sectionpicker_selected_section_background_colour");
		this.navigator_sectionpicker_section_text_colour							= colour("navigator_sectionpicker_section_text_colour");
		this.navigator_sectionpicker_selected_section_text_colour					= colour("navigator_sectionpicker_selected_section_text_colour");
		
		this.zendesk_toolbar_icon_colour							=	colour("zendesk_toolbar_icon_colour");
		this.zendesk_toolbar_background_colour						=	colour("zendesk_toolbar_background_colour");

		/*
		 * Images
		 */
		
		loadImagePath("navigator_placeholder_image",	false);
		// The navigator placeholder just above is mandatory. These toolbar logos are optional and
		// unchecked, so their getters may pass null to the bundle.
		loadImagePath("content_toolbar_logo", 			true);
		loadImagePath("custom_web_toolbar_logo", 		true);
		loadImagePath("timeline_toolbar_logo", 			true);
		loadImagePath("saved_toolbar_logo", 			true);
		loadImagePath("settings_toolbar_logo", 			true);
		
		// Icon paths share drawablePaths with the images above and are keyed by their theme key,
		// which is the key the content icon getters look up.
		loadIconPath(theme, "content_unsave_iconImage");
		loadIconPath(theme, "content_save_iconImage");
		loadIconPath(theme, "content_share_iconImage");
		loadIconPath(theme, "content_navigate_iconImage");
		
		// menu_iconImages is read twice. Here the set must exist, and every entry must be a
		// non-empty path to a file in the bundle; each is stored in drawablePaths under its child
		// key. Later, loadImageSetPaths copies the same entries into the public menu_iconImages
		// map. Because child keys share drawablePaths with top-level keys, a child named like a
		// top-level image key would replace that path.
		loadIconSetPaths("menu_iconImages");

		/*
		Interstitial Ad
		 */

		JSONObject interstitial_ad = theme.optJSONObject("interstitial_ad");
		// Without this object, or with a type other than lottie, interstitial_ad_type keeps its
		// field initializer value none. Instance initializers run before the constructor body, so
		// that default is already in place here.
		if (interstitial_ad != null)
		{
			String ad_type = interstitial_ad.optString("type", "");

			if (ad_type.equals("lottie"))
			{
				this.interstitial_ad_type = InterstitialAdTypes.lottie;

				// The colour is parsed before the animation URL is checked, so a malformed
				// backgroundColour stops construction even when the ad would fall back to none.
				// The slash-prefixed key is only the name handed to the parser.
				interstitial_ad_background_colour = ColourUtils.colourFromString("interstitial_ad/backgroundColour", JSONUtils.string(interstitial_ad, "backgroundColour"));

				interstitial_ad_animation_url = JSONUtils.string(interstitial_ad, "animation_url");

				// An empty URL, or a file the bundle lacks, downgrades the type to none instead of
				// throwing, so a broken ad never blocks loading. The URL field still holds the
				// value that was read.
				if (TextUtils.isEmpty(interstitial_ad_animation_url)) {
					this.interstitial_ad_type = InterstitialAdTypes.none;
				} else {

					if (!bundle.fileExists(interstitial_ad_animation_url)) {
						this.interstitial_ad_type = InterstitialAdTypes.none;
					}
				}
			}
		}

		/*
		Startup Ad
		 */

		this.startup_interstitial_google_adunit = theme.optString("startup_interstitial_google_adunit");

		/*
		Help screens
		 */
		this.help_screen_page_indicator_selected_colour = colour("help_screen_page_indicator_selected_colour");
		this.help_screen_page_indicator_tint_colour = colour("help_screen_page_indicator_tint_colour");

		/*
		Search Screen
		 */
		this.search_backgroundColour = colour("search_backgroundColour");
		this.search_toolbar_tintColour = colour("search_toolbar_tintColour");
		this.search_toolbar_backgroundColour = colour("search_toolbar_backgroundColour");
		// These calls fill the public maps declared further down. Their initializers run before
		// the constructor body, so the maps already exist here. Each loader only adds entries, and
		// it leaves its map empty when the set object is absent.
		this.loadImageSetPaths("help_screenImages", help_screenImages);
		this.loadImageSetPaths("help_screenBackgroundImages", help_screenBackgroundImages);
		this.loadImageSetPaths("menu_iconImages", menu_iconImages);
		this.loadImageSetPaths("selected_menu_iconImages", selected_menu_iconImages);
		// Colour sets are optional as a whole, but inside a present set every value must be a
		// non-empty string that ColourUtils accepts.
		this.loadColourSetPaths("menu_iconColours", menu_iconColours);
		this.loadColourSetPaths("selected_menu_iconColours", selected_menu_iconColours);
		this.loadColourSetPaths("menu_textColours", menu_textColours);
		this.loadColourSetPaths("selected_menu_textColours", selected_menu_textColours);
		this.loadImageSetPaths("toolbar_buttonIcons",toolbar_buttonIcons);
		// Fills tab_toolbar_titleModes from the 'tab_toolbar_titleModes' object; that key is fixed
		// inside the loader rather than passed in.
		this.loadTabToolbarTitleModesSet(tab_toolbar_titleModes);

		// Feature themes come first, then storefronts, collection parents and help screen themes.
		// Collection parents depend on the timeline picker alignments parsed earlier, and help
		// screen themes are checked against config.helpScreens.
		this.loadSubscriptionFeatures();

		/*
		Storefront stuff
		 */

		this.loadStorefront(preLoadFontReferences);

		/*
		 * Collection Parents
		 */

		this.loadCollectionParents(preLoadFontReferences);

		/*
		 * Help screen themes
		 */
		this.loadHelpScreenTheme(preLoadFontReferences);
				
		/*
		 * Viafoura
		 */
		 JSONObject viafouraObject = theme.optJSONObject("viafoura");
		 // Viafoura is optional: without the object the field is null, and callers must check for
		 // that. ViafouraTheme is an inner class that resolves its font through this instance,
		 // which is why 'fonts' had to be validated before this point.
		 if (viafouraObject != null) {
		 	viafoura = new ViafouraTheme(viafouraObject, preLoadFontReferences);
		 } else {
		 	viafoura = null;
		 }

		/*
		 * Pre-load all fonts
		 */
		
		if (preLoadFontReferences)
		{
			// Each call resolves a top-level font as required, so any lookup that ends without a
			// Typeface throws now. Successful results go into cachedFonts, and later getters reuse
			// them.
			this.font("analytics_consent_body_font",									true);
			this.font("analytics_consent_close_button_font",							true);
			this.font("analytics_consent_switch_label_font",							true);
			this.font("analytics_consent_title_font",									true);
			this.font("audioplayer_actions_button_font",								true);
			this.font("audioplayer_actions_header_duration_font",						true);
			this.font("audioplayer_actions_header_subtitle_font",						true);
			this.font("audioplayer_actions_header_title_font",							true);
			this.font("audioplayer_control_playbackrate_font",							true);
			this.font("audioplayer_control_timeelapsed_font",							true);
			this.font("audioplayer_control_tracklength_font",							true);
			this.font("audioplayer_headerview_controls_clearallbutton_font",			true);
			this.font("audioplayer_headerview_nowplaying_title_font",					true);
			this.font("audioplayer_headerview_nowplaying_track_subtitle_font",			true);
			this.font("audioplayer_headerview_nowplaying_track_title_font",				true);
			this.font("audioplayer_headerview_nowplaying_track_url_font",				true);
			this.font("audioplayer_section_font",										true);
			this.font("audioplayer_toolbar_titleFont",									true);
			this.font("audioplayer_track_title_font",									true);
			this.font("audioplayer_tracklist_cell_subtitle_font",						true);		
			this.font("audioplayer_tracklist_cell_title_font",							true);			
			this.font("audioplayer_tracklist_header_subtitle_font",						true);		
			this.font("audioplayer_tracklist_header_title_font",						true);		
			this.font("audioplayer_tracklist_notracks_title_font",						true);			
			this.font("content_image_caption_font",										true);
			this.font("content_image_copyright_font",									true);
			this.font("content_toolbar_titleFont",										true);
			this.font("custom_web_toolbar_titleFont",									true);
			this.font("miniplayer_track_title_font",									true);
			this.font("navigator_title_font",											true);
			this.font("navigator_sectionpicker_font",									true);
			this.font("notification_font",												true);
			this.font("paywall_already_subscribed_font",								true);
			this.font("paywall_banner_cta_font",										true);
			this.font("paywall_banner_description_font",								true);
			this.font("paywall_cancel_button_font",										true);
			this.font("paywall_purchase_button_font",									true);
			this.font("paywall_subscribe_button_font",									true);
			this.font("paywall_text_font",												true);
			this.font("saved_toolbar_titleFont",										true);
			this.font("settings_auto_archive_font",										true);
			this.font("settings_custom_banner_action_button_font",						true);
			this.font("settings_custom_banner_body_font",								true);
			this.font("settings_custom_banner_subtitle_font",							true);
			this.font("settings_custom_banner_title_font",								true);
			this.font("settings_list_row_font",											true);
			this.font("settings_list_sectionHeader_font",								true);
			this.font("settings_textresize_title_font",									true);
			this.font("settings_toolbar_titleFont",										true);
			this.font("sign_in_cancel_button_font",										true);
			this.font("sign_in_field_font",												true);
			this.font("sign_in_forgotten_password_button_font",							true);
			this.font("sign_in_need_help_heading_font",									true);
			this.font("sign_in_prompt_label_font",										true);
			this.font("sign_in_server_message_label_font",								true);
			this.font("sign_in_sign_in_button_font",									true);
			this.font("subscribe_already_subscribed_font",								true);
			this.font("subscribe_cancel_button_font",									true);
			this.font("subscribe_levels_features_font",									true);
			this.font("subscribe_levels_font",											true);
			this.font("subscribe_levels_selected_font",									true);
			this.font("subscribe_label_font",											true);
			this.font("subscribe_subtitle_font",										true);
			this.font("subscribe_subscribed_font",										true);
			this.font("subscribe_title_font",											true);
			this.font("subscribe_reload_products_button_font",							true);
			this.font("timeline_error_description_font",								true);
			this.font("timeline_error_intro_font",										true);
			this.font("timeline_error_retry_button_font",								true);
			this.font("timeline_set_body_font",											true);
			this.font("timeline_set_confirm_button_font",								true);
			this.font("timeline_set_option_button_font",								true);
			this.font("timeline_set_title_font",										true);
			this.font("timelinepicker_font",											true);
			this.font("timelinepicker_selected_font",									true);
			this.font("voucher_code_cancel_button_font",								true);
			this.font("voucher_code_field_font",										true);
			this.font("voucher_code_forgotten_password_button_font",					true);
			this.font("voucher_code_need_help_button_font",								true);
			this.font("voucher_code_need_help_heading_font",							true);
			this.font("voucher_code_prompt_label_font",									true);
			this.font("voucher_code_server_message_label_font",							true);
			this.font("voucher_code_submit_button_font",								true);
			this.font("voucher_code_subtitle_label_font",								true);
			this.font("search_toolbar_titleFont",										true);
					
			// fontSet caches nothing, so these two calls only validate every entry of both sets as
			// required and then discard the maps. The getters build their own lenient maps on
			// first use.
			this.fontSet("subscribe_subscribe_small_print_fonts",						true);
			this.fontSet("subscribe_subscribe_button_fonts",							true);		
		}
	}

	/**
	 * Pass-through to the bundle with no caching, so every icon getter builds a new Drawable from
	 * the stored path. For an optional image that was never stored, HashMap.get gives null, and
	 * the bundle receives that null.
	 */
	public android.graphics.drawable.Drawable getIcon(String res)
	{
		return bundle.getImageDrawable(res);
	}

	// Theme values
	@NonNull
	private final JSONObject theme;
	/**
	 * Kept, like the theme object above it, for the object's whole life, because getters resolve
	 * fonts lazily. 'fonts' maps font names to the identifiers given to bundle.createTypeface.
	 */
	@NonNull
	private final JSONObject fonts;
	/**
	 * Colour fields hold whatever int ColourUtils.colourFromString produced for the key; the
	 * getters return them without further checks.
	 */
	private final int analytics_consent_background_colour;
	private final int analytics_consent_title_font_colour;
	private final int analytics_consent_body_font_colour;
	private final int analytics_consent_body_linkColour;
	private final int analytics_consent_switch_label_font_colour;
	private final int analytics_consent_close_button_tint_colour;
	private final int analytics_consent_close_button_background_colour;
	private final int analytics_consent_toggle_onTint;
	private final int analytics_consent_toggle_offTint;
	private final int audioplayer_toolbar_backgroundColour;
	private final int audioplayer_toolbar_tintColour;
	private final int audioplayer_backgroundcolor;
	private final int audioplayer_control_backgroundcolor;
	private final int audioplayer_control_nexttrackbutton_tintcolor;
	private final int audioplayer_control_sharebutton_tintcolor;
	private final int audioplayer_control_pausebutton_tintcolor;
	private final int audioplayer_control_playbackrate_outlinecolor;
	private final int audioplayer_control_playbackrate_textcolor;
	private final int audioplayer_control_playbutton_tintcolor;
	private final int audioplayer_control_previoustrack_tintcolor;
	private final int audioplayer_control_downloadbutton_tintcolor;
	private final int audioplayer_control_check_tintcolor;
	private final int audioplayer_control_skipaheadbutton_tintcolor;
	private final int audioplayer_control_skipbehindbutton_tintcolor;
	private final int audioplayer_control_slider_thumbtintcolor;
	private final int audioplayer_control_slider_tintcolor;
	private final int audioplayer_control_timeelapsed_textcolor;
	private final int audioplayer_control_tracklength_textcolor;
	private final int audioplayer_headerview_controls_clearallbutton_textcolor;
	private final int audioplayer_headerview_nowplaying_title_textcolor;
	private final int audioplayer_headerview_nowplaying_track_subtitle_textcolor;
	private final int audioplayer_headerview_nowplaying_track_title_textcolor;
	private final int audioplayer_headerview_nowplaying_track_url_textcolor;
	private final int audioplayer_headerview_separatorbottom_backgroundcolor;
	private final int audioplayer_headerview_separatorcolor;
	private final int audioplayer_tracklist_backgroundcolor;
	private final int audioplayer_tracklist_cell_backgroundcolor;
	private final int audioplayer_tracklist_cell_downloadbutton_tintcolor;
	private final int audioplayer_tracklist_cell_dragbutton_tintcolor;
	private final int audioplayer_tracklist_cell_separatorcolor;
	private final int audioplayer_tracklist_cell_subtitle_textcolor;
	private final int audioplayer_tracklist_cell_title_textcolor;
	private final int audioplayer_tracklist_header_backgroundcolor;
	private final int audioplayer_tracklist_header_title_textcolor;
	private final int audioplayer_tracklist_header_subtitle_textcolor;
	private final int audioplayer_tracklist_header_downloadbutton_tintcolor;
	private final int audioplayer_tracklist_header_downloadbutton_ontintcolor;
	private final int audioplayer_tracklist_notracks_title_textcolor;
	private final int audioplayer_tracklist_notracks_title_linkcolor;
	private final int audioplayer_actions_header_title_textcolor;
	private final int audioplayer_actions_header_subtitle_textcolor;
	private final int audioplayer_actions_header_duration_textcolor;
	private final int audioplayer_actions_backgroundcolor;
	private final int audioplayer_actions_button_backgroundcolor;
	private final int audioplayer_actions_button_textcolor;

	/**
	 * A few parsed values are public final fields that callers read directly instead of through
	 * getters. final only fixes the reference, so anyone holding these FontStyle objects can still
	 * change them.
	 */
	public final FontStyle audioplayer_headerview_nowplaying_title_fontstyle;
	public final FontStyle audioplayer_tracklist_header_title_fontstyle;

	/**
	 * Pixel sizes from Display.spToPixels, or NaN when the key was absent or 0. NaN never reaches
	 * callers, because the getters substitute a constant.
	 */
	private final float audioplayer_control_playbackrate_fontsize;
	private final float audioplayer_control_timeelapsed_fontsize;
	private final float audioplayer_control_tracklength_fontsize;
	private final float audioplayer_headerview_controls_clearallbutton_fontsize;
	private final float audioplayer_headerview_nowplaying_track_subtitle_fontsize;
	private final float audioplayer_headerview_nowplaying_track_title_fontsize;
	private final float audioplayer_headerview_nowplaying_track_url_fontsize;
	private final float audioplayer_tracklist_cell_subtitle_fontsize;
	private final float audioplayer_tracklist_cell_title_fontsize;
	private final float audioplayer_tracklist_header_subtitle_fontsize;
	private final float audioplayer_tracklist_notracks_title_fontsize;
	private final float audioplayer_actions_header_title_fontsize;
	private final float audioplayer_actions_header_subtitle_fontsize;
	private final float audioplayer_actions_header_duration_fontsize;
	private final int miniplayer_backgroundColor;
	private final int miniplayer_progress_indicator_color;
	private final int miniplayer_progress_indicator_backgroundcolor;
	private final int miniplayer_track_title_textColor;
	private final int miniplayer_iconColor;

	private final int timeline_set_backgroundColour;
	private final int timeline_set_title_font_colour;
	private final FontStyle timeline_set_title_fontstyle;
	private final int timeline_set_body_font_colour;
	private final FontStyle timeline_set_body_fontstyle;
	private final int timeline_set_confirm_button_font_colour;
	private final int timeline_set_confirm_button_backgroundColour;
	private final int timeline_set_confirm_button_border_colour;
	private final int timeline_set_option_button_font_colour;
	private final int timeline_set_option_button_backgroundColour;
	private final int timeline_set_option_button_border_colour;
	private final int timeline_set_option_button_selected_font_colour;
	private final int timeline_set_option_button_selected_backgroundColour;
	private final int timeline_set_option_button_selected_border_colour;

	private final int toolbar_background_colour;
	private final int toolbar_icon_colour;

	private final int content_pdf_selection_colour;
	private final int content_backgroundColour;
	public final int content_ad_background_colour;
	private final int content_toolbar_backgroundColour;
	private final int content_toolbar_tintColour;

	private ContentButtonVisibility content_saveButton_visibility;
	private ContentButtonVisibility content_shareButton_visibility;

	private final int custom_web_toolbar_backgroundColour;
	private final int custom_web_toolbar_tintColour;
	private final int timeline_backgroundColour;

	public final int timeline_ad_background_colour;

	private final int saved_toolbar_backgroundColour;
	private final int saved_toolbar_tintColour;
	private final int timeline_toolbar_backgroundColour;
	private final int timeline_tabbar_backgroundColour;
	private final int timeline_tabbar_selectedTintColour;
	private final int timeline_tabbar_tintColour;
	private final int timeline_toolbar_tintColour;
	private final int timeline_error_intro_text_colour;
	private final int timeline_error_description_text_colour;
	private final int timeline_error_retry_button_background_colour;
	private final int timeline_error_retry_button_tint_colour;

	private final int timelinepicker_backgroundColour;
	private final int timelinepicker_font_colour;
	private final int timelinepicker_selected_font_colour;
	private final int timelinepicker_tintColour;
	/**
	 * Raw dp value from theme.json; getTimelinepicker_selected_lineheight converts it on each
	 * call.
	 */
	private final int timelinepicker_selected_lineheight;

	public final FontStyle timelinepicker_fontstyle;
	public final FontStyle timelinepicker_selected_fontstyle;
	/**
	 * Gravity codes produced by tabAlignment; they are also reused as the collection parent
	 * defaults.
	 */
	public final int timelinepicker_alignment;
	public final int timelinepicker_collection_alignment;

	private final int timeline_pull_to_refresh_icon_colour;
	private final int timeline_pull_to_refresh_background_colour;
	private final int settings_auto_archive_textColour;
	private final int settings_auto_archive_selected_textColour;
	private final int settings_auto_archive_backgroundColour;
	private final int settings_auto_archive_selected_backgroundColour;
	public final int settings_spreadmode_textColour;
	public final int settings_spreadmode_selected_textColour;
	public final int settings_spreadmode_backgroundColour;
	public final int settings_spreadmode_selected_backgroundColour;
	private final int settings_darkmode_textColour;
	private final int settings_darkmode_selected_textColour;
	private final int settings_darkmode_backgroundColour;
	private final int settings_darkmode_selected_backgroundColour;
	private final int settings_backgroundColour;
	private final int settings_toolbar_tintColour;
	private final int settings_toolbar_backgroundColour;
	private final int settings_list_row_backgroundColour;
	private final int settings_list_row_tint_colour;
	private final int settings_list_row_font_colour;
	private final int settings_list_row_title_font_colour;
	private final int settings_list_sectionHeader_font_colour;
	private final int settings_list_sectionDetail_font_colour;
	private final int settings_list_separator_colour;
	private final int settings_custom_banner_backgroundColour;
	private final int settings_custom_banner_title_font_colour;
	private final int settings_custom_banner_subtitle_font_colour;
	private final int settings_custom_banner_body_font_color;
	private final int settings_custom_banner_action_button_tint_color;
	private final int settings_custom_banner_action_button_background_color;
	private final int settings_textresize_title_font_colour;
	private final int settings_textresize_slider_tint_colour;
	private final int settings_textresize_slider_thumb_colour;
	private final int settings_textresize_image_tint_colour;
	private final int saved_backgroundColour;
	public final int notification_icon_resource_id;
	private final int notification_icon_colour;

	private final int sign_in_background_colour;
	private final int sign_in_cancel_button_text_colour;
	private final int sign_in_cancel_button_background_colour;
	private final int sign_in_forgotten_password_button_text_colour;
	private final int sign_in_need_help_heading_text_colour;
	private final int sign_in_need_help_button_text_colour;
	private final int sign_in_field_background_colour;
	private final int sign_in_field_text_colour;
	private final int sign_in_prompt_label_text_colour;
	private final int sign_in_server_message_label_text_colour;
	private final int sign_in_sign_in_button_background_colour;
	private final int sign_in_sign_in_button_text_colour;
	
	private final int voucher_code_background_colour;
	private final int voucher_code_prompt_label_text_colour;
	private final int voucher_code_subtitle_label_text_colour;
	private final int voucher_code_server_message_label_text_colour;
	private final int voucher_code_submit_button_text_colour;
	private final int voucher_code_submit_button_background_colour;
	private final int voucher_code_cancel_button_text_colour;
	private final int voucher_code_cancel_button_background_colour;
	private final int voucher_code_need_help_heading_text_colour;
	private final int voucher_code_need_help_button_text_colour;
	private final int voucher_code_forgotten_password_button_text_colour;
	private final int voucher_code_field_text_colour;
	private final int voucher_code_field_background_colour;
	
	private final int paywall_already_subscribed_text_colour;
	private final int paywall_already_subscribed_linkColour;
	private final FontStyle paywall_already_subscribed_link_fontstyle;
	private final FontStyle paywall_already_subscribed_fontstyle;
	private final FontStyle paywall_purchase_button_fontstyle;
	private final FontStyle paywall_subscribe_button_fontstyle;
	private final int paywall_background_colour;
	public final PaywallBlurType paywall_overlay_blur;
	private final int paywall_cancel_button_tint_colour;
	private final int paywall_purchase_button_background_colour;
	private final int paywall_purchase_button_tint_colour;
	private final int paywall_subscribe_button_background_colour;
	private final int paywall_subscribe_button_tint_colour;
	private final int paywall_text_colour;
	private final int paywall_banner_background_colour;
	private final int paywall_banner_description_text_colour;
	private final int paywall_banner_cta_text_colour;
	
	private final int subscribe_already_subscribed_colour;
	private final int subscribe_already_subscribed_linkColour;
	private final FontStyle subscribe_already_subscribed_link_fontstyle;
	private final FontStyle subscribe_already_subscribed_fontstyle;
	private final int subscribe_background_colour;
	private final int subscribe_cancel_button_tint_colour;
	private final int subscribe_cancel_button_background_colour;
	private final int subscribe_cancel_button_border_colour;
	private final int subscribe_label_colour;
	private final int subscribe_label_linkColour;
	public final FontStyle subscribe_label_fontstyle;
	private final int subscribe_levels_features_background_colour;
	private final int subscribe_levels_features_font_colour;
	private final int subscribe_levels_features_not_granted_font_colour;
	private final int subscribe_levels_selected_background_colour;
	private final int subscribe_levels_font_colour;
	private final int subscribe_levels_selected_font_colour;
	private final int subscribe_subtitle_colour;
	public final FontStyle subscribe_subtitle_fontstyle;
	private final int subscribe_title_colour;
	public final FontStyle subscribe_title_fontstyle;
	/**
	 * Keyed by subscription identifier. colorSet guarantees an entry for every active plan and SKU
	 * at load time, but the getters still handle unknown keys by returning fallbacks.
	 */
	private final HashMap<String, Integer> subscribe_subscribe_small_print_colours;
	private final HashMap<String, FontStyle> subscribe_subscribe_small_print_fontstyles;
	private final HashMap<String, Integer> subscribe_subscribe_button_background_colours;
	private final HashMap<String, Integer> subscribe_subscribe_button_tint_colours;
	private final int subscribe_subscribed_font_colour;
	private final int subscribe_subscribed_background_colour;
	private final int subscribe_reload_products_button_tint_colour;

	private final int content_image_backgroundColour;
	private final int content_image_caption_background_colour;
	private final int content_image_caption_font_colour;
	private final int content_image_copyright_background_colour;
	private final int content_image_copyright_font_colour;
	
	private final int navigator_background_colour;
	private final int navigator_selected_tint_colour;
	private final int navigator_title_text_colour;
	public final FontStyle navigator_title_fontstyle;
	public final boolean navigator_sectionpicker_visible;
	public final FontStyle navigator_sectionpicker_fontstyle;
	public final float navigator_sectionpicker_corner_radius;
	public final int navigator_sectionpicker_section_border_colour;
	public final int navigator_sectionpicker_selected_section_border_colour;
	public final int navigator_sectionpicker_section_background_colour;
	public final int navigator_sectionpicker_selected_section_background_colour;
	public final int navigator_sectionpicker_section_text_colour;
	public final int navigator_sectionpicker_selected_section_text_colour;

	private final int zendesk_toolbar_icon_colour;
	private final int zendesk_toolbar_background_colour;

	/**
	 * Lottie interstitial ad
	 */
	private InterstitialAdTypes interstitial_ad_type = InterstitialAdTypes.none;
	/**
	 * Assigned only inside the lottie branch of the constructor; otherwise they keep the Java
	 * defaults, 0 and null.
	 */
	private int interstitial_ad_background_colour;
	private String interstitial_ad_animation_url;

	/**
	 * optString returns an empty string for an absent key, so this is not null after construction.
	 * Because the field is public and mutable, callers can still reassign it.
	 */
	public String startup_interstitial_google_adunit;

	private final int help_screen_page_indicator_selected_colour;
	private final int help_screen_page_indicator_tint_colour;
	
	// Cached fonts and drawable paths
	private final HashMap<String, Typeface> cachedFonts = new HashMap<>();
	/**
	 * cachedFonts is keyed by font name, not by theme key, so several theme keys that name the
	 * same font share one Typeface. drawablePaths maps theme keys, and icon set child keys, to
	 * image paths; it is the only source the image getters use.
	 */
	private final HashMap<String, String> drawablePaths = new HashMap<>();

	/*
	 * Search screen
	 */

	public final int search_backgroundColour;
	public final int search_toolbar_tintColour;
	public final int search_toolbar_backgroundColour;
	/**
	 * Public maps filled once in the constructor and handed out as they are, so any change a
	 * caller makes is seen by every other reader of this theme.
	 */
	public final HashMap<String, String> help_screenImages = new HashMap<>();
	public final HashMap<String, String> help_screenBackgroundImages = new HashMap<>();
	/**
	 * Keyed by the feature names in 'subscribe_levels_feature_theme'. Each entry holds unchecked
	 * image paths that are resolved only when its getters are called.
	 */
	public final Map<String, SubscribeFeatureTheme> subscribe_levels_feature_theme = new HashMap<>();
	public final HashMap<String, String> menu_iconImages = new HashMap<>();
	public final HashMap<String, String> selected_menu_iconImages = new HashMap<>();
	public final HashMap<String, Integer> menu_iconColours = new HashMap<>();
	public final HashMap<String, Integer> selected_menu_iconColours = new HashMap<>();
	public final HashMap<String, Integer> menu_textColours = new HashMap<>();
	public final HashMap<String, Integer> selected_menu_textColours = new HashMap<>();
	public final HashMap<String, String> toolbar_buttonIcons = new HashMap<>();
	public final HashMap<String, ToolbarTitleMode> tab_toolbar_titleModes = new HashMap<>();

	/**
	 * Keyed by help screen name; loadHelpScreenTheme ensures that every config help screen of type
	 * help_screen has an entry.
	 */
	public final HashMap<String, HelpScreenTheme> help_screen_theme = new HashMap<>();
	/**
	 * Keyed by the keys of the 'storefront' object; each Storefront owns its own filter groups.
	 */
	public final Map<String, Storefront> storefront = new HashMap<>();
	/**
	 * Keyed by the tab names found under 'collection_parents'.
	 */
	public final Map<String, CollectionParent> collectionParents = new HashMap<>();
	public ViafouraTheme viafoura = null;

	/**
	 * Icon getters look up the path stored under their theme key, and the bundle builds a new
	 * Drawable on each call. The four content icons were loaded with loadIconPath, so their paths
	 * are always present.
	 */
	public Drawable getContent_unsave_iconImage()
	{
		return this.getIcon(drawablePaths.get("content_unsave_iconImage"));
	}

	public ContentButtonVisibility getContent_saveButton_visibility() {
		return content_saveButton_visibility;
	}

	public ContentButtonVisibility getContent_shareButton_visibility() {
		return content_shareButton_visibility;
	}

	public Drawable getContent_save_iconImage()
	{
		return this.getIcon(drawablePaths.get("content_save_iconImage"));
	}

	public Drawable getContent_share_iconImage()
	{
		return this.getIcon(drawablePaths.get("content_share_iconImage"));
	}

	public Drawable getContent_navigate_iconImage()
	{
		return this.getIcon(drawablePaths.get("content_navigate_iconImage"));
	}

	/**
	 * Loaded as mandatory, so a path is always stored, and the file existed in the bundle when the
	 * theme was built.
	 */
	public android.graphics.drawable.Drawable getNavigator_placeholder_image()
	{
		return bundle.getImageDrawable(drawablePaths.get("navigator_placeholder_image"));
	}

	/**
	 * Toolbar logos are optional, so drawablePaths may have no entry, in which case the bundle is
	 * asked for null.
	 */
	public android.graphics.drawable.Drawable getContent_toolbarImage()
	{
		return bundle.getImageDrawable(drawablePaths.get("content_toolbar_logo"));
	}

	public android.graphics.drawable.Drawable getCustom_web_toolbar_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("custom_web_toolbar_logo"));
	}

	public android.graphics.drawable.Drawable getTimeline_toolbarImage()
	{
		return bundle.getImageDrawable(drawablePaths.get("timeline_toolbar_logo"));
	}
	
	public android.graphics.drawable.Drawable getSaved_toolbar_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("saved_toolbar_logo"));
	}
	
	public android.graphics.drawable.Drawable getSettings_toolbar_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("settings_toolbar_logo"));
	}
	
	public int getAudioplayer_toolbar_backgroundColour()
	{
		return audioplayer_toolbar_backgroundColour;
	}
	
	public int getAudioplayer_toolbar_tintColour()
	{
		return audioplayer_toolbar_tintColour;
	}
	
	public int getAudioplayer_backgroundcolor()
	{
		return audioplayer_backgroundcolor;
	}
	
	public int getAudioplayer_control_backgroundcolor()
	{
		return audioplayer_control_backgroundcolor;
	}
	
	public int getAudioplayer_control_nexttrackbutton_tintcolor()
	{
		return audioplayer_control_nexttrackbutton_tintcolor;
	}
	
	public int getAudioplayer_control_sharebutton_tintcolor()
	{
		return audioplayer_control_sharebutton_tintcolor;
	}

	public int getAudioplayer_control_pausebutton_tintcolor()
	{
		return audioplayer_control_pausebutton_tintcolor;
	}
	
	public int getAudioplayer_control_playbackrate_outlinecolor()
	{
		return audioplayer_control_playbackrate_outlinecolor;
	}
	
	public int getAudioplayer_control_playbackrate_textcolor()
	{
		return audioplayer_control_playbackrate_textcolor;
	}
	
	public int getAudioplayer_control_playbutton_tintcolor()
	{
		return audioplayer_control_playbutton_tintcolor;
	}
	
	public int getAudioplayer_control_downloadbutton_tintcolor()
	{
		return audioplayer_control_downloadbutton_tintcolor;
	}
	
	public int getAudioplayer_control_check_tintcolor()
	{
		return audioplayer_control_check_tintcolor;
	}
	
	public int getAudioplayer_control_previoustrack_tintcolor()
	{
		return audioplayer_control_previoustrack_tintcolor;
	}
	
	public int getAudioplayer_control_skipaheadbutton_tintcolor()
	{
		return audioplayer_control_skipaheadbutton_tintcolor;
	}
	
	public int getAudioplayer_control_skipbehindbutton_tintcolor()
	{
		return audioplayer_control_skipbehindbutton_tintcolor;
	}
	
	public int getAudioplayer_control_slider_thumbtintcolor()
	{
		return audioplayer_control_slider_thumbtintcolor;
	}
	
	public int getAudioplayer_control_slider_tintcolor()
	{
		return audioplayer_control_slider_tintcolor;
	}
	
	public int getAudioplayer_control_timeelapsed_textcolor()
	{
		return audioplayer_control_timeelapsed_textcolor;
	}
	
	public int getAudioplayer_control_tracklength_textcolor()
	{
		return audioplayer_control_tracklength_textcolor;
	}
	
	public int getAudioplayer_headerview_controls_clearallbutton_textcolor()
	{
		return audioplayer_headerview_controls_clearallbutton_textcolor;
	}
	
	public int getAudioplayer_headerview_nowplaying_title_textcolor()
	{
		return audioplayer_headerview_nowplaying_title_textcolor;
	}
	
	public int getAudioplayer_headerview_nowplaying_track_subtitle_textcolor()
	{
		return audioplayer_headerview_nowplaying_track_subtitle_textcolor;
	}
	
	public int getAudioplayer_headerview_nowplaying_track_title_textcolor()
	{
		return audioplayer_headerview_nowplaying_track_title_textcolor;
	}
	
	public int getAudioplayer_headerview_nowplaying_track_url_textcolor()
	{
		return audioplayer_headerview_nowplaying_track_url_textcolor;
	}
	
	public int getAudioplayer_headerview_separatorbottom_backgroundcolor()
	{
		return audioplayer_headerview_separatorbottom_backgroundcolor;
	}
	
	public int getAudioplayer_headerview_separatorcolor()
	{
		return audioplayer_headerview_separatorcolor;
	}
	
	public int getAudioplayer_tracklist_backgroundcolor()
	{
		return audioplayer_tracklist_backgroundcolor;
	}
	
	public int getAudioplayer_tracklist_cell_backgroundcolor()
	{
		return audioplayer_tracklist_cell_backgroundcolor;
	}
	
	public int getAudioplayer_tracklist_cell_downloadbutton_tintcolor()
	{
		return audioplayer_tracklist_cell_downloadbutton_tintcolor;
	}
	
	public int getAudioplayer_tracklist_cell_dragbutton_tintcolor()
	{
		return audioplayer_tracklist_cell_dragbutton_tintcolor;
	}
	
	public int getAudioplayer_tracklist_cell_separatorcolor()
	{
		return audioplayer_tracklist_cell_separatorcolor;
	}
	
	public int getAudioplayer_tracklist_cell_subtitle_textcolor()
	{
		return audioplayer_tracklist_cell_subtitle_textcolor;
	}
	
	public int getAudioplayer_tracklist_cell_title_textcolor()
	{
		return audioplayer_tracklist_cell_title_textcolor;
	}
	
	public int getAudioplayer_tracklist_header_backgroundcolor()
	{
		return audioplayer_tracklist_header_backgroundcolor;
	}
	
	public int getAudioplayer_tracklist_header_title_textcolor()
	{
		return audioplayer_tracklist_header_title_textcolor;
	}
	
	public int getAudioplayer_tracklist_header_subtitle_textcolor()
	{
		return audioplayer_tracklist_header_subtitle_textcolor;
	}
	
	public int getAudioplayer_tracklist_header_downloadbutton_tintcolor()
	{
		return audioplayer_tracklist_header_downloadbutton_tintcolor;
	}
	
	public int getAudioplayer_tracklist_header_downloadbutton_ontintcolor()
	{
		return audioplayer_tracklist_header_downloadbutton_ontintcolor;
	}
	
	public int getAudioplayer_tracklist_notracks_title_textcolor()
	{
		return audioplayer_tracklist_notracks_title_textcolor;
	}
	
	public int getAudioplayer_tracklist_notracks_title_linkcolor()
	{
		return audioplayer_tracklist_notracks_title_linkcolor;
	}
	
	public int getAudioplayer_actions_header_title_textcolor()
	{
		return audioplayer_actions_header_title_textcolor;
	}
	
	public int getAudioplayer_actions_header_subtitle_textcolor()
	{
		return audioplayer_actions_header_subtitle_textcolor;
	}
	
	public int getAudioplayer_actions_header_duration_textcolor()
	{
		return audioplayer_actions_header_duration_textcolor;
	}

	public int getAudioplayer_actions_backgroundcolor()
	{
		return audioplayer_actions_backgroundcolor;
	}

	public int getAudioplayer_actions_button_backgroundcolor()
	{
		return audioplayer_actions_button_backgroundcolor;
	}

	public int getAudioplayer_actions_button_textcolor()
	{
		return audioplayer_actions_button_textcolor;
	}
	
	/**
	 * NaN marks a size that was absent or zero in fontSize, and in that case a fixed constant is
	 * returned. The constants are not the same across all of these getters, so check each getter's
	 * own constant rather than assuming one shared value.
	 */
	public float getAudioplayer_control_playbackrate_fontsize()
	{
		return Float.isNaN(audioplayer_control_playbackrate_fontsize) ? 1.6973894E7f : audioplayer_control_playbackrate_fontsize;
	}

	public float getAudioplayer_control_timeelapsed_fontsize()
	{
		return Float.isNaN(audioplayer_control_timeelapsed_fontsize) ? 1.6973894E7f : audioplayer_control_timeelapsed_fontsize;
	}

	public float getAudioplayer_control_tracklength_fontsize()
	{
		return Float.isNaN(audioplayer_control_tracklength_fontsize) ? 1.6973894E7f : audioplayer_control_tracklength_fontsize;
	}

	public float getAudioplayer_headerview_controls_clearallbutton_fontsize()
	{
		return Float.isNaN(audioplayer_headerview_controls_clearallbutton_fontsize) ? 1.6973892E7f : audioplayer_headerview_controls_clearallbutton_fontsize;
	}

	public float getAudioplayer_headerview_nowplaying_track_subtitle_fontsize()
	{
		return Float.isNaN(audioplayer_headerview_nowplaying_track_subtitle_fontsize) ? 1.6973892E7f : audioplayer_headerview_nowplaying_track_subtitle_fontsize;
	}

	public float getAudioplayer_headerview_nowplaying_track_title_fontsize()
	{
		return Float.isNaN(audioplayer_headerview_nowplaying_track_title_fontsize) ? 1.697389E7f : audioplayer_headerview_nowplaying_track_title_fontsize;
	}

	public float getAudioplayer_headerview_nowplaying_track_url_fontsize()
	{
		return Float.isNaN(audioplayer_headerview_nowplaying_track_url_fontsize) ? 1.6973892E7f : audioplayer_headerview_nowplaying_track_url_fontsize;
	}

	public float getAudioplayer_tracklist_cell_subtitle_fontsize()
	{
		return Float.isNaN(audioplayer_tracklist_cell_subtitle_fontsize) ? 1.6973894E7f : audioplayer_tracklist_cell_subtitle_fontsize;
	}

	public float getAudioplayer_tracklist_cell_title_fontsize()
	{
		return Float.isNaN(audioplayer_tracklist_cell_title_fontsize) ? 1.6973894E7f : audioplayer_tracklist_cell_title_fontsize;
	}

	public float getAudioplayer_tracklist_header_subtitle_fontsize()
	{
		return Float.isNaN(audioplayer_tracklist_header_subtitle_fontsize) ? 1.6973892E7f : audioplayer_tracklist_header_subtitle_fontsize;
	}

	public float getAudioplayer_tracklist_notracks_title_fontsize()
	{
		return Float.isNaN(audioplayer_tracklist_notracks_title_fontsize) ? 1.6973892E7f : audioplayer_tracklist_notracks_title_fontsize;
	}

	public float getAudioplayer_actions_header_title_fontsize()
	{
		return Float.isNaN(audioplayer_actions_header_title_fontsize) ? 1.6973892E7f : audioplayer_actions_header_title_fontsize;
	}

	public float getAudioplayer_actions_header_subtitle_fontsize()
	{
		return Float.isNaN(audioplayer_actions_header_subtitle_fontsize) ? 1.6973894E7f : audioplayer_actions_header_subtitle_fontsize;
	}

	public float getAudioplayer_actions_header_duration_fontsize()
	{
		return Float.isNaN(audioplayer_actions_header_duration_fontsize) ? 1.6973894E7f : audioplayer_actions_header_duration_fontsize;
	}
	
	/**
	 * Audio player images were loaded as optional, so the bundle may receive null or an unchecked
	 * path here.
	 */
	public Drawable getAudioplayer_control_nexttrackbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_nexttrackbutton_image"));
	}

	public Drawable getAudioplayer_control_pausebutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_pausebutton_image"));
	}

	public Drawable getAudioplayer_control_playbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_playbutton_image"));
	}

	public Drawable getAudioplayer_control_previoustrack_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_previoustrack_image"));
	}

	public Drawable getAudioplayer_control_skipaheadbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_skipaheadbutton_image"));
	}

	public Drawable getAudioplayer_control_downloadbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_downloadbutton_image"));
	}

	public Drawable getAudioplayer_control_check_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_check_image"));
	}

	public Drawable getAudioplayer_control_skipbehindbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_skipbehindbutton_image"));
	}

	public Drawable getAudioplayer_control_sharebutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_control_sharebutton_image"));
	}

	public Drawable getAudioplayer_headerview_nowplaying_default_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_headerview_nowplaying_default_image"));
	}

	public Drawable getAudioplayer_tracklist_header_downloadbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_image"));
	}

	public Drawable getAudioplayer_tracklist_header_downloadbutton_onimage()
	{
		return this.getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_onimage"));
	}

	public Drawable getAudioplayer_tracklist_cell_default_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_tracklist_cell_default_image"));
	}

	public Drawable getAudioplayer_tracklist_cell_downloadbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_tracklist_cell_downloadbutton_image"));
	}

	public Drawable getAudioplayer_tracklist_cell_dragbutton_image()
	{
		return this.getIcon(drawablePaths.get("audioplayer_tracklist_cell_dragbutton_image"));
	}

	public Drawable getAudioplayer_actions_header_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_header_icon"));
	}

	public Drawable getAudioplayer_actions_playnow_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_playnow_icon"));
	}

	public Drawable getAudioplayer_actions_playnext_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_playnext_icon"));
	}

	public Drawable getAudioplayer_actions_addtoqueue_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_addtoqueue_icon"));
	}

	public Drawable getAudioplayer_actions_gotoparent_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_gotoparent_icon"));
	}

	public Drawable getAudioplayer_actions_shareurl_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_shareurl_icon"));
	}

	public Drawable getAudioplayer_actions_gotoqueue_icon()
	{
		return this.getIcon(drawablePaths.get("audioplayer_actions_gotoqueue_icon"));
	}

	public int getMiniplayer_backgroundColor()
	{
		return miniplayer_backgroundColor;
	}

	public int getMiniplayer_progress_indicator_color()
	{
		return miniplayer_progress_indicator_color;
	}
	
	public int getMiniplayer_progress_indicator_backgroundcolor()
	{
		return miniplayer_progress_indicator_backgroundcolor;
	}
	
	public int getMiniplayer_track_title_textColor()
	{
		return miniplayer_track_title_textColor;
	}
	
	public int getMiniplayer_iconColor()
	{
		return miniplayer_iconColor;
	}
	
	public int getTimeline_set_backgroundColour()
	{
		return timeline_set_backgroundColour;
	}

	public int getTimeline_set_title_font_colour()
	{
		return timeline_set_title_font_colour;
	}

	public int getTimeline_set_body_font_colour()
	{
		return timeline_set_body_font_colour;
	}

	public int getTimeline_set_confirm_button_font_colour()
	{
		return timeline_set_confirm_button_font_colour;
	}

	public int getTimeline_set_confirm_button_backgroundColour()
	{
		return timeline_set_confirm_button_backgroundColour;
	}

	public int getTimeline_set_confirm_button_border_colour()
	{
		return timeline_set_confirm_button_border_colour;
	}

	public int getTimeline_set_option_button_font_colour()
	{
		return timeline_set_option_button_font_colour;
	}

	public int getTimeline_set_option_button_backgroundColour()
	{
		return timeline_set_option_button_backgroundColour;
	}

	public int getTimeline_set_option_button_border_colour()
	{
		return timeline_set_option_button_border_colour;
	}

	public int getTimeline_set_option_button_selected_font_colour()
	{
		return timeline_set_option_button_selected_font_colour;
	}

	public int getTimeline_set_option_button_selected_backgroundColour()
	{
		return timeline_set_option_button_selected_backgroundColour;
	}

	public int getTimeline_set_option_button_selected_border_colour()
	{
		return timeline_set_option_button_selected_border_colour;
	}
	
	public int getToolbar_background_colour()
	{
		return toolbar_background_colour;
	}

	public int getToolbar_icon_colour()
	{
		return toolbar_icon_colour;
	}
	
	/**
	 * Same pattern as getIcon, but calling the bundle directly; the miniplayer default image is
	 * optional.
	 */
	public android.graphics.drawable.Drawable getMiniplayer_default_image()
	{
		return bundle.getImageDrawable(drawablePaths.get("miniplayer_default_image"));
	}
	
	public Drawable getMiniplayer_skipbehind_icon()
	{
		return this.getIcon(drawablePaths.get("miniplayer_skipbehind_icon"));
	}
	
	public Drawable getMiniplayer_play_icon()
	{
		return this.getIcon(drawablePaths.get("miniplayer_play_icon"));
	}
	
	public Drawable getMiniplayer_pause_icon()
	{
		return this.getIcon(drawablePaths.get("miniplayer_pause_icon"));
	}
	
	public int getAnalytics_consent_background_colour()
	{
		return analytics_consent_background_colour;
	}
	
	public int getAnalytics_consent_title_font_colour()
	{
		return analytics_consent_title_font_colour;
	}
	
	public int getAnalytics_consent_body_font_colour()
	{
		return analytics_consent_body_font_colour;
	}
	
	public int getAnalytics_consent_body_linkColour()
	{
		return analytics_consent_body_linkColour;
	}
	
	public int getAnalytics_consent_switch_label_font_colour()
	{
		return analytics_consent_switch_label_font_colour;
	}
	
	public int getAnalytics_consent_close_button_tint_colour()
	{
		return analytics_consent_close_button_tint_colour;
	}
	
	public int getAnalytics_consent_close_button_background_colour()
	{
		return analytics_consent_close_button_background_colour;
	}
	
	public int getAnalytics_consent_toggle_onTint()
	{
		return analytics_consent_toggle_onTint;
	}
	
	public int getAnalytics_consent_toggle_offTint()
	{
		return analytics_consent_toggle_offTint;
	}
	
	/**
	 * Optional image, so for a theme without it this getter passes null to the bundle.
	 */
	public android.graphics.drawable.Drawable getAnalytics_consent_header_image()
	{
		return bundle.getImageDrawable(drawablePaths.get("analytics_consent_header_image"));
	}
	
	public int getTimeline_backgroundColour()
	{
		return timeline_backgroundColour;
	}
	
	public int getSaved_backgroundColour()
	{
		return saved_backgroundColour;
	}
	
	public int getTimelinepicker_backgroundColour()
	{
		return timelinepicker_backgroundColour;
	}
	
	public int getTimelinepicker_font_colour()
	{
		return timelinepicker_font_colour;
	}
	
	public int getTimelinepicker_selected_font_colour()
	{
		return timelinepicker_selected_font_colour;
	}
	
	public int getTimelinepicker_tintColour()
	{
		return timelinepicker_tintColour;
	}
	
	/**
	 * The stored value stays in dp, and Display.dpToPixels runs on every call.
	 */
	public int getTimelinepicker_selected_lineheight()
	{
		return Display.dpToPixels(timelinepicker_selected_lineheight);
	}
	
	public int getTimeline_error_intro_text_colour()
	{
		return timeline_error_intro_text_colour;
	}

	public int getTimeline_error_description_text_colour()
	{
		return timeline_error_description_text_colour;
	}

	public int getTimeline_error_retry_button_background_colour()
	{
		return timeline_error_retry_button_background_colour;
	}

	public int getTimeline_error_retry_button_tint_colour()
	{
		return timeline_error_retry_button_tint_colour;
	}
	
	public int getTimeline_pull_to_refresh_icon_colour()
	{
		return timeline_pull_to_refresh_icon_colour;
	}
	
	public int getTimeline_pull_to_refresh_background_colour()
	{
		return timeline_pull_to_refresh_background_colour;
	}
	
	public int getContent_pdf_selection_colour()
	{
		return content_pdf_selection_colour;
	}
	
	public int getContent_backgroundColour()
	{
		return content_backgroundColour;
	}
	
	public int getSaved_toolbar_backgroundColour()
	{
		return saved_toolbar_backgroundColour;
	}
	
	public int getSaved_toolbar_tintColour()
	{
		return saved_toolbar_tintColour;
	}
	
	public int getTimeline_toolbar_backgroundColour()
	{
		return timeline_toolbar_backgroundColour;
	}
	
	public int getTimeline_toolbar_tintColour()
	{
		return timeline_toolbar_tintColour;
	}
	
	public int getContent_toolbar_backgroundColour()
	{
		return content_toolbar_backgroundColour;
	}
	
	public int getContent_toolbar_tintColour()
	{
		return content_toolbar_tintColour;
	}
	
	public int getCustom_web_toolbar_backgroundColour()
	{
		return custom_web_toolbar_backgroundColour;
	}

	public int getCustom_web_toolbar_tintColour()
	{
		return custom_web_toolbar_tintColour;
	}
	
	public int getTimeline_tabbar_backgroundColour()
	{
		return timeline_tabbar_backgroundColour;
	}
	
	public int getTimeline_tabbar_selectedTintColour()
	{
		return timeline_tabbar_selectedTintColour;
	}
	
	public int getTimeline_tabbar_tintColour()
	{
		return timeline_tabbar_tintColour;
	}

	public int getSettings_auto_archive_textColour()
	{
		return settings_auto_archive_textColour;
	}

	public int getSettings_auto_archive_selected_textColour()
	{
		return settings_auto_archive_selected_textColour;
	}

	public int getSettings_auto_archive_backgroundColour()
	{
		return settings_auto_archive_backgroundColour;
	}

	public int getSettings_auto_archive_selected_backgroundColour()
	{
		return settings_auto_archive_selected_backgroundColour;
	}

	public int getSettings_darkmode_textColour()
	{
		return settings_darkmode_textColour;
	}
	
	public int getSettings_darkmode_selected_textColour()
	{
		return settings_darkmode_selected_textColour;
	}
	
	public int getSettings_darkmode_backgroundColour()
	{
		return settings_darkmode_backgroundColour;
	}
	
	public int getSettings_darkmode_selected_backgroundColour()
	{
		return settings_darkmode_selected_backgroundColour;
	}
	
	public int getSettings_backgroundColour()
	{
		return settings_backgroundColour;
	}
	
	public int getSettings_toolbar_backgroundColour()
	{
		return settings_toolbar_backgroundColour;
	}
	
	public int getSettings_toolbar_tintColour()
	{
		return settings_toolbar_tintColour;
	}
	
	public int getSettings_list_row_backgroundColour()
	{
		return settings_list_row_backgroundColour;
	}
	
	public int getSettings_list_row_tint_colour()
	{
		return settings_list_row_tint_colour;
	}
	
	public int getSettings_list_row_font_colour()
	{
		return settings_list_row_font_colour;
	}
	
	public int getSettings_list_row_title_font_colour()
	{
		return settings_list_row_title_font_colour;
	}
	
	public int getSettings_list_sectionHeader_font_colour()
	{
		return settings_list_sectionHeader_font_colour;
	}
	
	public int getSettings_list_sectionDetail_font_colour()
	{
		return settings_list_sectionDetail_font_colour;
	}
	
	public int getSettings_list_separator_colour()
	{
		return settings_list_separator_colour;
	}
	
	public int getSettings_custom_banner_backgroundColour()
	{
		return settings_custom_banner_backgroundColour;
	}
	
	public int getSettings_custom_banner_title_font_colour()
	{
		return settings_custom_banner_title_font_colour;
	}
	
	public int getSettings_custom_banner_subtitle_font_colour()
	{
		return settings_custom_banner_subtitle_font_colour;
	}
	
	public int getSettings_custom_banner_body_font_color()
	{
		return settings_custom_banner_body_font_color;
	}
	
	public int getSettings_custom_banner_action_button_tint_color()
	{
		return settings_custom_banner_action_button_tint_color;
	}
	
	public int getSettings_custom_banner_action_button_background_color()
	{
		return settings_custom_banner_action_button_background_color;
	}
	
	public int getSettings_textresize_title_font_colour()
	{
		return settings_textresize_title_font_colour;
	}
	
	public int getSettings_textresize_slider_tint_colour()
	{
		return settings_textresize_slider_tint_colour;
	}
	
	public int getSettings_textresize_slider_thumb_colour()
	{
		return settings_textresize_slider_thumb_colour;
	}
	
	public int getSettings_textresize_image_tint_colour()
	{
		return settings_textresize_image_tint_colour;
	}
	
	/**
	 * Loaded through loadIconPath in the constructor, so this path is always present and the file
	 * existed in the bundle at load time.
	 */
	public Drawable getSettings_textresize_smaller_image()
	{
		return this.getIcon(drawablePaths.get("settings_textresize_smaller_image"));
	}
	
	public Drawable getSettings_textresize_larger_image()
	{
		return this.getIcon(drawablePaths.get("settings_textresize_larger_image"));
	}

	public int getNotification_icon_colour() {
		return notification_icon_colour;
	}

	/**
	 * Mandatory logo: the constructor rejects a theme whose sign_in_logo is empty or missing from
	 * the bundle.
	 */
	public android.graphics.drawable.Drawable getSign_in_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("sign_in_logo"));
	}
	
	public int getSign_in_background_colour()
	{
		return sign_in_background_colour;
	}
	
	public int getSign_in_cancel_button_text_colour()
	{
		return sign_in_cancel_button_text_colour;
	}
	
	public int getSign_in_cancel_button_background_colour()
	{
		return sign_in_cancel_button_background_colour;
	}
	
	public int getSign_in_forgotten_password_button_text_colour()
	{
		return sign_in_forgotten_password_button_text_colour;
	}
	
	public int getSign_in_need_help_heading_text_colour()
	{
		return sign_in_need_help_heading_text_colour;
	}
	
	public int getSign_in_need_help_button_text_colour()
	{
		return sign_in_need_help_button_text_colour;
	}
	
	public int getSign_in_prompt_label_text_colour()
	{
		return sign_in_prompt_label_text_colour;
	}
	
	public int getSign_in_server_message_label_text_colour()
	{
		return sign_in_server_message_label_text_colour;
	}
	
	public int getSign_in_sign_in_button_background_colour()
	{
		return sign_in_sign_in_button_background_colour;
	}
	
	public int getSign_in_sign_in_button_text_colour()
	{
		return sign_in_sign_in_button_text_colour;
	}
	
	public int getSign_in_field_text_colour() {
		return sign_in_field_text_colour;
	}
	
	public int getSign_in_field_background_colour() {
		return sign_in_field_background_colour;
	}
	
	/**
	 * Mandatory logo, validated for a non-empty path and file existence at load time.
	 */
	public android.graphics.drawable.Drawable getVoucher_code_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("voucher_code_logo"));
	}
	
	public int getVoucher_code_background_colour()
	{
		return voucher_code_background_colour;
	}
	
	public int getVoucher_code_prompt_label_text_colour()
	{
		return voucher_code_prompt_label_text_colour;
	}
	
	public int getVoucher_code_subtitle_label_text_colour()
	{
		return voucher_code_subtitle_label_text_colour;
	}
	
	public int getVoucher_code_server_message_label_text_colour()
	{
		return voucher_code_server_message_label_text_colour;
	}
	
	public int getVoucher_code_submit_button_text_colour()
	{
		return voucher_code_submit_button_text_colour;
	}
	
	public int getVoucher_code_submit_button_background_colour()
	{
		return voucher_code_submit_button_background_colour;
	}
	
	public int getVoucher_code_cancel_button_text_colour()
	{
		return voucher_code_cancel_button_text_colour;
	}
	
	public int getVoucher_code_cancel_button_background_colour()
	{
		return voucher_code_cancel_button_background_colour;
	}
	
	public int getVoucher_code_need_help_heading_text_colour()
	{
		return voucher_code_need_help_heading_text_colour;
	}
	
	public int getVoucher_code_need_help_button_text_colour()
	{
		return voucher_code_need_help_button_text_colour;
	}
	
	public int getVoucher_code_forgotten_password_button_text_colour()
	{
		return voucher_code_forgotten_password_button_text_colour;
	}
	
	public int getVoucher_code_field_text_colour()
	{
		return voucher_code_field_text_colour;
	}
	
	public int getVoucher_code_field_background_colour()
	{
		return voucher_code_field_background_colour;
	}
	
	public int getPaywall_already_subscribed_text_colour()
	{
		return paywall_already_subscribed_text_colour;
	}
	
	public int getPaywall_already_subscribed_linkColour()
	{
		return paywall_already_subscribed_linkColour;
	}
	
	/**
	 * The link style was allowed to be absent, so this may be a default FontStyle, but it is never
	 * null.
	 */
	public FontStyle getPaywall_already_subscribed_link_fontstyle() {
		return paywall_already_subscribed_link_fontstyle;
	}

	public FontStyle getPaywall_already_subscribed_fontstyle() {
		return paywall_already_subscribed_fontstyle;
	}

	public FontStyle getPaywall_purchase_button_fontstyle() {
		return paywall_purchase_button_fontstyle;
	}

	public FontStyle getPaywall_subscribe_button_fontstyle() {
		return paywall_subscribe_button_fontstyle;
	}

	public int getPaywall_background_colour()
	{
		return paywall_background_colour;
	}
	
	public int getPaywall_cancel_button_tint_colour()
	{
		return paywall_cancel_button_tint_colour;
	}
	
	public int getPaywall_subscribe_button_background_colour()
	{
		return paywall_subscribe_button_background_colour;
	}
	
	public int getPaywall_subscribe_button_tint_colour()
	{
		return paywall_subscribe_button_tint_colour;
	}
	
	public int getPaywall_purchase_button_tint_colour()
	{
		return paywall_purchase_button_tint_colour;
	}
	
	public int getPaywall_purchase_button_background_colour()
	{
		return paywall_purchase_button_background_colour;
	}
	
	public int getPaywall_text_colour()
	{
		return paywall_text_colour;
	}
	
	public int getPaywall_banner_background_colour()
	{
		return paywall_banner_background_colour;
	}
	
	public int getPaywall_banner_description_text_colour()
	{
		return paywall_banner_description_text_colour;
	}
	
	public int getPaywall_banner_cta_text_colour()
	{
		return paywall_banner_cta_text_colour;
	}
	
	/**
	 * Mandatory logo: the constructor already checked that its path is non-empty and that the file
	 * exists in the bundle.
	 */
	public android.graphics.drawable.Drawable getPaywall_logo()
	{
		return bundle.getImageDrawable(drawablePaths.get("paywall_logo"));
	}
	
	public int getSubscribe_already_subscribed_colour()
	{
		return subscribe_already_subscribed_colour;
	}

	public int getSubscribe_already_subscribed_linkColour()
	{
		return subscribe_already_subscribed_linkColour;
	}
	
	/**
	 * May be a default FontStyle when the theme omits the style, but it is never null.
	 */
	public FontStyle getSubscribe_already_subscribed_link_fontstyle() {
		return subscribe_already_subscribed_link_fontstyle;
	}

	public FontStyle getSubscribe_already_subscribed_fontstyle() {
		return subscribe_already_subscribed_fontstyle;
	}

	public int getSubscribe_background_colour()
	{
		return subscribe_background_colour;
	}
	
	public int getSubscribe_cancel_button_background_colour()
	{
		return subscribe_cancel_button_background_colour;
	}
	
	public int getSubscribe_cancel_button_border_colour()
	{
		return subscribe_cancel_button_border_colour;
	}
	
	public int getSubscribe_cancel_button_tint_colour()
	{
		return subscribe_cancel_button_tint_colour;
	}
	
	public int getSubscribe_label_colour()
	{
		return subscribe_label_colour;
	}

	public int getSubscribe_label_linkColour()
	{
		return subscribe_label_linkColour;
	}
	
	public int getSubscribe_levels_features_background_colour()
	{
		return subscribe_levels_features_background_colour;
	}
	
	public int getSubscribe_levels_features_font_colour()
	{
		return subscribe_levels_features_font_colour;
	}
	
	public int getSubscribe_levels_features_not_granted_font_colour()
	{
		return subscribe_levels_features_not_granted_font_colour;
	}
	
	public int getSubscribe_levels_selected_background_colour()
	{
		return subscribe_levels_selected_background_colour;
	}
	
	public int getSubscribe_levels_font_colour()
	{
		return subscribe_levels_font_colour;
	}
	
	public int getSubscribe_levels_selected_font_colour()
	{
		return subscribe_levels_selected_font_colour;
	}
	
	public int getSubscribe_subscribed_font_colour()
	{
		return subscribe_subscribed_font_colour;
	}
	
	public int getSubscribe_subscribed_background_colour()
	{
		return subscribe_subscribed_background_colour;
	}
	
	/**
	 * Mandatory image checked at load time, so the path is always present.
	 */
	public android.graphics.drawable.Drawable getSubscribe_subscribed_image()
	{
		return bundle.getImageDrawable(drawablePaths.get("subscribe_subscribed_image"));
	}

	public int getSubscribe_subtitle_colour()
	{
		return subscribe_subtitle_colour;
	}
	
	public int getSubscribe_title_colour()
	{
		return subscribe_title_colour;
	}

	
	/**
	 * Looks up the colour for a subscription identifier. An unknown key and a stored
	 * ColourUtils.NO_COLOUR both return the same fixed constant, which the button tint getter also
	 * uses.
	 */
	public int getSubscribe_subscribe_small_print_colour(String key)
	{
		Integer c = subscribe_subscribe_small_print_colours.get(key);

		// NO_COLOUR marks an undeclared colour
		if (c == null || c == ColourUtils.NO_COLOUR)
		{
			return 16777215;
		}

		return c;
	}

	/**
	 * Built on the first getter call rather than in the constructor, with required off, so a
	 * missing font becomes Typeface.DEFAULT inside the map. Once built, the map is never
	 * refreshed.
	 */
	private HashMap<String, Typeface> subscribe_subscribe_small_print_fonts;

	/**
	 * Unknown keys also give Typeface.DEFAULT, so this never returns null.
	 */
	public Typeface getSubscribe_subscribe_small_print_font(String key)
	{
		if (subscribe_subscribe_small_print_fonts == null) {
			subscribe_subscribe_small_print_fonts = fontSet("subscribe_subscribe_small_print_fonts", false);
		}

		Typeface t = subscribe_subscribe_small_print_fonts.get(key);

		if (t != null) {
			return t;
		}

		return Typeface.DEFAULT;
	}
	
	/**
	 * Returns null for a key that is not in the set. fontStyleSet only guarantees entries for the
	 * plans and SKUs that were active in config at load time.
	 */
	public FontStyle getSubscribe_subscribe_small_print_fontstyle(String key)
	{
		return subscribe_subscribe_small_print_fontstyles.get(key);
	}
	
	/**
	 * Same lookup pattern as the small-print colour, but its fallback constant differs from the
	 * one the tint getter uses.
	 */
	public int getSubscribe_subscribe_button_background_colour(String key)
	{
		Integer c = subscribe_subscribe_button_background_colours.get(key);
		if (c == null || c == ColourUtils.NO_COLOUR)
		{
			return 21196;
		}
		return c;
	}
	
	public int getSubscribe_subscribe_button_tint_colour(String key)
	{
		Integer c = subscribe_subscribe_button_tint_colours.get(key);
		if (c == null || c == ColourUtils.NO_COLOUR)
		{
			return 16777215;
		}
		return c;
	}

	private HashMap<String, Typeface> subscribe_subscribe_button_fonts;

	/**
	 * Mirrors the small-print font getter: the map is built lazily with required off, and unknown
	 * keys give Typeface.DEFAULT.
	 */
	public Typeface getSubscribe_subscribe_button_font(String key)
	{
		if (subscribe_subscribe_button_fonts == null) {
			subscribe_subscribe_button_fonts = fontSet("subscribe_subscribe_button_fonts", false);
		}

		Typeface t = subscribe_subscribe_button_fonts.get(key);

		if (t != null) {
			return t;
		}

		return Typeface.DEFAULT;
	}

	/**
	 * Lenient lookup: a missing font gives Typeface.DEFAULT, which is then cached under the font
	 * name.
	 */
	public Typeface getSubscribe_reload_products_button_font() {
		return font("subscribe_reload_products_button_font", false);
	}

	public int getSubscribe_reload_products_button_tint_colour()
	{
		return subscribe_reload_products_button_tint_colour;
	}

	public int getContent_image_backgroundColour()
	{
		return content_image_backgroundColour;
	}
	
	public int getContent_image_caption_background_colour()
	{
		return content_image_caption_background_colour;
	}
	
	public int getContent_image_caption_font_colour()
	{
		return content_image_caption_font_colour;
	}
	
	public int getContent_image_copyright_background_colour()
	{
		return content_image_copyright_background_colour;
	}
	
	public int getContent_image_copyright_font_colour()
	{
		return content_image_copyright_font_colour;
	}
	
	public int getNavigator_background_colour()
	{
		return navigator_background_colour;
	}
	
	public int getNavigator_selected_tint_colour()
	{
		return navigator_selected_tint_colour;
	}
	
	public int getNavigator_title_text_colour()
	{
		return navigator_title_text_colour;
	}
	
	public FontStyle getNavigator_title_fontstyle() {
		return navigator_title_fontstyle;
	}

	public boolean isNavigator_sectionpicker_visible()
	{
		return navigator_sectionpicker_visible;
	}

	/**
	 * When the constructor preloads fonts, this name was already resolved as required, so this
	 * lookup is served from cachedFonts.
	 */
	public Typeface getNavigator_sectionpicker_font() {
		return font("navigator_sectionpicker_font", false);
	}

	public FontStyle getNavigator_sectionpicker_fontstyle() {
		return navigator_sectionpicker_fontstyle;
	}
	
	/**
	 * Same value as the public field; 0 when the theme omits it.
	 */
	public float getNavigator_sectionpicker_corner_radius()
	{
		return navigator_sectionpicker_corner_radius;
	}
	
	public int getNavigator_sectionpicker_section_border_colour()
	{
		return navigator_sectionpicker_section_border_colour;
	}

	public int getNavigator_sectionpicker_selected_section_border_colour()
	{
		return navigator_sectionpicker_selected_section_border_colour;
	}
	
	public int getNavigator_sectionpicker_section_background_colour()
	{
		return navigator_sectionpicker_section_background_colour;
	}
	
	public int getNavigator_sectionpicker_selected_section_background_colour()
	{
		return navigator_sectionpicker_selected_section_background_colour;
	}
	
	public int getNavigator_sectionpicker_section_text_colour()
	{
		return navigator_sectionpicker_section_text_colour;
	}
	
	public int getNavigator_sectionpicker_selected_section_text_colour()
	{
		return navigator_sectionpicker_selected_section_text_colour;
	}

	public int getZendesk_toolbar_icon_colour()
	{
		return zendesk_toolbar_icon_colour;
	}

	public int getZendesk_toolbar_background_colour()
	{
		return zendesk_toolbar_background_colour;
	}

	/**
	 * Reports lottie only after the constructor confirmed a non-empty animation URL that the
	 * bundle contains.
	 */
	public InterstitialAdTypes get_interstitial_ad_type()
	{
		return interstitial_ad_type;
	}

	public int getInterstitial_ad_background_colour()
	{
		return interstitial_ad_background_colour;
	}

	/**
	 * Can be non-null even when the type fell back to none because the file was missing, so
	 * callers should test the type first.
	 */
	public String getInterstitial_ad_animation_url()
	{
		return interstitial_ad_animation_url;
	}

	public int getHelp_screen_page_indicator_selected_colour() {
		return help_screen_page_indicator_selected_colour;
	}

	public int getHelp_screen_page_indicator_tint_colour() {
		return help_screen_page_indicator_tint_colour;
	}

	// Tab gravity: 1 for centred tabs, 2 for leading tabs
	static int tabAlignment(JSONObject theme, String key, int defaultValue) throws IllegalArgumentException
	{
		// optString returns an empty string for an absent key, so the empty case covers missing
		// and empty values alike. When a value is present, matching is exact and case-sensitive.
		String alignment = theme.optString(key);

		switch (alignment) {
			case "":
				return defaultValue;

			case "leading":
				return 2;

			case "center":
				return 1;

			// Any other value, for example 'trailing' or 'Center', throws with the key in the
			// message. The same applies to the alignments nested inside collection parents.
			default:
				throw new IllegalArgumentException("Invalid tab alignment " + alignment + " for " + key);
		}
	}

	/**
	 * Font getters resolve leniently. The theme key gives a font name, and that name is looked up
	 * in 'fonts'. If no Typeface results, Typeface.DEFAULT is returned and cached under that name,
	 * so a later required lookup of the same name also gets the default.
	 */
	public Typeface getAnalytics_consent_body_font() {
		return this.font("analytics_consent_body_font", false);
	}

	public Typeface getAnalytics_consent_close_button_font() {
		return this.font("analytics_consent_close_button_font", false);
	}

	public Typeface getAnalytics_consent_switch_label_font() {
		return this.font("analytics_consent_switch_label_font", false);
	}

	public Typeface getAnalytics_consent_title_font() {
		return this.font("analytics_consent_title_font", false);
	}

	public Typeface getAudioplayer_actions_button_font() {
		return this.font("audioplayer_actions_button_font", false);
	}

	public Typeface getAudioplayer_actions_header_duration_font() {
		return this.font("audioplayer_actions_header_duration_font", false);
	}

	public Typeface getAudioplayer_actions_header_subtitle_font() {
		return this.font("audioplayer_actions_header_subtitle_font", false);
	}

	public Typeface getAudioplayer_actions_header_title_font() {
		return this.font("audioplayer_actions_header_title_font", false);
	}

	public Typeface getAudioplayer_control_playbackrate_font() {
		return this.font("audioplayer_control_playbackrate_font", false);
	}

	public Typeface getAudioplayer_control_timeelapsed_font() {
		return this.font("audioplayer_control_timeelapsed_font", false);
	}

	public Typeface getAudioplayer_control_tracklength_font() {
		return this.font("audioplayer_control_tracklength_font", false);
	}

	public Typeface getAudioplayer_headerview_controls_clearallbutton_font() {
		return this.font("audioplayer_headerview_controls_clearallbutton_font", false);
	}

	public Typeface getAudioplayer_headerview_nowplaying_title_font() {
		return this.font("audioplayer_headerview_nowplaying_title_font", false);
	}

	public Typeface getAudioplayer_headerview_nowplaying_track_subtitle_font() {
		return this.font("audioplayer_headerview_nowplaying_track_subtitle_font", false);
	}

	public Typeface getAudioplayer_headerview_nowplaying_track_title_font() {
		return this.font("audioplayer_headerview_nowplaying_track_title_font", false);
	}

	public Typeface getAudioplayer_headerview_nowplaying_track_url_font() {
		return this.font("audioplayer_headerview_nowplaying_track_url_font", false);
	}

	public Typeface getAudioplayer_toolbar_titleFont() {
		return this.font("audioplayer_toolbar_titleFont", false);
	}

	public Typeface getAudioplayer_tracklist_cell_subtitle_font() {
		return this.font("audioplayer_tracklist_cell_subtitle_font", false);
	}

	public Typeface getAudioplayer_tracklist_cell_title_font() {
		return this.font("audioplayer_tracklist_cell_title_font", false);
	}

	public Typeface getAudioplayer_tracklist_header_subtitle_font() {
		return this.font("audioplayer_tracklist_header_subtitle_font", false);
	}

	public Typeface getAudioplayer_tracklist_header_title_font() {
		return this.font("audioplayer_tracklist_header_title_font", false);
	}

	public Typeface getAudioplayer_tracklist_notracks_title_font() {
		return this.font("audioplayer_tracklist_notracks_title_font", false);
	}

	public Typeface getContent_image_copyright_font() {
		return this.font("content_image_copyright_font", false);
	}

	public Typeface getContent_toolbar_titleFont() {
		return this.font("content_toolbar_titleFont", false);
	}

	public Typeface getCustom_web_toolbar_titleFont() {
		return this.font("custom_web_toolbar_titleFont", false);
	}

	public Typeface getMiniplayer_track_title_font() {
		return this.font("miniplayer_track_title_font", false);
	}

	public Typeface getNavigator_title_font() {
		return this.font("navigator_title_font", false);
	}

	public Typeface getPaywall_already_subscribed_font() {
		return this.font("paywall_already_subscribed_font", false);
	}

	public Typeface getPaywall_banner_cta_font() {
		return this.font("paywall_banner_cta_font", false);
	}

	public Typeface getPaywall_banner_description_font() {
		return this.font("paywall_banner_description_font", false);
	}

	public Typeface getPaywall_cancel_button_font() {
		return this.font("paywall_cancel_button_font", false);
	}

	public Typeface getPaywall_purchase_button_font() {
		return this.font("paywall_purchase_button_font", false);
	}

	public Typeface getPaywall_subscribe_button_font() {
		return this.font("paywall_subscribe_button_font", false);
	}

	public Typeface getPaywall_text_font() {
		return this.font("paywall_text_font", false);
	}

	public Typeface getSaved_toolbar_titleFont() {
		return this.font("saved_toolbar_titleFont", false);
	}

	public Typeface getSettings_auto_archive_font() {
		return this.font("settings_auto_archive_font", false);
	}

	public Typeface getSettings_custom_banner_action_button_font() {
		return this.font("settings_custom_banner_action_button_font", false);
	}

	public Typeface getSettings_custom_banner_body_font() {
		return this.font("settings_custom_banner_body_font", false);
	}

	public Typeface getSettings_custom_banner_subtitle_font() {
		return this.font("settings_custom_banner_subtitle_font", false);
	}

	public Typeface getSettings_custom_banner_title_font() {
		return this.font("settings_custom_banner_title_font", false);
	}

	public Typeface getSettings_list_row_font() {
		return this.font("settings_list_row_font", false);
	}

	/**
	 * Not in the constructor's preload list, so a bad font here is never reported during load; it
	 * is only replaced by Typeface.DEFAULT.
	 */
	public Typeface getSettings_list_row_title_font() {
		return this.font("settings_list_row_title_font", false);
	}

	public Typeface getSettings_list_sectionHeader_font() {
		return this.font("settings_list_sectionHeader_font", false);
	}

	public Typeface getSettings_textresize_title_font() {
		return this.font("settings_textresize_title_font", false);
	}

	public Typeface getSettings_toolbar_titleFont() {
		return this.font("settings_toolbar_titleFont", false);
	}

	public Typeface getSign_in_cancel_button_font() {
		return this.font("sign_in_cancel_button_font", false);
	}

	public Typeface getSign_in_field_font() {
		return this.font("sign_in_field_font", false);
	}

	public Typeface getSign_in_forgotten_password_button_font() {
		return this.font("sign_in_forgotten_password_button_font", false);
	}

	public Typeface getSign_in_need_help_heading_font() {
		return this.font("sign_in_need_help_heading_font", false);
	}

	public Typeface getSign_in_prompt_label_font() {
		return this.font("sign_in_prompt_label_font", false);
	}

	public Typeface getSign_in_server_message_label_font() {
		return this.font("sign_in_server_message_label_font", false);
	}

	public Typeface getSign_in_sign_in_button_font() {
		return this.font("sign_in_sign_in_button_font", false);
	}

	public Typeface getSubscribe_already_subscribed_font() {
		return this.font("subscribe_already_subscribed_font", false);
	}

	public Typeface getSubscribe_cancel_button_font() {
		return this.font("subscribe_cancel_button_font", false);
	}

	public Typeface getSubscribe_levels_features_font() {
		return this.font("subscribe_levels_features_font", false);
	}

	public Typeface getSubscribe_levels_font() {
		return this.font("subscribe_levels_font", false);
	}

	public Typeface getSubscribe_levels_selected_font() {
		return this.font("subscribe_levels_selected_font", false);
	}

	public Typeface getSubscribe_label_font() {
		return this.font("subscribe_label_font", false);
	}

	public Typeface getSubscribe_subtitle_font() {
		return this.font("subscribe_subtitle_font", false);
	}

	public Typeface getSubscribe_subscribed_font() {
		return this.font("subscribe_subscribed_font", false);
	}

	public Typeface getSubscribe_title_font() {
		return this.font("subscribe_title_font", false);
	}

	public Typeface getTimeline_error_description_font() {
		return this.font("timeline_error_description_font", false);
	}

	public Typeface getTimeline_error_intro_font() {
		return this.font("timeline_error_intro_font", false);
	}

	public Typeface getTimeline_error_retry_button_font() {
		return this.font("timeline_error_retry_button_font", false);
	}

	public Typeface getTimeline_set_body_font() {
		return this.font("timeline_set_body_font", false);
	}

	/**
	 * The style was parsed as mandatory, so this is never null.
	 */
	public FontStyle getTimeline_set_body_fontstyle() {
		return timeline_set_body_fontstyle;
	}

	public Typeface getTimeline_set_confirm_button_font() {
		return this.font("timeline_set_confirm_button_font", false);
	}

	public Typeface getTimeline_set_option_button_font() {
		return this.font("timeline_set_option_button_font", false);
	}

	public Typeface getTimeline_set_title_font() {
		return this.font("timeline_set_title_font", false);
	}

	public FontStyle getTimeline_set_title_fontstyle() {
		return timeline_set_title_fontstyle;
	}

	public Typeface getTimelinepicker_font() {
		return this.font("timelinepicker_font", false);
	}

	public Typeface getTimelinepicker_selected_font() {
		return this.font("timelinepicker_selected_font", false);
	}

	public Typeface getVoucher_code_cancel_button_font() {
		return this.font("voucher_code_cancel_button_font", false);
	}

	public Typeface getVoucher_code_field_font() {
		return this.font("voucher_code_field_font", false);
	}

	public Typeface getVoucher_code_forgotten_password_button_font() {
		return this.font("voucher_code_forgotten_password_button_font", false);
	}

	public Typeface getVoucher_code_need_help_button_font() {
		return this.font("voucher_code_need_help_button_font", false);
	}

	public Typeface getVoucher_code_need_help_heading_font() {
		return this.font("voucher_code_need_help_heading_font", false);
	}

	public Typeface getVoucher_code_prompt_label_font() {
		return this.font("voucher_code_prompt_label_font", false);
	}

	public Typeface getVoucher_code_server_message_label_font() {
		return this.font("voucher_code_server_message_label_font", false);
	}

	public Typeface getVoucher_code_submit_button_font() {
		return this.font("voucher_code_submit_button_font", false);
	}

	public Typeface getVoucher_code_subtitle_label_font() {
		return this.font("voucher_code_subtitle_label_font", false);
	}

	/**
	 * Strict, unlike the opt helpers: getInt throws when the key is missing or its value cannot be
	 * read as an int, and that becomes an IllegalArgumentException naming the key.
	 */
	private int integer(String keyname) throws IllegalArgumentException
	{
		try
		{
			return theme.getInt(keyname);
		}
		catch (JSONException ex)
		{
			throw new IllegalArgumentException(String.format("Integer value %s malformed", keyname));
		}
	}

	/**
	 * Load an icon and add it to the drawable paths dictionary
	 * 
	 * @param key The name of the key in the theme file (eg content_unsave_iconImage)
	 * @throws IllegalArgumentException
	 */
	private void loadIconPath(JSONObject theme, String key) throws IllegalArgumentException
	{
		// The theme parameter shadows the field, so loadIconSetPaths can pass a nested set object.
		// The key is both the lookup name and the drawablePaths key.
		String path = JSONUtils.string(theme, key);

		if (TextUtils.isEmpty(path))
		{
			throw new IllegalArgumentException("Icon " + path + " from key " + key + " is invalid");
		}

		if (!bundle.fileExists(path))
		{
			throw new IllegalArgumentException("Icon " + path + " from key " + key + " doesn't exist");
		}

		// Stored only after both checks pass, so every path stored by this method named a file
		// that was present at load time.
		drawablePaths.put(key, path);
	}
	
	/**
	 * Load an image and add it to the drawable paths dictionary
	 * 
	 * @param key The name of the key in the theme file (eg content_unsave_iconImage)
	 * @param optional Whether the key may be missing; only required images are checked for existence
	 * @throws IllegalArgumentException
	 */
	private void loadImagePath(String key, boolean optional) throws IllegalArgumentException 
	{
		// Reads from the top-level theme object.
		loadImagePath(key, theme, optional);
	}
	
	/**
	 * Load an image from a specified json object and add it to the drawable paths dictionary
	 * 
	 * @param key The name of the key in the theme file (eg content_unsave_iconImage)
	 * @param optional Whether the key may be missing; only required images are checked for existence
	 * @throws IllegalArgumentException
	 */
	private void loadImagePath(String key, JSONObject theme, boolean optional) throws IllegalArgumentException 
	{
		// There are four outcomes. An empty path that is optional stores nothing, and an empty
		// path that is required throws. A non-empty optional path is stored without an existence
		// check, and a non-empty required path is stored only if the bundle has the file.
		String path = JSONUtils.string(theme, key);

		if (TextUtils.isEmpty(path))
		{
			if (!optional)
			{
				throw new IllegalArgumentException("Image from key " + key + " is invalid");
			}
			else
			{
				return;
			}
		}

		if (!optional && !bundle.fileExists(path))
		{
			throw new IllegalArgumentException("Image " + path + " from key " + key + " doesn't exist");
		}

		drawablePaths.put(key, path);
	}

	/**
	 * The whole set may be absent. Inside it, empty values are skipped silently, while any
	 * non-empty value must name a file in the bundle. Entries go into the caller's map, not into
	 * drawablePaths.
	 */
	private void loadImageSetPaths(String key, HashMap<String,String> map) {
		JSONObject imageData = theme.optJSONObject(key);
		if (imageData != null)
		{
			Iterator<String> childIter = imageData.keys();
			while (childIter.hasNext())
			{
				String childKey = childIter.next();
				String imageName = imageData.optString(childKey);

				if (!TextUtils.isEmpty(imageName))
				{
					if(!bundle.fileExists(imageName))
						throw new IllegalArgumentException("Image " + imageName + " from key " + key + " doesn't exist");

					map.put(childKey,imageName);
				}
			}
		}
	}

	/**
	 * Each non-empty value must be a ToolbarTitleMode name. Empty values are skipped, and an
	 * unknown name is rethrown with a message naming the value.
	 */
	private void loadTabToolbarTitleModesSet(HashMap<String,ToolbarTitleMode> map) {
		JSONObject modeData = theme.optJSONObject("tab_toolbar_titleModes");
		if (modeData != null) {
			Iterator<String> childIter = modeData.keys();
			while (childIter.hasNext())
			{
				String childKey = childIter.next();
				String modeName = modeData.optString(childKey);

				if (!TextUtils.isEmpty(modeName))
				{
					try {
						map.put(childKey, ToolbarTitleMode.valueOf(modeName));
					} catch (IllegalArgumentException ex) {
						throw new IllegalArgumentException("Toolbar Title Mode: " + modeName + " from key tab_toolbar_titleModes is invalid");
					}
				}
			}
		}
	}

	/**
	 * The set may be absent, but once it is present no value may be empty. ColourUtils receives
	 * the child key, not the set key, together with each value.
	 */
	private void loadColourSetPaths(String key, HashMap<String,Integer> map) {
		JSONObject colourData = theme.optJSONObject(key);
		if (colourData != null)
		{
			Iterator<String> childIter = colourData.keys();
			while (childIter.hasNext())
			{
				String childKey = childIter.next();
				String colourValue = colourData.optString(childKey);

				if (!TextUtils.isEmpty(colourValue)) {
					map.put(childKey,ColourUtils.colourFromString(childKey, colourValue));
				}
				else
				{
					throw new IllegalArgumentException("Colour from key " + childKey + " is empty");
				}
			}
		}
	}
	
	/**
	 * Unlike the image set loader, this set is mandatory. Each child goes through loadIconPath
	 * with the nested object, so every entry must be a non-empty path to an existing file.
	 */
	private void loadIconSetPaths(String key) throws IllegalArgumentException
	{
		JSONObject imageData = theme.optJSONObject(key);
		if (imageData != null)
		{
			Iterator<String> childIter = imageData.keys();
			while (childIter.hasNext())
			{
				String childKey = childIter.next();
				loadIconPath(imageData, childKey);
			}
		}
		else 
		{
			throw new IllegalArgumentException("Icon set "  + key + " is missing");
		}
	}
	
	/**
	 * Loads an app resource through ResourcesCompat without a theme, so theme attributes inside it
	 * stay unresolved, and then tints it with the overload below. App.getContext() must already be
	 * available.
	 */
	public static Drawable getTintedDrawable(int res, int tint, boolean enabledStateListTint) {
		final Resources resources = App.getContext().getResources();
		Drawable drawable = ResourcesCompat.getDrawable(resources, res, null);
		return getTintedDrawable(drawable, tint, enabledStateListTint);
	}

	/**
	 * A null drawable comes back as null. enabledStateListTint chooses between one tint for every
	 * state and a two-entry state list.
	 */
	public static Drawable getTintedDrawable(Drawable drawable, int tint, boolean enabledStateListTint) {
		if (drawable != null) {
			// DrawableCompat.wrap prepares the drawable for the compat tint calls below. Callers
			// get the wrapped result back, so they must use the return value rather than the
			// drawable they passed in.
			drawable = DrawableCompat.wrap(drawable);

			if (enabledStateListTint) {
				// The disabled colour keeps the tint's red, green and blue but forces alpha to
				// 128, so 0xFF336699 becomes 0x80336699. Any alpha in the tint itself is dropped
				// for this state.
				int disabledTint = Color.argb(128, Color.red(tint), Color.green(tint), Color.blue(tint));

				// A ColorStateList picks the first entry whose states match. The empty set matches
				// everything, so it must stay last, or the enabled colour would never be chosen.
				int[][] states = new int[][]{
						new int[]{android.R.attr.state_enabled}, // enabled
						new int[]{}                              // default
				};

				int[] colours = new int[]{
						tint,
						disabledTint
				};

				DrawableCompat.setTintList(drawable, new ColorStateList(states, colours));
			} else {
				// Without a state list, the same tint applies in every state, including disabled.
				DrawableCompat.setTint(drawable, tint);
			}
		}

		return drawable;
	}

	public static Drawable getTintedDrawable(Drawable drawable, int tint) {
		return getTintedDrawable(drawable, tint, false);
	}

	/**
	 * A null title becomes an empty string, so the span call always has valid bounds.
	 * SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end does not get the font.
	 */
	public static SpannableString styledStringWithFont(String title, Typeface font) {
		if (title == null) {
			title = "";
		}

		SpannableString s = new SpannableString(title);
		s.setSpan(new CustomTypefaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return s;
	}

	/**
	 * Public interface for app that need font that aren't
	 * part of the theme.json specification
	 */

	public Typeface fontByName(String fontName) {
		// The argument is used as a key into the 'theme' object, and the value found there is
		// resolved as a font name through 'fonts'. The result is cached, and a failure gives
		// Typeface.DEFAULT rather than an exception.
		return font(theme, fontName, true, false);
	}

	/**
	 * Fonts
	 */
	
	private Typeface font(String key, boolean required) throws IllegalArgumentException
	{
		// Reads the font name from the top-level 'theme' object and always caches the result.
		return font(theme, key, true, required);
	}

	@NonNull
	private Typeface font(JSONObject json, String key, boolean cacheOnFailure, boolean required) throws IllegalArgumentException {
		// json may be the top-level theme or a nested storefront or help screen object. The same
		// key can therefore name different fonts in different places, while the results still
		// share cachedFonts by name.
		String name = JSONUtils.string(json, key);
		return font(name, cacheOnFailure, required);
	}

	@NonNull
	public Typeface font(String key, boolean cacheOnFailure, boolean required) throws IllegalArgumentException {
		// cacheOnFailure decides whether the result is cached at all, whether it is a real
		// Typeface or the fallback. An entry cached earlier is returned even when this call asks
		// for required.
		Typeface f = cachedFonts.get(key);
		if (f != null)
		{
			return f;
		}
		else
		{
			// Second step of resolution: the font name indexes 'fonts', and the value found there
			// is what bundle.createTypeface receives.
			String fontName = JSONUtils.string(fonts, key);
			f = bundle.createTypeface(fontName);
			if (f == null)
			{
				// Only required lookups throw. Other lookups fall back to Typeface.DEFAULT, which
				// is cached like a real font when caching is on.
				if (required) {
					throw new IllegalArgumentException("Font " + key + " (typeface " + fontName + ") is invalid");
				} else {
					f = Typeface.DEFAULT;
				}
			}
			
			if (cacheOnFailure)
			{
				cachedFonts.put(key, f);
			}
			
			return f;
		}
	}
	
	/*
	 * Font collections
	 */
	
	private HashMap<String, Typeface> fontSet(final String key, boolean required) throws IllegalArgumentException
	{
		// Builds a fresh map on each call and tells font to skip the cache, so every call runs
		// createTypeface again for every entry. A missing set object gives an empty map.
		HashMap<String, Typeface> fontset = new HashMap<>();
		
		JSONObject fontData = theme.optJSONObject(key);
		
		if (fontData != null)
		{
			Iterator<String> fontIter = fontData.keys();
			
			while (fontIter.hasNext())
			{
				String fontKey = fontIter.next();
				
				Typeface f = font(fontData, fontKey, false, required);
				// Each entry is stored under its key within the set, for example a subscription
				// identifier, with the Typeface resolved from the font name that entry holds.
				fontset.put(fontKey, f);
			}
		}
		
		return fontset;
	}
	
	/**
	 * Font sizes
	 */
	
	private float fontSize(String key)
	{
		// optInt returns 0 for a missing or non-numeric value and truncates decimals, so 13.5
		// becomes 13 sp before conversion. A 0 then maps to NaN.
		int sp = theme.optInt(key);
		
		if (sp == 0)
		{
			// NaN rather than 0, so the getters can tell an unset size from a real one and
			// substitute their constant.
			return Float.NaN;
		}
		else
		{
			return Display.spToPixels(sp);
		}
	}

	private float optFloat(String name) {
		// The fallback is 0.
		return optFloat(name, 0);
	}

	private float optFloat(String name, float fallback) {
		// optDouble returns NaN for a missing or non-numeric value, which selects the fallback.
		double value = theme.optDouble(name);
		if (!Double.isNaN(value)) {
			// Goes through BigDecimal.valueOf, which uses the double's canonical decimal string,
			// before narrowing to float.
			return BigDecimal.valueOf(value).floatValue();
		}
		return fallback;
	}

	/*
	 * Font styles
	 */
	
	private FontStyle fontStyle(JSONObject theme, String key) {
		return fontStyle(theme, key, false);
	}

	/**
	 * allowNotExists decides whether an absent style object gives a default FontStyle or an
	 * exception. A present object is always fully validated.
	 */
	private FontStyle fontStyle(JSONObject theme, String key, boolean allowNotExists) throws IllegalArgumentException
	{
		final JSONObject fontdata = theme.optJSONObject(key);
		if (fontdata == null) {
			if (allowNotExists) {
				// A fresh instance each time, so changing one default style never affects another.
				return new FontStyle();
			} else {
				throw new IllegalArgumentException("Font style " + key + " unexpectedly missing");
			}
		}

		final String alignment = JSONUtils.string(fontdata, "alignment");
		// Without a size key, the size is 0, which means no resize. A size that optDouble cannot
		// read becomes -1 and is rejected below, as is any negative number, so 'big' and -2 both
		// throw.
		final double size = fontdata.has("size") ? fontdata.optDouble("size", -1) : 0;

		FontStyle f = new FontStyle();

		// An empty alignment leaves the field at 0, which FontStyle.apply treats as unset. The
		// three names map to Gravity values, and any other value throws.
		switch (alignment) {
			case "":
				break;
			case "leading":
				f.alignment = Gravity.START | Gravity.CENTER_VERTICAL;
				break;
			case "trailing":
				f.alignment = Gravity.END | Gravity.CENTER_VERTICAL;
				break;
			case "center":
				f.alignment = Gravity.CENTER;
				break;
			default:
				throw new IllegalArgumentException("Font style " + key + " unrecognized alignment " + alignment);
		}

		if (size < 0)
		{
			throw new IllegalArgumentException("Font style " + key + " invalid size");
		}

		f.size = size;

		// The three arrays are replaced by the results of JSONUtils.toStringArray, which receives
		// the message to report for malformed content.
		f.features = JSONUtils.toStringArray(fontdata.optJSONArray("features"), "Font style " + key + "invalid features");
		f.transforms = JSONUtils.toStringArray(fontdata.optJSONArray("transforms"), "Font style " + key + "invalid transforms");
		f.decorations = JSONUtils.toStringArray(fontdata.optJSONArray("decorations"), "Font style " + key + "invalid decorations");



		return f;
	}

	private HashMap<String, FontStyle> fontStyleSet(final String key) throws IllegalArgumentException
	{
		// Works like colorSet: the set object is mandatory, each entry is parsed as a required
		// FontStyle, and every active Google base plan and Amazon child SKU must have a key.
		final JSONObject fontstyledata = theme.optJSONObject(key);
		if (fontstyledata == null)
		{
			throw new IllegalArgumentException("Fontstyle set " + key + " unexpectedly missing");
		}

		// expected starts as the union of both identifier lists; any identifier that appears in
		// both lists is stored once in the HashSet.
		HashSet<String> expected = new HashSet<>();

		expected.addAll(config.activeGoogleSubscriptionBasePlans);
		expected.addAll(config.activeAmazonChildSubscriptionSkus);

		HashMap<String, FontStyle> fontstyles = new HashMap<>();

		Iterator<String> fontstyleIter = fontstyledata.keys();
		while (fontstyleIter.hasNext())
		{
			String fontstyleKey = fontstyleIter.next();

			// Removing each key as it is seen leaves only the identifiers the JSON never mentions;
			// unknown extra keys are simply not in the set.
			expected.remove(fontstyleKey);

			// Uses the required two-argument fontStyle, so every entry in the set must itself be a
			// style object.
			FontStyle f = fontStyle(fontstyledata, fontstyleKey);
			fontstyles.put(fontstyleKey, f);
		}

		// Only one missing identifier is reported, picked by HashSet iteration order. Example:
		// with active plans A and B and only A in the JSON, the set ends as {B}, and the message
		// names B.
		if (!expected.isEmpty())
		{
			throw new IllegalArgumentException("Font style set " + key + " missing subscription " + expected.iterator().next());
		}

		return fontstyles;
	}

	/**
	 * Colours
	 */

	private static int colour(JSONObject obj, String key) throws IllegalArgumentException
	{
		// Static, so the nested loaders and CollectionParent.applyColours can parse colours from
		// any JSON object without needing a theme instance.
		String value = JSONUtils.string(obj, key);
		return ColourUtils.colourFromString(key, value);
	}
	
	private int colour(String entry) throws IllegalArgumentException
	{
		// Same as the static overload, but fixed to the top-level 'theme' object.
		String s = JSONUtils.string(theme, entry);
		return ColourUtils.colourFromString(entry, s);
	}
	
	/**
	 * Same completeness check as fontStyleSet, applied to colours.
	 */
	private HashMap<String, Integer> colorSet(final String key) throws IllegalArgumentException
	{
		final JSONObject colordata = theme.optJSONObject(key);
		if (colordata == null)
		{
			// The whole set object is required, even when config lists no active subscriptions.
			throw new IllegalArgumentException("Colour set " + key + " unexpectedly missing");
		}

		HashSet<String> expected = new HashSet<>();

		expected.addAll(config.activeGoogleSubscriptionBasePlans);
		expected.addAll(config.activeAmazonChildSubscriptionSkus);

		HashMap<String, Integer> colours = new HashMap<>();
		
		Iterator<String> colourIter = colordata.keys();
		while (colourIter.hasNext())
		{
			String colourKey = colourIter.next();

			expected.remove(colourKey);

			// optString gives an empty string for a missing key, and ColourUtils.colourFromString
			// decides how to treat it.
			int c = ColourUtils.colourFromString(colourKey, colordata.optString(colourKey));
			colours.put(colourKey, c);
		}

		if (!expected.isEmpty())
		{
			throw new IllegalArgumentException("Colour set " + key + " missing subscription " + expected.iterator().next());
		}

		return colours;
	}

	/**
	 * Reads the value with JSONUtils.string from the top-level theme; matching is exact and
	 * case-sensitive.
	 */
	private ContentButtonVisibility loadContentButtonVisibility(String entry) throws IllegalArgumentException {
		String value = JSONUtils.string(theme, entry);

		switch (value) {
			case "normal":
				return ContentButtonVisibility.normal;

			case "hidden":
				return ContentButtonVisibility.hidden;

			default:
				throw new IllegalArgumentException("Button visibility for '" + entry + "' is invalid");
		}
	}

	/*
	 * Subscription features
	 */

	private void loadSubscriptionFeatures() {
		// clear() makes the load rebuild the map from scratch rather than merge into it. An absent
		// object leaves the map empty.
		JSONObject features = this.theme.optJSONObject("subscribe_levels_feature_theme");
		this.subscribe_levels_feature_theme.clear();
		if (features != null)
		{
			Iterator<String> iterator = features.keys();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				JSONObject feature = features.optJSONObject(key);

				// optString gives an empty string when an image key is absent. No existence check
				// is made here, so a bad path only shows up when a getter asks the bundle.
				String granted_image = feature.optString("granted_image");
				String not_granted_image = feature.optString("not_granted_image");

				// The bundle method reference defers drawable creation until getGranted_image or
				// getNot_Granted_image is called.
				SubscribeFeatureTheme subscribe_feature = new SubscribeFeatureTheme(
						granted_image,
						not_granted_image,
						bundle::getImageDrawable
				);

				this.subscribe_levels_feature_theme.put(key, subscribe_feature);
			}
		}
	}

	/**
	 * Collection parents
	 */

	private void loadCollectionParents(boolean eagerlyLoadFont) throws IllegalArgumentException {
		// Cleared first so the map reflects only this load.
		this.collectionParents.clear();

		JSONObject parentsObj = this.theme.optJSONObject("collection_parents");
		if (parentsObj != null) {
			Iterator<String> tabIter = parentsObj.keys();
			while (tabIter.hasNext()) {
				String tab = tabIter.next();
				JSONObject data = parentsObj.optJSONObject(tab);
				// Every value under collection_parents must itself be an object; a string or
				// number throws naming the tab.
				if (data == null) {
					throw new IllegalArgumentException("Malformed CollectionParent for tab " + tab);
				}

				CollectionParent parent = new CollectionParent();

				// strict is true for both calls, so a bad colour or a missing font name here
				// throws instead of being tolerated.
				parent.applyColours(data, true);
				parent.applyFonts(data, true);

				// An absent or empty key inherits the top-level timeline picker value, so a theme
				// can set the alignment once and override it per tab.
				parent.timeline_alignment = tabAlignment(data, "timeline_alignment", timelinepicker_alignment);
				parent.collection_alignment = tabAlignment(data, "collection_alignment", timelinepicker_collection_alignment);

				// Both fontstyle and selected_fontstyle are mandatory inside each parent.
				parent.fontstyle = fontStyle(data, "fontstyle");
				parent.selected_fontstyle = fontStyle(data, "selected_fontstyle");

				// Eager loading resolves both font names against this instance as required.
				// Without it, the Typeface fields stay null until loadFonts(boolean) runs.
				if (eagerlyLoadFont) {
					parent.loadFonts(this, true);
				}

				this.collectionParents.put(tab, parent);
			}
		}
	}

	/**
	 * Storefront
	 */

	private void loadStorefront(boolean eagerlyLoadFont) throws IllegalArgumentException {
		// Each key under 'storefront' becomes one Storefront built from its own object; the map is
		// cleared first.
		JSONObject storefront_data = this.theme.optJSONObject("storefront");
		this.storefront.clear();
		if (storefront_data != null)
		{
			Iterator<String> sf_iterator = storefront_data.keys();
			while (sf_iterator.hasNext())
			{
				String sf_key = sf_iterator.next();
				JSONObject tab_data = storefront_data.optJSONObject(sf_key);

				// The delegate captures this storefront's object, so filterpicker font keys are
				// looked up inside it. With eager loading, both fonts are resolved right here as
				// required.
				Storefront s = new Storefront(eagerlyLoadFont, (name, required) -> font(tab_data, name, true, required));
				// Storefront colours use the static colour helper on the storefront's own object,
				// not on the top-level theme.
				s.background_colour = colour(tab_data, "background_colour");
				s.toolbar_background_colour = colour(tab_data, "toolbar_background_colour");
				s.toolbar_tint_colour = colour(tab_data, "toolbar_tint_colour");
				// Optional divider colour; without it, the Storefront keeps ColourUtils.NO_COLOUR.
				if (tab_data.has("toolbar_divider_colour")) {
					s.toolbar_divider_colour = colour(tab_data, "toolbar_divider_colour");
				}
				// optString returns an empty string when there is no logo.
				s.toolbar_logo_image = tab_data.optString("toolbar_logo_image");


				JSONObject filtergroups_data = tab_data.optJSONObject("filtergroups");
				if (filtergroups_data != null) {
					Iterator<String> fg_iterator = filtergroups_data.keys();
					while (fg_iterator.hasNext()) {
						String fg_key = fg_iterator.next();
						JSONObject fg_data = filtergroups_data.optJSONObject(fg_key);
						// Each filter group value must be an object, and the error names both the
						// storefront and the filter group.
						if (fg_data == null) {
							throw new IllegalArgumentException("missing storefront theme for " + sf_key + " / filter " + fg_key);
						}

						Storefront.FilterGroup f = new Storefront.FilterGroup();
						f.background_colour = colour(fg_data, "background_colour");
						f.font_colour = colour(fg_data, "font_colour");
						f.selected_font_colour = colour(fg_data, "selected_font_colour");
						f.tint_colour = colour(fg_data, "tint_colour");

						// Toolbar values are inherited from the storefront and replaced only when
						// the filter group defines them. For example, a group that omits
						// toolbar_tint_colour uses the storefront's tint. Divider and logo follow
						// the same rule, so an unset divider stays NO_COLOUR in the group too.
						f.toolbar_background_colour = s.toolbar_background_colour;
						if (fg_data.has("toolbar_background_colour")) {
							f.toolbar_background_colour = colour(fg_data, "toolbar_background_colour");
						}
						f.toolbar_tint_colour = s.toolbar_tint_colour;
						if (fg_data.has("toolbar_tint_colour")) {
							f.toolbar_tint_colour = colour(fg_data, "toolbar_tint_colour");
						}
						f.toolbar_divider_colour = s.toolbar_divider_colour;
						if (fg_data.has("toolbar_divider_colour")) {
							f.toolbar_divider_colour = colour(fg_data, "toolbar_divider_colour");
						}
						f.toolbar_logo_image = s.toolbar_logo_image;
						if (fg_data.has("toolbar_logo_image")) {
							f.toolbar_logo_image = fg_data.optString("toolbar_logo_image");
						}

						s.filtergroups.put(fg_key, f);
					}
				}

				this.storefront.put(sf_key, s);
			}
		}
	}

	/**
	 * Help screens
	 */

	private void loadHelpScreenTheme(boolean eagerlyLoadFont) throws IllegalArgumentException {
		// The help_screen_theme object is mandatory even when config lists no help screens, and
		// each of its keys becomes one HelpScreenTheme.
		this.help_screen_theme.clear();
		JSONObject help_screen_theme = this.theme.optJSONObject("help_screen_theme");

		if(help_screen_theme == null)
		{
			throw new IllegalArgumentException("missing 'help_screen_theme' object in theme.json");
		}

		Iterator<String> iterator = help_screen_theme.keys();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			JSONObject data = help_screen_theme.optJSONObject(key);

			// The delegate resolves font keys inside this help screen's own object. With eager
			// loading, the HelpScreenTheme constructor resolves its fonts immediately as required.
			HelpScreenTheme hs = new HelpScreenTheme(eagerlyLoadFont, (name, required) -> font(data, name, true, required));

			hs.help_screen_backgroundColour							= colour(data, "help_screen_backgroundColour");
			hs.help_screen_title_font_colour						= colour(data, "help_screen_title_font_colour");
			hs.help_screen_title_fontstyle							= fontStyle(data, "help_screen_title_fontstyle");
			hs.help_screen_body_font_colour							= colour(data, "help_screen_body_font_colour");
			hs.help_screen_body_fontstyle							= fontStyle(data, "help_screen_body_fontstyle");
			hs.help_screen_action_button_background_colour			= colour(data, "help_screen_action_button_background_colour");
			hs.help_screen_action_button_border_colour				= colour(data, "help_screen_action_button_border_colour");
			hs.help_screen_action_button_tint_colour				= colour(data, "help_screen_action_button_tint_colour");
			hs.help_screen_next_button_background_colour			= colour(data, "help_screen_next_button_background_colour");
			hs.help_screen_next_button_border_colour				= colour(data, "help_screen_next_button_border_colour");
			hs.help_screen_next_button_tint_colour					= colour(data, "help_screen_next_button_tint_colour");
			hs.help_screen_skip_button_background_colour			= colour(data, "help_screen_skip_button_background_colour");
			hs.help_screen_skip_button_tint_colour					= colour(data, "help_screen_skip_button_tint_colour");

			this.help_screen_theme.put(key, hs);
		}

		// Cross-check with config: every help screen of type help_screen needs a theme entry with
		// the same name, and other types are skipped. The map must be fully built first, which is
		// why this loop runs last.
		ArrayList<BoltConfig.HelpScreen> list = config.helpScreens;

		for (int i  =0; i < list.size(); i++)
		{
			BoltConfig.HelpScreen helpScreen = list.get(i);
			if(helpScreen.type == BoltConfig.HelpScreen.Type.help_screen && this.help_screen_theme.get(helpScreen.name) == null)
			{
				throw new IllegalArgumentException("missing help screen name key '" + helpScreen.name + "' in 'help_screen_theme' object" );
			}
		}
	}

	/**
	 * Parsed from exact strings by loadContentButtonVisibility.
	 */
	public enum ContentButtonVisibility {
		normal,
		hidden
	}

	/**
	 * Holds two image paths and resolves them through the delegate on every call, so nothing is
	 * decoded until a getter runs and nothing is cached.
	 */
	public static class SubscribeFeatureTheme {
		private final Delegate delegate;

		private final String grantedImagePath;
		private final String notGrantedImagePath;

		public SubscribeFeatureTheme(
				String granted_image,
				String not_granted_image,
				Delegate delegate
		) {
			this.delegate = delegate;
			this.grantedImagePath = granted_image;
			this.notGrantedImagePath = not_granted_image;
		}

		public Drawable getGranted_image() {
			return delegate.getImage(grantedImagePath);
		}

		public Drawable getNot_Granted_image() {
			return delegate.getImage(notGrantedImagePath);
		}

		/**
		 * The BoltTheme loader supplies bundle::getImageDrawable.
		 */
		interface Delegate {
			Drawable getImage(String name);
		}
	}

	/**
	 * A non-static inner class because comment_button_font calls the enclosing theme's font
	 * resolver, so it can only be created from a BoltTheme instance.
	 */
	public class ViafouraTheme {
		public final int primary_colour;
		public final int background_colour;
		public final int comment_button_background_colour;
		public final int comment_button_font_colour;
		public final String comment_button_image;
		public final int comment_button_image_tint;

		private final String comment_button_font_name;
		private Typeface comment_button_font;

		ViafouraTheme(JSONObject data, boolean eagerlyLoadFont) {

			// Colours come from ColourUtils.loadColour on this nested object, not from the
			// top-level theme helpers.
			this.primary_colour = ColourUtils.loadColour(data, "primary_colour");
			this.background_colour = ColourUtils.loadColour(data, "background_colour");
			this.comment_button_background_colour = ColourUtils.loadColour(data, "comment_button_background_colour");
			this.comment_button_font_colour = ColourUtils.loadColour(data,"comment_button_font_colour");
			this.comment_button_image = data.optString("comment_button_image");
			// Holds a font name that is used directly as a 'fonts' key, not a theme key.
			this.comment_button_font_name = data.optString("comment_button_font");
			this.comment_button_image_tint = ColourUtils.loadColour(data, "comment_button_image_tint");

			if (eagerlyLoadFont) {
				// Eager loading calls the same lazy getter, so an empty name is skipped and a font
				// that cannot be built throws during BoltTheme construction.
				this.comment_button_font();
			}
		}

		/**
		 * Resolves once and keeps the result. An empty name leaves the field null, so callers can
		 * receive null. When a name is given, resolution is required, so a font that cannot be
		 * built throws here rather than falling back.
		 */
		public Typeface comment_button_font() {
			if ((this.comment_button_font == null) && (!TextUtils.isEmpty(this.comment_button_font_name))) {
				this.comment_button_font = font(this.comment_button_font_name, true, true);
			}

			return this.comment_button_font;
		}
	}

	/**
	 * A plain holder whose fields loadHelpScreenTheme fills after construction; fonts are fetched
	 * through the delegate on demand.
	 */
	public static class HelpScreenTheme {
		public int help_screen_backgroundColour;
		public int help_screen_title_font_colour;
		public FontStyle help_screen_title_fontstyle;
		public int help_screen_body_font_colour;
		public FontStyle help_screen_body_fontstyle;
		public int help_screen_action_button_background_colour;
		public int help_screen_action_button_border_colour;
		public int help_screen_action_button_tint_colour;
		public int help_screen_next_button_background_colour;
		public int help_screen_next_button_border_colour;
		public int help_screen_next_button_tint_colour;
		public int help_screen_skip_button_background_colour;
		public int help_screen_skip_button_tint_colour;

		private final Delegate delegate;

		public HelpScreenTheme(boolean eagerlyLoadFont, Delegate delegate) {
			this.delegate = delegate;

			// Eagerly resolves the skip, next, title and body fonts as required. The title font is
			// requested twice, and the second call is served from cachedFonts. The action button
			// font is resolved only leniently, by its getter.
			if (eagerlyLoadFont) {
				delegate.font("help_screen_skip_button_font", true);
				delegate.font("help_screen_next_button_font", true);
				delegate.font("help_screen_title_font", true);
				delegate.font("help_screen_title_font", true);
				delegate.font("help_screen_body_font", true);
			}
		}

		/**
		 * Getters are lenient: a missing font comes back as Typeface.DEFAULT, cached through the
		 * enclosing theme.
		 */
		public Typeface getHelp_screen_skip_button_font() {
			return delegate.font("help_screen_skip_button_font", false);
		}

		public Typeface getHelp_screen_next_button_font() {
			return delegate.font("help_screen_next_button_font", false);
		}

		public Typeface getHelp_screen_action_button_font() {
			return delegate.font("help_screen_action_button_font", false);
		}

		public Typeface getHelp_screen_title_font() {
			return delegate.font("help_screen_title_font", false);
		}

		public Typeface getHelp_screen_body_font() {
			return delegate.font("help_screen_body_font", false);
		}

		interface Delegate {
			Typeface font(String name, boolean required);
		}
	}

	/**
	 * Its fields are public and are filled by loadStorefront after construction; only the fonts go
	 * through the delegate.
	 */
	public static class Storefront {
		public int background_colour;
		public int toolbar_background_colour;
		public int toolbar_tint_colour;
		// NO_COLOUR marks an undeclared colour
		public int toolbar_divider_colour = ColourUtils.NO_COLOUR;
		public String toolbar_logo_image;
		public final Map<String, FilterGroup> filtergroups = new HashMap<>();

		private final Delegate delegate;

		public Storefront(boolean eagerlyLoadFont, Delegate delegate) {
			this.delegate = delegate;

			if (eagerlyLoadFont) {
				// Both filter picker fonts are required at load time only with eager loading;
				// otherwise the getters fall back leniently.
				delegate.font("filterpicker_font", true);
				delegate.font("filterpicker_selected_font", true);
			}
		}

		public Typeface getFilterpicker_font() {
			return delegate.font("filterpicker_font", false);
		}

		public Typeface getFilterpicker_selected_font() {
			return delegate.font("filterpicker_selected_font", false);
		}

		/**
		 * The toolbar fields are always filled, with values inherited from the parent storefront
		 * when the group omits them.
		 */
		public static class FilterGroup {
			public int background_colour;
			public int font_colour;
			public int selected_font_colour;
			public int tint_colour;

			public int toolbar_background_colour;
			public int toolbar_tint_colour;
			public int toolbar_divider_colour;

			public String toolbar_logo_image;
		}

		/**
		 * Implemented by a lambda over the storefront's own JSON object.
		 */
		interface Delegate {
			Typeface font(String name, boolean required);
		}
	}

	public enum PaywallBlurType {
		none,
		regular
	}

	/**
	 * The defaults mean no change: alignment 0, size 0 and empty arrays leave a view untouched in
	 * apply and transform.
	 */
	public static class FontStyle {
		public int alignment;
		public double size;
		public String[] features = new String[0];
		public String[] transforms = new String[0];
		public String[] decorations = new String[0];

		/**
		 * baseSize is taken in sp, since the result is set with COMPLEX_UNIT_SP. apply only sets
		 * properties and never clears them, so reusing a view for a different style can keep an
		 * earlier underline or gravity.
		 */
		public void apply(TextView view, int baseSize) {
			if (this.alignment != 0) {
				view.setGravity(this.alignment);
			}

			// Only 'smallcaps' adds an OpenType tag, smcp, and other feature names add none.
			// setFontFeatureSettings is called only when the builder has text.
			StringBuilder featureSettings = new StringBuilder();
			for (String feature : this.features) {
				if (featureSettings.length() > 0) {
					featureSettings.append(", ");
				}
				if ("smallcaps".equals(feature)) {
					featureSettings.append("smcp");
				}
			}
			if (featureSettings.length() > 0) {
				view.setFontFeatureSettings(featureSettings.toString());
			}

			// Underline is ORed into the paint flags, so applying it twice is harmless; other
			// decoration names are ignored.
			for (String decoration : this.decorations) {
				if ("underline".equals(decoration)) {
					view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				}
			}

			// size is a multiplier of the base size
			if (baseSize > 0 && this.size > 0) {
				// Example: baseSize 16 with size 1.25 gives Math.round(20.0), so 20 sp. A size of
				// 0, the default when the style omits it, leaves the current text size as it is.
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(baseSize * this.size));
			}
		}

		/**
		 * All-caps is turned off before the text is set, because otherwise the view's own caps
		 * transformation would override a lowercase result. With no transforms, the view is left
		 * alone.
		 */
		public void transform(TextView view) {
			if (this.transforms.length > 0 && view.getText() != null) {
				view.setAllCaps(false);
				view.setText(transform(view.getText().toString()));
			}
		}

		/**
		 * Transforms run in list order and each one replaces the text, so
		 * ['lowercase','uppercase'] ends in uppercase. Unknown names are ignored, null stays null,
		 * and case conversion uses the default locale.
		 */
		public String transform(String text) {
			if (text != null) {
				for (String transform : this.transforms) {
					switch (transform) {
						case "lowercase":
							text = text.toLowerCase();
							break;
						case "uppercase":
							text = text.toUpperCase();
							break;
					}
				}
			}
			return text;
		}
	}

	/**
	 * Per-tab colours, fonts and alignments that loadCollectionParents fills; duplicate gives a
	 * shallow copy.
	 */
	public static class CollectionParent {
		public int collection_alignment;
		public int timeline_alignment;

		public int background_colour;
		public int font_colour;
		public int selected_font_colour;
		public int tint_colour;

		public Typeface font;
		public Typeface selected_font;

		public String fontName;
		public String selectedFontName;

		public FontStyle fontstyle;
		public FontStyle selected_fontstyle;

		public CollectionParent() {}

		/**
		 * Resolves against the application's current theme from App.getTheme(), which is not
		 * necessarily the theme that built this parent.
		 */
		public void loadFonts(boolean required) {
			loadFonts(App.getTheme(), required);
		}

		/**
		 * Each name is resolved through font with caching on, and an empty name leaves the
		 * matching Typeface untouched. required decides between throwing and returning
		 * Typeface.DEFAULT.
		 */
		private void loadFonts(BoltTheme theme, boolean required) {
			if (!TextUtils.isEmpty(this.fontName)) {
				this.font = theme.font(this.fontName, true, required);
			}
			if (!TextUtils.isEmpty(this.selectedFontName)) {
				this.selected_font = theme.font(this.selectedFontName, true, required);
			}
		}

		/**
		 * The selected font name is always required, while the plain font name is required only
		 * when strict. For example, strict=false with an empty font and a set selected_font
		 * passes.
		 */
		public void applyFonts(JSONObject data, boolean strict) {
			this.fontName = JSONUtils.string(data, "font");
			this.selectedFontName = JSONUtils.string(data, "selected_font");

			if ((strict && TextUtils.isEmpty(this.fontName)) || (TextUtils.isEmpty(this.selectedFontName))) {
				throw new IllegalArgumentException("Collection parent missing fonts");
			}
		}

		/**
		 * With strict off, a parse failure is swallowed, but the colours before it have already
		 * been assigned. For example, a bad font_colour keeps the new background_colour and leaves
		 * the last two colours at their previous values.
		 */
		public void applyColours(JSONObject data, boolean strict) {
			try {
				this.background_colour = colour(data, "background_colour");
				this.font_colour = colour(data, "font_colour");
				this.selected_font_colour = colour(data, "selected_font_colour");
				this.tint_colour = colour(data, "tint_colour");
			} catch (IllegalArgumentException ex) {
				if (strict) {
					throw ex;
				}
			}
		}

		/**
		 * Shallow copy: Typeface and FontStyle objects are shared, so changing a field inside the
		 * copy's fontstyle also changes the original's.
		 */
		public CollectionParent duplicate() {
			CollectionParent parent = new CollectionParent();

			parent.collection_alignment = this.collection_alignment;
			parent.timeline_alignment = this.timeline_alignment;

			parent.background_colour = this.background_colour;
			parent.font_colour = this.font_colour;
			parent.selected_font_colour = this.selected_font_colour;
			parent.tint_colour = this.tint_colour;

			parent.font = this.font;
			parent.fontName = this.fontName;
			parent.fontstyle = this.fontstyle;

			parent.selected_font = this.selected_font;
			parent.selectedFontName = this.selectedFontName;
			parent.selected_fontstyle = this.selected_fontstyle;

			return parent;
		}
	}

}
