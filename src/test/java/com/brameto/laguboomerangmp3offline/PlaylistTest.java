/*
 * Checks Playlist's movement rules using small asset-only playlists built by playlist(). It covers
 * sequential order under each repeat mode, and a shuffle that visits every track once from the
 * current one and retraces the same order backwards. It also checks that an AudioItem read back
 * from a Parcel keeps its fields. next() and previous() report through their boolean whether a
 * move happened, and the index stays put when they report false.
 */
package com.brameto.laguboomerangmp3offline;

import static com.brameto.laguboomerangmp3offline.Playlist.AdvanceType.AUTOMATIC;
import static com.brameto.laguboomerangmp3offline.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Moving through a playlist under the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of tracks t0.mp3, t1.mp3 and so on. The modes are set before
     * setCurrentIndex(0), so every test begins at the first track with both modes already in
     * force.
     */
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        final Playlist playlist = new Playlist("test", "test");
        for (int i = 0; i < size; i++) {
            playlist.add(new AudioItem("t" + i + ".mp3", "T" + i, null, AudioItem.Type.ASSET));
        }
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void sequentialOrderUnderEachRepeatMode() {
        final Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With repeat OFF nothing comes before index 0, so previous() reports false. Two moves
        // then reach index 2, the last of three, and a further automatic move reports false and
        // stays there.
        assertFalse(off.previous());
        assertTrue(off.next(AUTOMATIC));
        assertTrue(off.next(MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        final Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous() from 0 goes to 2, and next() from 2 comes back to
        // 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // Repeating one track holds back only the move at a track's end.
        final Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // At index 2 under ONE_TRACK, an automatic advance still reports true but keeps index 2. A
        // manual one wraps to 0, as under ALL_TRACKS.
        assertTrue(one.next(AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.next(MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist shuffled = playlist(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Starting at 3 shows that the shuffle order begins from the current track rather than
        // from 0. order[] records the visit sequence, and played checks that all six indexes turn
        // up.
        shuffled.setCurrentIndex(3);
        final int[] order = new int[6];
        order[0] = 3;
        final Set<Integer> played = new HashSet<>();
        played.add(3);
        for (int i = 1; i < 6; i++) {
            assertTrue(shuffled.next(AUTOMATIC));
            order[i] = shuffled.getCurrentIndex();
            played.add(order[i]);
        }
        assertEquals(6, played.size());
        // After five moves every track has played once, so with repeat OFF a sixth move is
        // refused. previous() then retraces order[] backwards down to order[0], which is 3.
        assertFalse(shuffled.next(AUTOMATIC));
        for (int i = 4; i >= 0; i--) {
            assertTrue(shuffled.previous());
            assertEquals(order[i], shuffled.getCurrentIndex());
        }

        // Standing at order[0] with ALL_TRACKS, previous() wraps to the last track of the shuffle
        // order, and a manual next() wraps back to its first track, index 3.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(shuffled.previous());
        assertEquals(order[5], shuffled.getCurrentIndex());
        assertTrue(shuffled.next(MANUAL));
        assertEquals(3, shuffled.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesParcel() {
        final AudioItem item = new AudioItem("http://example.org/a", "A", "About", AudioItem.Type.LIVE_STREAM);
        item.artist = "Ar";
        item.album = "Al";
        item.showName = "Sh";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, since writing leaves its position at the end. The
        // last assert covers the three fields that were set after construction rather than passed
        // to the constructor.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("ArAlSh", copy.artist + copy.album + copy.showName);
    }
}
