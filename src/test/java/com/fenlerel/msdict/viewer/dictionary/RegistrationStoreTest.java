package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.licensing.LicenseConfig;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationStoreTest {

    private static byte[] stored(int version, int... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeUTF("1234");
        out.writeInt(entries.length / 3);
        for (int value : entries) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aRegistrationCountsForItsProductWithinExpiryDaysAndIsDroppedAfter() throws IOException {
        int today = (int) (System.currentTimeMillis() / 86400000L);
        RegistrationStore store = new RegistrationStore(LicenseConfig.DEFAULT, 30);
        store.load(new ByteArrayInputStream(stored(LicenseConfig.DEFAULT.version, 7, 1, today - 30, 8, 1, today - 31)));
        assertEquals("1234", store.getId());
        assertTrue(store.checkRegistered(7, 1));
        assertFalse(store.checkRegistered(7, 2));
        assertFalse(store.isChanged());
        assertFalse(store.checkRegistered(8, 1));
        assertTrue(store.isChanged());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        store.save(saved);
        RegistrationStore again = new RegistrationStore(LicenseConfig.DEFAULT, 30);
        again.load(new ByteArrayInputStream(saved.toByteArray()));
        assertTrue(again.checkRegistered(7, 1));
        assertFalse(again.isChanged());
    }

    @Test(expected = IOException.class)
    public void aStoreOfAnotherVersionIsRefused() throws IOException {
        new RegistrationStore(LicenseConfig.DEFAULT, 30).load(new ByteArrayInputStream(stored(LicenseConfig.DEFAULT.version + 1)));
    }
}
