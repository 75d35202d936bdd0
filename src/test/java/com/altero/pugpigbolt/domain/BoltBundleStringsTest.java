/*
 * Checks that the strings the app shows come from a bundle's strings.xml. One test reads through
 * StringUtils against the packaged bundle. The other writes a strings file into the folder of a
 * downloaded bundle version that does not otherwise exist, loads it through BoltBundle, and
 * removes the folder afterwards.
 */
package com.altero.pugpigbolt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bundle's strings.xml, read through XMLDOMParser into the strings the app shows. */
@RunWith(AndroidJUnit4.class)
public class BoltBundleStringsTest {

    @Test
    public void appShowsThePackagedBundlesStrings() {
        // res/values says "Bolt"; the bundle's strings.xml replaces it
        assertEquals("Sample News", StringUtils.getNamedLocalisableString("app_name"));
        // The arguments 404 and "Not Found" fill the string's placeholders in order.
        assertEquals("The server answered 404 Not Found.",
                StringUtils.getNamedLocalisableString("catalog_feed_loading_error_response", 404, "Not Found"));
    }

    @Test
    public void downloadedBundlesStringsFileIsReadElementByElement() throws Exception {
        // Any version with no real bundle works; its whole folder is deleted in finally.
        int version = 9001;
        File strings = new File(BoltBundle.getLocalBundleContainerPathForVersion(version), "bundle/en-gb/strings.xml");
        try {
            // The file mixes in an XML comment, a commented-out string, an escaped entity and a
            // plurals element, so only two string elements should come back.
            write(strings, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- a comment -->\n<resources>\n"
                    + "    <string name=\"app_name\">News &amp; Views</string>\n"
                    + "    <!-- <string name=\"commented_out\">no</string> -->\n"
                    + "    <string name=\"menu_news\">Front page</string>\n"
                    + "    <plurals name=\"not_a_string\"><item quantity=\"one\">one</item></plurals>\n"
                    + "</resources>\n");
            BoltBundle bundle = new BoltBundle(version);
            assertEquals("en-gb", bundle.localeTag);
            Map<String, String> read = bundle.loadLocalizedStringBundle();
            // &amp; is decoded to &, and neither the commented-out string nor the plurals item
            // appears.
            assertEquals(Map.of("app_name", "News & Views", "menu_news", "Front page"), read);

            write(strings, "<resources><string name=\"app_name\">unclosed</resources>");
            // Malformed XML gives null, not an empty map.
            assertNull("malformed XML gives no strings", new BoltBundle(version).loadLocalizedStringBundle());
        } finally {
            try (Stream<java.nio.file.Path> paths = Files.walk(new File(BoltBundle.getLocalBundleContainerPathForVersion(version)).toPath())) {
                // Reverse order puts each path after its parent in sorted order before it, so
                // files and subfolders are deleted before the folders that hold them.
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void write(File file, String text) throws Exception {
        // mkdirs creates the bundle/en-gb folders the first time.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
