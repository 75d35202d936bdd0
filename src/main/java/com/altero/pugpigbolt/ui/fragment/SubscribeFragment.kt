/*
 * Shows a themed dialog where the user picks a subscription level, sees which features it grants
 * and chooses a product to buy. onCreateView inflates the binding, styles the fixed texts, wires
 * the cancel button and starts observing three LiveData streams from SubscribeViewModel. Each
 * emission clears its container and rebuilds it through bindLevels, bindFeatures or
 * bindSubscriptions. The chosen level index lives in the view model, so a rebuild restores the
 * previous choice. An empty product list swaps in a retry view that asks the view model to fetch
 * again, and the next non-empty list hides it.
 */
package com.altero.pugpigbolt.ui.fragment

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentSubscribeBinding
import com.altero.pugpigbolt.navigation.isCommandDeepLink
import com.altero.pugpigbolt.ui.BaseDialogFragment
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.util.MarkdownLinkParser
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils
import com.altero.pugpigbolt.viewmodel.SubscribeViewModel

class SubscribeFragment : BaseDialogFragment() {

	/**
	 * Holds the binding only between onCreateView and onDestroyView, so the views are not kept
	 * after the view is destroyed.
	 */
	private var _binding: FragmentSubscribeBinding? = null
	/**
	 * Throws if used before onCreateView or after onDestroyView, so only view-lifecycle code may
	 * touch it.
	 */
	private val binding get() = _binding!!
	/**
	 * Assigned in onCreateView through ViewModelProvider(this), so it is scoped to this fragment
	 * and keeps its state, such as selectedLevelIndex, while the view is rebuilt.
	 */
	private lateinit var viewModel: SubscribeViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The style is set in onCreate, before the dialog is built from it, so the slide dialog
		// theme applies.
		setStyle(STYLE_NORMAL, R.style.DialogTheme_Slide)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		_binding = DataBindingUtil.inflate(inflater, R.layout.fragment_subscribe, container, false)
		viewModel = ViewModelProvider(this).get(SubscribeViewModel::class.java)

		val theme = App.getTheme()
		binding.theme = theme
		(requireDialog().window)?.let {
			ThemeUtils.themeStatusBar(it, theme.subscribe_background_colour)
		}
		binding.subscribeTitle.apply {
			text = theme.subscribe_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_title))
			theme.subscribe_title_fontstyle.apply(this, 20)
		}
		binding.subscribeSubtitle.apply {
			text = theme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_subtitle))
			// The subtitle is measured after the font-style transform, so a string that becomes
			// empty collapses the view instead of leaving a blank gap.
			visibility = if (text.isEmpty())  View.GONE else View.VISIBLE
			theme.subscribe_subtitle_fontstyle.apply(this, 18)
		}

		val linkHandler = App.DeepLinkSource("Subscription")

		// The already-subscribed line is filled in only when its string is non-empty and the view
		// model reports eligibility for third-party sign-in; otherwise the view keeps its layout
		// default.
		StringUtils.getLocalisableString(R.string.subscription_already_subscribed_third_party_auth_available)
			.takeIf { it.isNotEmpty() }
			?.let { subscribedAlreadyToDisplay ->
				if (viewModel.isEligibleForThirdPartySignIn) {
					binding.subscribedAlready.apply {
						val textAsHtml = MarkdownLinkParser.spannedStringFromMarkdownString(
							requireActivity(),
							linkHandler,
							subscribedAlreadyToDisplay,
							MarkdownLinkParser.LinkBehaviour.app,
							theme.subscribe_already_subscribed_linkColour,
							theme.subscribe_already_subscribed_link_fontstyle) { uri ->
							if (uri!!.isCommandDeepLink("signin")) {
								findNavController().popBackStack()
							}
						}
						visibility = View.VISIBLE
						typeface = theme.subscribe_already_subscribed_font
						theme.subscribe_already_subscribed_fontstyle.apply(this, 14)
						setTextColor(theme.subscribe_already_subscribed_colour)
						text = textAsHtml
						movementMethod = LinkMovementMethod.getInstance()
					}
				}
			}

		// Subscribe notes
		StringUtils.getLocalisableString(R.string.subscribe_notes_android).takeIf {
			it.isNotEmpty()
		}?.let { startAsHtml ->
			theme.subscribe_label_fontstyle.transform(startAsHtml)
		}?.let { styledAsHtml ->
			binding.subscribeNotes.apply {
				text = MarkdownLinkParser.spannedStringFromMarkdownString(
					requireActivity(), linkHandler, styledAsHtml, MarkdownLinkParser.LinkBehaviour.app, theme.subscribe_label_linkColour)
				visibility = View.VISIBLE
				movementMethod = LinkMovementMethod.getInstance()
				theme.subscribe_label_fontstyle.apply(this, 14)
			}
		}


		binding.subscribeCancelbutton.apply {
			text = StringUtils.getLocalisableString(R.string.subscribe_cancel)
			setOnClickListener {
				App.getAnalytics().trackSubscriptionDismissed()
				findNavController().popBackStack()
			}
		}
		requireActivity().onBackPressedDispatcher.addCallback(this, false) {
			App.getAnalytics().trackSubscriptionDismissed()
			findNavController().popBackStack()
		}


		// Observers are bound to viewLifecycleOwner, so callbacks stop when the view is destroyed
		// and never reach the nulled binding.
		viewModel.levels.observe(viewLifecycleOwner, ::bindLevels)
		viewModel.features.observe(viewLifecycleOwner, ::bindFeatures)
		viewModel.subscriptions.observe(viewLifecycleOwner, ::bindSubscriptions)

		return binding.root
	}

	override fun onResume() {
		super.onResume()
		App.getAnalytics().setScreen(requireActivity(), "/Account/Subscribe")
	}

	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}

	private fun bindLevels(levels: List<SubscribeViewModel.Level>) {

		val theme = App.getTheme()

		// Removing the old buttons first lets each emission rebuild the toggle without duplicating
		// it.
		binding.subscribeToggle.removeAllViews()

		// Only run this code if there are several levels to select
		// from, otherwise no need to show the selection buttons
		if (levels.size <= 1) {
			binding.subscribeToggle.visibility = View.GONE
			return
		}

		// ColorStateList takes the first spec that matches. A checked button fails the negated
		// first spec and falls through to the second, so each colour array must list the unchecked
		// colour first and the checked colour second.
		val checkedStates = arrayOf(
			intArrayOf(-android.R.attr.state_checked), // unChecked state
			intArrayOf(android.R.attr.state_checked)  // Checked state
		)

		val buttonBackgroundColorList = intArrayOf(
			theme.subscribe_background_colour, // Color when it's unChecked
			theme.subscribe_levels_selected_background_colour // Color when it's checked
		)

		val buttonFontColorList = intArrayOf(
			theme.subscribe_levels_font_colour, // unChecked
			theme.subscribe_levels_selected_font_colour // Checked
		)

		// Sizes are given in dp and converted to pixels, so buttons keep the same physical size
		// across screen densities.
		val levelsButtonHeight = Display.dpToPixels(60)
		val levelsButtonIconSize = Display.dpToPixels(30)
		val levelsButtonIconPadding = Display.dpToPixels(16)

		levels.forEach { level ->
			val levelButton = MaterialButton(
				requireContext(),
				null,
				R.attr.boltOutlineButton
			).apply {
				// Zero width with weight 1 splits the row evenly; with three levels each button
				// gets a third of the width.
				layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
					weight = 1f
				}

				// The view id is the level's position, which lets setSelectedSubscriptionLevel
				// pass a list index straight to the toggle's check.
				id = levels.indexOf(level)
				minHeight = levelsButtonHeight
				iconSize = levelsButtonIconSize

				isAllCaps = false
				iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
				iconTint = null
				iconPadding = 0
				setPadding(levelsButtonIconPadding, paddingTop, levelsButtonIconPadding, paddingBottom)

				typeface = theme.subscribe_levels_font
				// A level the user already has shows only the subscribed image and no text. Any
				// other level shows a label looked up by name, so a level with id premium reads
				// the string subscribe_subscription_level_premium.
				icon = if (level.subscribed) {
					theme.subscribe_subscribed_image
				} else {
					null
				}
				text = if (level.subscribed) {
					null
				} else {
					StringUtils.getNamedLocalisableString("subscribe_subscription_level_${level.id}")
				}

				// Set button color
				setTextColor(ColorStateList(checkedStates, buttonFontColorList))
				backgroundTintList = ColorStateList(checkedStates, buttonBackgroundColorList)
				// Add stroke if button is checked
				isSingleLine = true
				// For the unchecked state the style's own stroke colour is kept, falling back to
				// the selected background if the style has no stroke. The checked state always
				// uses the selected background colour.
				strokeColor = ColorStateList(checkedStates, intArrayOf(
					(strokeColor?.getColorForState(intArrayOf(-android.R.attr.state_checked),
						theme.subscribe_levels_selected_background_colour))
						?: theme.subscribe_levels_selected_background_colour,
					theme.subscribe_levels_selected_background_colour))

				setOnClickListener {
					setSelectedSubscriptionLevel(levels.indexOf(level))
				}
			}

			// Go ahead and add the button to the toggle
			binding.subscribeToggle.addView(levelButton)
		}

		// Runs after every button is added, so the stored index has a matching button id to check.
		setSelectedSubscriptionLevel(viewModel.selectedLevelIndex)
	}

	private fun bindFeatures(features: List<SubscribeViewModel.Feature>) {
		// Clears old rows so repeated emissions replace the list instead of adding to it.
		binding.subscribeFeature.removeAllViews()

		if (features.isEmpty()) {
			binding.subscribeFeature.visibility = View.GONE
			return
		}

		val theme = App.getTheme()
		val horizontalPadding = Display.dpToPixels(10)
		val featureImageWidth = Display.dpToPixels(35)
		val featureImageMargin = Display.dpToPixels(15)
		val dividerThickness = Display.dpToPixels(1)

		// The destructuring follows the component order of Feature: id, then display name, then
		// whether the selected level grants it.
		features.forEachIndexed{ index, (id, featureName, granted) ->
			val featureTheme = theme.subscribe_levels_feature_theme[id]

			// The icon comes from the theme's per-feature map keyed by id. A feature with no entry
			// gets no image, but its 35dp slot is still reserved so the titles stay aligned.
			val featureImage = ImageView(context).apply {
				layoutParams = LinearLayout.LayoutParams(featureImageWidth, featureImageWidth).apply {
					marginEnd = featureImageMargin
				}
				scaleType = ImageView.ScaleType.FIT_XY
				setImageDrawable(if (featureTheme !== null) {
					if (granted) {
						featureTheme.granted_image
					} else {
						featureTheme.not_Granted_image
					}
				} else {
					null
				})
			}

			val featureTitle = TextView(context).apply {
				layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				text = featureName
				setTextColor(
					if (granted) {
						theme.subscribe_levels_features_font_colour
					} else {
						theme.subscribe_levels_features_not_granted_font_colour
					}
				)

				// Titles of features that are not granted are hidden from accessibility services,
				// so screen readers announce only the granted ones.
				importantForAccessibility = if (granted) {
					View.IMPORTANT_FOR_ACCESSIBILITY_YES
				} else {
					View.IMPORTANT_FOR_ACCESSIBILITY_NO
				}
				gravity = Gravity.CENTER_VERTICAL
				typeface = theme.subscribe_levels_features_font
			}

			val featureLayout = LinearLayout(context).apply {
				layoutParams = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				orientation = LinearLayout.HORIZONTAL
				setBackgroundColor(theme.subscribe_levels_features_background_colour)
				gravity = Gravity.CENTER_VERTICAL
				setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding)
				addView(featureImage)
				addView(featureTitle)
			}
			binding.subscribeFeature.addView(featureLayout)

			// Dividers go only between rows, so three features produce five children: three rows
			// and two dividers.
			if (index < features.size - 1) {
				val divider = View(context).apply {
					layoutParams = ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, dividerThickness)
					setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.darker_gray, null))
				}
				binding.subscribeFeature.addView(divider)
			}
		}
	}

	private fun bindSubscriptions(subscriptions: List<SubscribeViewModel.Subscription>) {
		// Old options are removed before the empty check, so a failed fetch also clears any
		// products shown before.
		binding.subscriptionOptions.removeAllViews()

		if (subscriptions.isEmpty()) {
			showRetryView()
			return
		} else if (binding.subscriptionFetchRetry.visibility == View.VISIBLE) {
			// Fetch worked but there's an error view being displayed
			// Unlikely that view is needed any more, so
			// remove it
			hideRetryView()
		}

		val theme = App.getTheme()
		val buttonMinHeight = Display.dpToPixels(54)
		val buttonVerticalPadding = Display.dpToPixels(14)

		// Each product gets a vertical column holding its button and optional small print; every
		// column except the last gets a bottom margin to space the options.
		subscriptions.forEachIndexed { index, (productId, title, details) ->
			val optionLayout = LinearLayout(context).apply {
				layoutParams = LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

				if (index < subscriptions.size - 1) {
					(layoutParams as LinearLayout.LayoutParams).bottomMargin = buttonVerticalPadding
				}
				orientation = LinearLayout.VERTICAL
			}

			val optionButton = MaterialButton(
				requireContext(),
				null,
				R.attr.purchaseButton
			).apply {
				layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				minHeight = buttonMinHeight

				// The SUBSCRIBED_TO_LEVEL_ID marker renders a static subscribed button with no
				// click listener. Real product ids are styled per product, and a click starts the
				// purchase through the view model and closes the dialog at once, without waiting
				// for the result.
				if (productId != SubscribeViewModel.SUBSCRIBED_TO_LEVEL_ID) {
					text = title
					setTextColor(theme.getSubscribe_subscribe_button_tint_colour(productId))
					backgroundTintList = ColorStateList.valueOf(theme.getSubscribe_subscribe_button_background_colour(productId))
					typeface = theme.getSubscribe_subscribe_button_font(productId)
					setOnClickListener {
						viewModel.subscribe(requireActivity(), productId)
						findNavController().popBackStack()
					}
				} else {
					text = StringUtils.getLocalisableString(R.string.subscribe_subscription_subscribed)
					backgroundTintList = ColorStateList.valueOf(theme.subscribe_subscribed_background_colour)
					typeface = theme.subscribe_subscribed_font
					setTextColor(theme.subscribe_subscribed_font_colour)
					icon = theme.subscribe_subscribed_image
				}
			}
			optionLayout.addView(optionButton)

			// Small print is added only when details is non-null and non-empty, and it uses the
			// product's own font style at a base size of 12.
			details?.takeIf {
				it.isNotEmpty()
			}?.let { smallPrint ->
				val smallPrintLabel = TextView(context).apply {
					gravity = Gravity.CENTER_HORIZONTAL

					val fontstyle = theme.getSubscribe_subscribe_small_print_fontstyle(productId)
					text = fontstyle.transform(smallPrint)
					setTextColor(theme.getSubscribe_subscribe_small_print_colour(productId))
					typeface = theme.getSubscribe_subscribe_small_print_font(productId)
					fontstyle.apply(this, 12)
				}
				optionLayout.addView(smallPrintLabel)
			}

			binding.subscriptionOptions.addView(optionLayout)
		}

	}

	/**
	 * Shows the failure title and an enabled retry button. Each call resets the button's text,
	 * icon and enabled state, which undoes the spinner state left by an earlier tap.
	 */
	private fun showRetryView() {
		val theme = App.getTheme()

		binding.subscribeRetryTitle.apply {
			text = theme.subscribe_subtitle_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_fetch_fail))
			visibility = View.VISIBLE
		}
		theme.subscribe_subtitle_fontstyle.apply(binding.subscribeRetryTitle, 18)

		binding.subscriptionFetchRetry.apply {
			// Tapping swaps the label for a spinning progress icon and disables the button to
			// block repeat requests, then asks the view model to fetch again. The result comes
			// back through the subscriptions observer.
			setOnClickListener {
				val drawable = CircularProgressDrawable(context)
				drawable.setColorSchemeColors(theme.subscribe_reload_products_button_tint_colour)
				drawable.start()
				icon = drawable
				text = null
				isEnabled = false

				viewModel.updateSubscriptions()
			}
			text = StringUtils.getLocalisableString(R.string.subscribe_fetch_retry)
			icon = null
			isEnabled = true

			visibility = View.VISIBLE
		}
	}

	/**
	 * Hides both retry views; bindSubscriptions calls this only when a fetch returns products
	 * while the retry button is showing.
	 */
	private fun hideRetryView() {
		binding.subscribeRetryTitle.visibility = View.GONE
		binding.subscriptionFetchRetry.visibility = View.GONE
	}

	/**
	 * Selects the button at the given index, unhighlighting the
	 * previous one.
	 * @param index The index of the button to select.
	 */
	private fun setSelectedSubscriptionLevel(index: Int) {
		// check(index) works because each level button's id equals its index. The loop then gives
		// the checked button the selected font and resets every other button to the normal font.
		val theme = App.getTheme()
		binding.subscribeToggle.check(index)
		for (i in 0 until (binding.subscribeToggle.childCount)) {
			(binding.subscribeToggle.getChildAt(i) as MaterialButton).apply {
				typeface = if (this.isChecked) {
					theme.subscribe_levels_selected_font
				} else {
					theme.subscribe_levels_font
				}
			}
		}
		// Storing the index in the view model lets the next bindLevels call, for example after the
		// view is recreated, reselect the same level.
		viewModel.selectedLevelIndex = index
	}
}
