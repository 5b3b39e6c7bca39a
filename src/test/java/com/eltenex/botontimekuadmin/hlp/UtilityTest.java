/*
 * Checks Utility's link constants and isValidUrl: which combined link patterns pass as web
 * addresses, that every action pattern extends the general action prefix, and that only
 * well-formed web addresses are accepted.
 */
package com.eltenex.botontimekuadmin.hlp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void linkPatternsNestAsTheWebItemRoutesThem() {
        // The page.link action form passes as a web address while the custom-protocol form does
        // not.
        assertTrue(Utility.isValidUrl(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW + "1"));
        assertFalse(Utility.isValidUrl(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW + "1"));
        for (String action : new String[]{Utility.PATTERN_ACTION_ADMIN, Utility.PATTERN_ACTION_TOPUP, Utility.PATTERN_ACTION_WITHDRAW,
                Utility.PATTERN_ACTION_NEARME, Utility.PATTERN_ACTION_CART, Utility.PATTERN_ACTION_ACCOUNT, Utility.PATTERN_ACTION_SEARCH,
                Utility.PATTERN_ACTION_REGISTER_DRIVER, Utility.PATTERN_ACTION_REGISTER_PARTNER, Utility.PATTERN_ACTION_SHOPPING}) {
            // Each specific action is longer than and starts with PATTERN_ACTION_VIEW, so a link
            // for any action also matches the general prefix.
            assertTrue(action, action.startsWith(Utility.PATTERN_ACTION_VIEW) && action.length() > Utility.PATTERN_ACTION_VIEW.length());
        }
    }

    @Test
    public void isValidUrlTakesWebAddressesOnly() {
        assertTrue(Utility.isValidUrl("https://example.org/news?id=1"));
        assertFalse(Utility.isValidUrl("htp:/malformed"));
        assertFalse(Utility.isValidUrl("tel:0812555"));
        // A space inside the host makes the address invalid.
        assertFalse(Utility.isValidUrl("https://exa mple.org"));
    }
}
