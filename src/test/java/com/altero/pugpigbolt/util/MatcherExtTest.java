package com.altero.pugpigbolt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class MatcherExtTest {

    @Test
    public void badStartsAndGroupsGiveNoMatchInsteadOfThrowing() {
        Matcher matcher = Pattern.compile("rgb\\((\\d+),(\\d+),(\\d+)\\)").matcher("rgb(1,2,3)");
        assertNull("no find yet", MatcherExtKt.groupSafely(matcher, 1));
        assertFalse("start past the input", MatcherExtKt.findSafely(matcher, 99));
        assertTrue(MatcherExtKt.findSafely(matcher));
        assertEquals("2", MatcherExtKt.groupSafely(matcher, 2));
        assertNull("group past the pattern's count", MatcherExtKt.groupSafely(matcher, 4));
    }
}
