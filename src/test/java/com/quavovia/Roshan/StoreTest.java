/*
 * Exercises DrawUtils' record-store helpers on the started app's in-memory record stores. It
 * covers one saved string, the image cache read back by id or by URL, and the saved index of chat
 * store names. Test images come from an app resource read by png(), and animated entries use the
 * length-prefixed layout built by frames(). Each test reaches Started.app() first, directly or
 * through png(), so that the app's resources and stores exist before DrawUtils touches them.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ImageEntry;

/**
 * The record-store jobs of DrawUtils in the started app's record stores.
 */
public class StoreTest
{
    private static byte[] png() throws Exception
    {
        Started.app();
        return AppState.resources.getBytes((short)130);
    }

    /**
     * Builds the layout the cache reads for multi-frame types: an int count, then each frame's
     * byte length and bytes. For an n-byte PNG, frames(2) is 4 + 2 * (4 + n) bytes long.
     */
    private static byte[] frames(int count) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for(int i = 0; i < count; ++i) {
            out.writeInt(png().length);
            out.write(png());
        }
        return bytes.toByteArray();
    }

    /**
     * A null list from listRecordStores counts as no stores at all, so the name is reported
     * absent.
     */
    private static boolean exists(String name)
    {
        String[] names = RecordStore.listRecordStores();
        for(int i = 0; names != null && i < names.length; ++i)
            if(names[i].equals(name))
                return true;
        return false;
    }

    @Test
    public void oneSavedString() throws Exception
    {
        Started.app();
        assertNull(DrawUtils.loadFromStore());
        DrawUtils.saveToStore("first");
        assertEquals("first", DrawUtils.loadFromStore());
        DrawUtils.saveToStore("second");
        assertEquals("second", DrawUtils.loadFromStore());
        // After two saves, store "47" still holds one record, so a save replaces the earlier
        // string rather than adding another.
        RecordStore r = RecordStore.openRecordStore("47", false);
        assertEquals(1, r.getNumRecords());
        AppState.closeStore(r);
    }

    @Test
    public void theImageCacheRoundTripsEachType() throws Exception
    {
        assertTrue(DrawUtils.writeCachedEntry(0, "logo", "http://localhost/l.png", "l.png", png()));
        ImageEntry url = DrawUtils.readCachedEntry("http://localhost/l.png");
        assertEquals(0, url.type);
        assertEquals("logo", url.id);
        // A type 0 entry is found by its URL, not by its id.
        assertNull(DrawUtils.readCachedEntry("logo"));

        // Types 1 and 2 are found by id and come back decoded; the resource PNG is 6 pixels wide.
        for(int type = 1; type <= 2; ++type) {
            DrawUtils.writeCachedEntry(type, "p" + type, "http://localhost/p", "p.png", png());
            ImageEntry entry = DrawUtils.readCachedEntry("p" + type);
            assertEquals(type, entry.type);
            assertEquals("http://localhost/p", entry.url);
            assertEquals("p.png", entry.path);
            assertEquals(6, entry.image.getWidth());
        }

        // Type 3 yields one image per frame, while type 4 yields a first image 6 pixels high and
        // keeps the full frame bytes in data.
        DrawUtils.writeCachedEntry(3, "f", "http://localhost/f", "f", frames(3));
        assertEquals(3, DrawUtils.readCachedEntry("f").frames.length);
        DrawUtils.writeCachedEntry(4, "a", "http://localhost/a", "a", frames(2));
        ImageEntry animation = DrawUtils.readCachedEntry("a");
        assertEquals(6, animation.image.getHeight());
        assertEquals(frames(2).length, animation.data.length);

        // Bytes that are no image are still accepted on write, but reading them gives null, and no
        // store named "ebad" is left behind.
        assertTrue(DrawUtils.writeCachedEntry(1, "bad", "http://localhost/b", "b", new byte[] { 1, 2, 3 }));
        assertNull(DrawUtils.readCachedEntry("bad"));
        assertFalse(exists("ebad"));
        assertNull(DrawUtils.readCachedEntry("missing"));
    }

    @Test
    public void theStoreIndexIsSavedReadBackAndCleared() throws Exception
    {
        Started.app();
        AppState.closeStore(RecordStore.openRecordStore("chat1", true));
        AppState.storeNames.put("k1", "chat1");
        DrawUtils.saveStoreIndex();
        AppState.storeNames.clear();
        // Building an AppState is expected to read the saved index back into the static storeNames
        // map.
        new AppState((Main)MIDletBridge.getCurrentMIDlet());
        assertEquals("chat1", AppState.storeNames.get("k1"));

        // Clearing deletes each indexed chat store, empties the map and leaves index store "40"
        // with no records.
        assertTrue(DrawUtils.clearAllStores());
        assertTrue(AppState.storeNames.isEmpty());
        assertFalse(exists("chat1"));
        RecordStore index = RecordStore.openRecordStore("40", false);
        assertEquals(0, index.getNumRecords());
        AppState.closeStore(index);
    }
}
