/*
 * Shows the app log in a full-screen dialog whose themed toolbar offers scroll-to-bottom and email
 * actions. It also exposes sendLogsInfo so other code can email the logs without opening this
 * screen. The log view loads the log export URI. The email path gathers the log and receipts
 * export URIs, builds a multi-attachment send intent addressed to the configured support emails,
 * and opens a chooser. On devices whose manufacturer matches one fixed value, each attachment is
 * also granted to every matching handler and added as clip data.
 */
package com.altero.pugpigbolt.ui.fragment

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.findNavController

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentLogBinding
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.BaseDialogFragment
import com.altero.pugpigbolt.ui.views.setTint
import com.altero.pugpigbolt.ui.views.setTitle
import com.altero.pugpigbolt.ui.views.setUpWithNavController
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

class LogFragment : BaseDialogFragment() {
    /**
     * The binding is non-null only between onCreateView and onDestroyView; reading binding outside
     * that window throws.
     */
    private var _binding: FragmentLogBinding? = null
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogTheme_Slide)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLogBinding.inflate(layoutInflater)

        binding.theme = App.getTheme()
        binding.toolbar.setUpWithNavController(findNavController(), false, true)
        binding.toolbar.setTitle(StringUtils.getLocalisableString(R.string.screen_title_logs), App.getTheme().settings_toolbar_titleFont)
        binding.toolbar.setTint(App.getTheme().settings_toolbar_tintColour)

        requireDialog().window?.let {
            ThemeUtils.themeStatusBar(it, App.getTheme().settings_toolbar_backgroundColour)
        }

        binding.toolbar.menu.add(Menu.NONE, 0, Menu.NONE, "Scroll to bottom").apply {
            setOnMenuItemClickListener {
                // WebView contentHeight is in CSS pixels, so it is multiplied by device density to
                // get a scroll offset in screen pixels. For example, a contentHeight of 2000 at
                // density 2.0 scrolls to y 4000.
                binding.logText.scrollTo(
                    0,
                    (App.getDevice().density() * binding.logText.contentHeight).toInt(),
                )
                true
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            icon = BoltTheme.getTintedDrawable(
                android.R.drawable.arrow_down_float,
                App.getTheme().settings_toolbar_tintColour,
                false,
            )
        }

        binding.toolbar.menu.add(Menu.NONE, 1, Menu.NONE, "Email logs").apply {
            setOnMenuItemClickListener {
                // The context is null once the fragment is detached; in that case the tap is
                // consumed without sending anything.
                context?.let {
                    sendLogsInfo(it, true)
                }
                true
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            icon = BoltTheme.getTintedDrawable(
                android.R.drawable.ic_menu_send,
                App.getTheme().settings_toolbar_tintColour,
                false,
            )
        }

        binding.logText.loadUrl(App.getLog().getExportUri().toString())

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the destroyed view hierarchy is not held while the fragment
        // instance lives on.
        _binding = null
    }

    companion object {
        fun sendLogsInfo(context: Context, directToSendEmailIfPossible: Boolean) {
            val fileUris = ArrayList<Uri>()
            // Each export URI is attached only when it is non-null, so the list can hold zero, one
            // or two files.
            App.getLog().getExportUri()?.let { fileUris.add(it) }
            App.getAuth().getReceiptsExportUri()?.let { fileUris.add(it) }

            // The subject is the app name and version name joined by ": ".
            val emailSubject = context.getString(R.string.app_name) + ": " + context.getString(R.string.app_version_name)
            val emailAddresses = App.getConfig().supportEmails.toTypedArray()
            val emailText = StringUtils.getLocalisableString(R.string.logs_email_intro)
            composeEmail(
                context,
                directToSendEmailIfPossible,
                emailAddresses,
                emailSubject,
                emailText,
                fileUris
            )
        }

        private fun composeEmail(
            context: Context?,
            directToSendEmailIfPossible: Boolean,
            addresses: Array<String>,
            subject: String,
            text: String,
            attachments: java.util.ArrayList<Uri>?
        ) {
            context?.let { safeContext ->
                val intent = Intent()
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putExtra(Intent.EXTRA_EMAIL, addresses)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, text)
                // The read grant lets the receiving app open the content URIs passed in
                // EXTRA_STREAM.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // With a mailto selector, only apps that handle mailto for the first address are
                // offered, while the sent intent still carries all recipients and attachments.
                // When there are no addresses or direct email is not requested, the text/plain
                // type lets any share target appear.
                if (directToSendEmailIfPossible && addresses.isNotEmpty()) {
                    val emailSelectorIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:" + addresses[0]) }
                    intent.selector = emailSelectorIntent
                } else {
                    intent.type = "text/plain"
                }

                // The stream extra and per-file handling are added only when a list is given; an
                // empty list adds an empty stream extra and loops over nothing.
                attachments?.let {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
                    for (fileUri in attachments) {
                        addAmazonExtraRequirements(safeContext, fileUri, intent)
                    }
                }

                context.startActivity(Intent.createChooser(intent, null))
            }
        }

        @SuppressLint("QueryPermissionsNeeded")
        private fun addAmazonExtraRequirements(context: Context, fileUri: Uri, intent: Intent) {
            val manufacturer = Build.MANUFACTURER
            if (manufacturer == "Amazon") {
                // On Amazon devices, grant read access to every app that can handle the intent and attach the file as clip data
                val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                for (resolveInfo in resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // composeEmail calls this once per attachment, so the first file creates the clip
                // data and each later file is appended to it.
                if (intent.clipData == null) {
                    intent.clipData = ClipData.newRawUri(null, fileUri)
                } else {
                    intent.clipData!!.addItem(ClipData.Item(fileUri))
                }
            }
        }
    }
}
