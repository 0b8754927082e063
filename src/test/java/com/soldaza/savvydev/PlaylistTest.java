/*
 * Checks Playlist's moving rules without any service: advance and previous under each repeat mode,
 * and a shuffle that visits each track once. Both tests use a fresh three-track list.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the service moves on by. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        String[] types = {"asset", "asset", "asset"};
        // The same names serve as files, titles and descriptions.
        return new Playlist.Builder("Test/list", "Three").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeat() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // From the last index with repeat OFF, a completed track cannot advance, so the call
        // returns false and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 when a track completes, but a MANUAL advance still moves on,
        // wrapping from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, previous from index 0 fails and leaves the index at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = threeTracks();
        Playlist sequential = threeTracks();
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // Twenty rounds, because one shuffle could pass by chance. Each round starts at 1 and
        // advances until it returns false; every index must be new, and all 3 must be seen.
        for (int round = 0; round < 20; round++) {
            playlist.setCurrentIndex(1);
            playlist.shuffle();
            played.clear();
            played.add(1);
            while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                assertTrue(played.add(playlist.getCurrentIndex()));
            }
            assertEquals(3, played.size());
        }
    }
}
