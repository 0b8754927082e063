package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the service moves on by, and how a feed becomes episodes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        String[] types = {"asset", "asset", "asset"};
        return new Playlist.Builder("Test/list", "Three").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeat() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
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

    @Test
    public void aFeedGivesItsItemsWithAudioAndKeepsTheFieldsAlreadySet() throws Exception {
        String feed = "<rss version=\"2.0\"><channel><title>Chan</title><description>From the feed</description>"
                + "<language>en</language><itunes:author>Chan Author</itunes:author>"
                + "<image><url>http://host/art.png</url><title>Art</title></image>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Long</title><itunes:duration>1:02:03</itunes:duration>"
                + "<pubDate>Wed, 4 Nov 2026 08:00 GMT</pubDate><enclosure url=\"http://host/long.ogg\"/></item>"
                + "<item><title>Odd</title><itunes:duration>about an hour</itunes:duration>"
                + "<pubDate>soon</pubDate><enclosure url=\"http://host/odd.ogg\"/></item>"
                + "</channel></rss>";
        Playlist.Builder builder = new Playlist.Builder("Podcast/list", "Podcast");
        builder.description = "Kept";
        builder.readFeed(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), "http://host/feed.xml");
        Playlist playlist = builder.build();

        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Long|http://host/long.ogg|3723|Chan Author|Chan",
                first.title + "|" + first.uri + "|" + first.duration + "|" + first.artist + "|" + first.album);
        assertEquals(0, playlist.getItem(1).duration);
        assertEquals("Kept en http://host/art.png Chan Author http://host/feed.xml", playlist.description + " "
                + playlist.language + " " + playlist.artwork + " " + playlist.creator + " " + playlist.location);
        assertNotNull(DateParser.parse(first.year));
        assertNull(DateParser.parse(playlist.getItem(1).year));
        assertNull(DateParser.parse(null));
    }
}
