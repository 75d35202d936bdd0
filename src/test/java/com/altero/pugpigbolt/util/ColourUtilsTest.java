package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Theme colours as BoltTheme loads them: hex, rgb() and rgba() forms, and what it rejects. */
@RunWith(AndroidJUnit4.class)
public class ColourUtilsTest {

    @Test
    public void themeColoursParseInEachForm() throws Exception {
        JSONObject theme = new JSONObject()
                .put("hex", "#1565C0")
                .put("short", "#fff")
                .put("prefixed", "0x1565c0")
                .put("rgb", "rgb(21, 101, 192)")
                .put("rgba", "RGBA(21,101,192,0.5)");
        assertEquals(0xFF1565C0, ColourUtils.loadColour(theme, "hex"));
        assertEquals(Color.WHITE, ColourUtils.loadColour(theme, "short"));
        assertEquals(0xFF1565C0, ColourUtils.loadColour(theme, "prefixed"));
        assertEquals(0xFF1565C0, ColourUtils.loadColour(theme, "rgb"));
        assertEquals(Color.argb(128, 21, 101, 192), ColourUtils.loadColour(theme, "rgba"));
    }

    @Test
    public void missingOrInvalidColoursGiveNoColour() throws Exception {
        JSONObject theme = new JSONObject()
                .put("channelOutOfRange", "rgb(300, 0, 0)")
                .put("alphaOutOfRange", "rgba(0, 0, 0, 255)")
                .put("word", "blueish")
                .put("empty", "");
        for (String key : new String[] {"channelOutOfRange", "alphaOutOfRange", "word", "empty", "absent"}) {
            assertEquals(key, ColourUtils.NO_COLOUR, ColourUtils.loadColour(theme, key));
        }
    }
}
