/*
 * Supplies the text of an offline HTTP reply in two parts, getHeader for the head and getBody for
 * the page, which a writer sends in that order. The head carries no Content-Length, and with
 * Connection: close the client takes the end of the stream as the end of the body.
 */
package com.altero.pugpigbolt.ui.webview;

import android.text.Html;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * The local proxy's reply when a page can't be fetched because the device is offline: a 503
 * response whose body is a small page with the localised not-online message.
 * The web view gets the status through WebViewHelperClient.onWebViewReceivedError.
 */
public class NoxyOfflineErrorHelper {

    /**
     * Status line and header lines. The writer adds one line break after it, which ends the head.
     */
    public String getHeader() {
        return "HTTP/1.1 503 Service Unavailable\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n";
    }

    public String getBody() {
        // The message is HTML-escaped so characters such as < or & in a translation show as text
        // inside the page markup.
        String message = Html.escapeHtml(StringUtils.getLocalisableString(R.string.not_online_message));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
                + "<body style=\"font-family:sans-serif;text-align:center;padding:2em;\"><p>" + message + "</p></body></html>";
    }
}
