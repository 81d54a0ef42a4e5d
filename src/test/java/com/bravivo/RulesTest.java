/*
 * Runs Utils and ParseProxyObject under Robolectric without touching the server, and pins the
 * inclusive length bounds of checkPassword, the month numbering of formatDate, and which field
 * kinds a proxy carries.
 */
package com.bravivo;

import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on that need no server: the password length, the date label, and what
 * a proxy handed between screens keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void passwordsOfEightToTwentyCharactersPass() {
        // Both bounds are inclusive: 7 characters fail and 8 pass; the third string is 20
        // characters and passes, the fourth is 21 and fails.
        assertFalse(Utils.checkPassword("1234567"));
        assertTrue(Utils.checkPassword("12345678"));
        assertTrue(Utils.checkPassword("abcdefghijABCDEFGHI!"));
        assertFalse(Utils.checkPassword("abcdefghijABCDEFGHIJ1"));
    }

    @Test
    public void datesShowMonthsCountedFromOne() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so MARCH is 2, and the label must show 3.
        calendar.set(2026, Calendar.MARCH, 5);
        assertEquals("3月5 2026", Utils.formatDate(calendar.getTime()));
    }

    @Test
    public void aProxyKeepsPlainValuesAndNestedObjectsAndDropsTheRest() {
        User user = new User();
        user.setNickname("小明");
        Post post = new Post();
        post.setPostText("Trip");
        post.setLikes(2);
        post.setDeparture(new Date());
        post.setPostUser(user);
        ParseProxyObject proxy = new ParseProxyObject(post);
        assertEquals("Trip", proxy.getString("postText"));
        assertEquals(2, proxy.getInt("likes"));
        // The Date field is not kept, while the nested User is kept as a proxy whose own fields
        // can be read.
        assertFalse(proxy.has("departure"));
        assertEquals("小明", proxy.getParseUser("postUser").getString("nickname"));
        // An absent key reads as an empty string through getString and as null through
        // getParseUser.
        assertEquals("", proxy.getString("city"));
        assertNull(proxy.getParseUser("city"));
    }
}
