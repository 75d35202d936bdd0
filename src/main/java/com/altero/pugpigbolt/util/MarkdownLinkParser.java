/*
 * Converts text containing markdown-style [label](url) links into a Spanned, where each label
 * becomes a clickable, coloured URLSpan and all other text is copied as plain text. The static
 * factories build a one-shot parser and call parse. parse walks the string with the shared cursor
 * idx, pulls runs out through acceptText (which resolves backslash escapes via acceptEscape) and
 * appends them to ssb. Clicks depend on linkBehaviour: system uses the standard URLSpan behaviour,
 * while app passes the parsed Uri to the optional listener and then to App.handleDeepLink. Because
 * idx and ssb are never reset, each instance parses only once.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltTheme;

import java.util.Arrays;

public class MarkdownLinkParser {

    /**
     * With system, the span opens the URL through the platform's default handling; with app, the
     * URL is routed through the app's own deep-link handling.
     */
    public enum LinkBehaviour {
        system, app
    }

    public interface Listener {
        void onLinkClicked(Uri uri);
    }

    final Context context;
    final App.DeepLinkSource source;
    final String str;
    final SpannableStringBuilder ssb = new SpannableStringBuilder();
    final LinkBehaviour linkBehaviour;
    final int linkColour;
    final BoltTheme.FontStyle linkFontStyle;
    private final Listener listener;
    /**
     * Index of the next unread character of str; acceptEscape and acceptText advance it, and every
     * read in parse shares it.
     */
    int idx = 0;

    public static Spanned spannedStringFromMarkdownString(Context context, String string, LinkBehaviour linkBehaviour, int linkColour) {
        // Passes a null deep-link source, no font style and no listener.
        return spannedStringFromMarkdownString(context, null, string, linkBehaviour, linkColour);
    }
    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String string, LinkBehaviour linkBehaviour, int linkColour) {
        return spannedStringFromMarkdownString(context, source, string, linkBehaviour, linkColour,null, null);
    }
    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String string,
                                                          LinkBehaviour linkBehaviour, int linkColour, BoltTheme.FontStyle linkFontStyle) {
        return spannedStringFromMarkdownString(context, source, string, linkBehaviour, linkColour, linkFontStyle, null);
    }
    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String string,
                                                          LinkBehaviour linkBehaviour, int linkColour, MarkdownLinkParser.Listener listener) {
        return spannedStringFromMarkdownString(context, source, string, linkBehaviour, linkColour, null, listener);
    }
    public static Spanned spannedStringFromMarkdownString(Context context, App.DeepLinkSource source, String string,
                                                          LinkBehaviour linkBehaviour, int linkColour, BoltTheme.FontStyle linkFontStyle, MarkdownLinkParser.Listener listener) {
        // A new instance is needed for each call, since the cursor and builder it fills cannot be
        // reused.
        MarkdownLinkParser linker = new MarkdownLinkParser(context, source, string, linkBehaviour, linkColour, linkFontStyle, listener);
        return linker.parse();
    }

    MarkdownLinkParser(Context context, App.DeepLinkSource source, String string, LinkBehaviour linkBehaviour, int linkColour, BoltTheme.FontStyle linkFontStyle, MarkdownLinkParser.Listener listener) {
        this.context = context;
        this.source = source;
        this.str = string;
        this.linkBehaviour = linkBehaviour;
        this.linkColour = linkColour;
        this.listener = listener;
        this.linkFontStyle = linkFontStyle;
    }

    /**
     * Called with idx on a backslash; consumes it and the character after it. Example: "\\["
     * returns "[", so the bracket is literal text rather than a link start, while "\\n" keeps its
     * backslash because n is not in the escapable set. A backslash at the very end of the string
     * is returned alone.
     */
    private String acceptEscape() {
        idx++;
        if (idx == str.length()) {
            return "\\";
        }

        char c = str.charAt(idx++);

        if ("\\'*_{}[]()-.!".indexOf(c) != -1) {
            return "" + c;
        } else {
            return "\\" + c;
        }
    }

    /**
     * Read until one of the characters 'leaves'.
     *
     * @param leaves        Character to stop reading
     * @param greedy        If we're greedy, return the stop character too, i.e. if we stop at '[' and this is true,
     *                      the returned string will end with '['
     * @return              Accepted text
     */
    private String acceptText(char leaves, boolean greedy) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        // If leaves never appears, reading stops at the end of input; callers detect this because
        // the result then lacks the closing character.
        while (idx < str.length()) {
            char c = str.charAt(idx);

            // Checked before the backslash case. Since leaves is always a bracket or parenthesis
            // here, an escaped stop character never ends the run.
            if (c == leaves) {
                if (greedy) {
                    sb.append(c);
                    ++idx;
                }
                break;
            } else if (c == '\\') {
                sb.append(acceptEscape());
            } else {
                sb.append(c);
                ++idx;
            }
        }

        return sb.toString();
    }

    /**
     * Only peeks at the next character and does not advance idx.
     */
    private boolean expect(char c) {
        return idx < str.length() && c == str.charAt(idx);
    }

    Spanned parse() {
        while (idx < str.length()) {
            // Stops before '[' without consuming it, so the next read starts on the bracket.
            final String preceding = acceptText('[', false);
            if (!preceding.isEmpty()) {
                ssb.append(preceding);
            }
            // Reads from the '[' through the first ']' inclusive. If no ']' follows, token0 holds
            // the rest of the string, fails the bracket test below and is emitted as plain text.
            String token0 = acceptText(']', true);

            if (linkFontStyle != null) {
                token0 = linkFontStyle.transform(token0);
            }

            if (token0.startsWith("[") && token0.endsWith("]")) {
                // The '(' must come right after ']': in "[a] (b)" token1 is empty, so "[a]" stays
                // literal.
                final String token1 = expect('(') ? acceptText(')', true) : "";

                if (token1.startsWith("(") && token1.endsWith(")")) {
                    // This checks out as a link. Use token0 as the link text and token1 as the URL.
                    final String label = token0.substring(1, token0.length() - 1);
                    final String url = token1.substring(1, token1.length() - 1);

                    URLSpan linkSpan = new URLSpan(url) {
                        @Override
                        public void onClick(View view) {
                            switch (linkBehaviour) {
                                case system:
                                    super.onClick(view);
                                    break;
                                case app:
                                    // The listener is notified before the deep link is handled;
                                    // source may be null when a shorter factory was used.
                                    Uri uri = Uri.parse(url);
                                    if (listener != null) {
                                        listener.onLinkClicked(uri);
                                    }
                                    App.handleDeepLink(context, uri, source);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Runs after the base styling, so the colour and underline set here
                            // override the default link look.
                            super.updateDrawState(ds);
                            // Links are underlined only when a font style is given and it lists
                            // "underline" among its decorations.
                            ds.setUnderlineText(
                                    linkFontStyle != null &&
                                    Arrays.asList(linkFontStyle.decorations).contains("underline")
                            );
                            ds.setColor(linkColour);
                        }
                    };

                    // Exclusive-exclusive flags stop text appended next to the label from joining
                    // the link.
                    ssb.append(label, linkSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // A bracketed part whose parenthesis part is missing or unclosed is kept
                    // verbatim, brackets included.
                    ssb.append(token0);
                    ssb.append(token1);
                }
            } else {
                ssb.append(token0);
            }
        }
        return ssb;
    }
}
