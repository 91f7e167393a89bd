/*
 * Tests the static config store CloudConfigWrapper: values pushed through updatePropertys can be
 * read back by key, and the typed getters fall back to the caller's default when a value is
 * missing or does not parse. Pushed values stay in static state, so each test pushes its own keys
 * before reading them.
 */
package com.calbetra.ottsdkwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetra.m3u8Proxy.videocache.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigWrapperTest {

    /**
     * Collections.singletonMap accepts a null value, which is how the tests remove a key.
     */
    private static void push(String key, String value) {
        CloudConfigWrapper.updatePropertys(Collections.singletonMap(key, value));
    }

    @Test
    public void pushedValueReplacesTheCallersDefault() {
        String key = "sysplayer.proxy.pp2p.cache.backup.dir";
        // Clears any value an earlier test may have left under this key.
        push(key, null);
        // The field is reset to "" before each check; while it is empty, the result follows the
        // key: with the key absent it gives false, and with "true" it gives true.
        StorageUtils.P2P_USING_BACKUP_CACHE = "";
        assertFalse(StorageUtils.isUseBackupCache());

        push(key, "true");
        StorageUtils.P2P_USING_BACKUP_CACHE = "";
        assertTrue(StorageUtils.isUseBackupCache());
        Map<String, String> all = new HashMap<String, String>();
        // Copies every pushed pair into the given map.
        CloudConfigWrapper.getConfigValues(all);
        assertEquals("true", all.get(key));

        // a null value takes the key back out
        push(key, null);
        assertEquals("false", CloudConfigWrapper.getConfigValue(key, "false"));
        // With the key gone, the caller's default comes back as is, even when that default is
        // null.
        assertNull(CloudConfigWrapper.getConfigValue(key, null));
    }

    @Test
    public void typedReadsFallBackWhenTheValueDoesNotParse() {
        push("t.int", " 30 ");
        push("t.long", "x");
        push("t.bool", "0");
        push("t.switch", "maybe");
        // " 30 " still reads as 30, so surrounding spaces do not stop the parse.
        assertEquals(30, CloudConfigWrapper.getConfigIntValue("t.int", 5));
        assertEquals(5, CloudConfigWrapper.getConfigIntValue("t.absent", 5));
        assertEquals(9L, CloudConfigWrapper.getConfigLongValue("t.long", 9L));
        // "0" reads as false even though the default is true.
        assertFalse(CloudConfigWrapper.getConfigBoolValue("t.bool", true));
        // "maybe" is not a recognised switch value, so the default true is returned.
        assertTrue(CloudConfigWrapper.isEnableValue("t.switch", true));
        // The stored "0" gives false even though the default is 1.
        assertFalse(CloudConfigWrapper.isEnableIntValue("t.bool", 1));
        assertTrue(CloudConfigWrapper.isEnableIntValue("t.absent", 1));
    }
}
