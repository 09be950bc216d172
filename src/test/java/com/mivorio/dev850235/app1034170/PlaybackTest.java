/*
 * Exercises playback through the controls of Audio594422 and Audio594477, using SystemPart's clock
 * so that the player, the seek bar and the blinking paused time move only when advance is called.
 * The service field comes from the test's single SystemPart before any screen opens, and the tests
 * read its state after each tap. Every tap settles, so the service has acted on the click before
 * the next assertion. The last two tests check Playlist's advance rules and TimeFormatter without
 * any screen.
 */
package com.mivorio.dev850235.app1034170;

import static com.mivorio.dev850235.app1034170.Playlist.PlaylistAdvanceReason.COMPLETED;
import static com.mivorio.dev850235.app1034170.Playlist.PlaylistAdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Playback: the screen's controls acting on AudioService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Field initialisers run in order, so system exists before service is looked up from it.
     */
    private final SystemPart system = new SystemPart();
    private final AudioService service = system.service(AudioService.class);

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The settle after setup lets the screen's posted start work run before the test taps
        // anything.
        system.settle();
        return activity;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row of a track in the screen's list (the RecyclerView stand-in holds a ListView). */
    private static View row(Activity screen, int index) {
        // Both levels are cast to ViewGroup only, so the helper serves every screen whose recycler
        // holds its rows one level down.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        system.settle();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() {
        Audio594422 screen = open(Audio594422.class);
        tap(row(screen, 0));
        // 2500 ms of play shows as "0:02" because TimeFormatter drops the part of a second.
        system.advance(2500);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertEquals(TimeFormatter.format(SystemPart.TRACK_MS), text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's max is the track length in milliseconds; its progress is checked only as a
        // lower bound.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getMax() == SystemPart.TRACK_MS);
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        // Paused, the time stands and blinks.
        tap(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused() && shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // The paused position and time_current's visibility are recorded; each 500 ms step toggles
        // the visibility, two steps bring it back, and the position stays put throughout.
        int at = service.getPosition();
        boolean visible = shown(screen, R.id.time_current);
        system.advance(500);
        assertEquals(!visible, shown(screen, R.id.time_current));
        system.advance(500);
        assertEquals(visible, shown(screen, R.id.time_current));
        assertEquals(at, service.getPosition());

        tap(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying() && shown(screen, R.id.pause) && shown(screen, R.id.time_current));

        // A drag of the seek bar seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        system.settle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        tap(screen.findViewById(R.id.next));
        assertEquals("Evening Chord", service.getCurrentItem().title);
        assertEquals("Evening Chord", text(screen, R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Morning Tone", text(screen, R.id.track_title));

        // Stop leaves the service idle with play shown again, and the elapsed time reads "0:00".
        tap(screen.findViewById(R.id.stop));
        assertTrue(service.isIdle() && shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistAndDecideWhatPlaysNext() {
        Audio594422 screen = open(Audio594422.class);
        // Modes are stored in this preferences file under REPEAT_MODE and PLAYLIST_MODE as the
        // enum names.
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.mivorio.dev850235.app1034170.AudioActivity", Activity.MODE_PRIVATE);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        tap(row(screen, 1));
        // Advancing 100 ms past the track's length completes it; with ONE_TRACK the same track
        // plays again rather than moving on.
        system.advance(SystemPart.TRACK_MS + 100);
        assertEquals("Evening Chord", service.getTitle());
        assertTrue(service.isPlaying());

        // Each tap on the repeat indicator steps the mode, here from ONE_TRACK to ALL_TRACKS and
        // then to OFF, and each step shows its toast.
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // Shuffled, a track picked from the list starts a round that plays every track once.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Picked from row 2 with shuffle on and repeat off, each of the three tracks plays to its
        // end once, and after the third the service is idle.
        tap(row(screen, 2));
        Set<String> played = new HashSet<>();
        for (int track = 0; track < 3; track++) {
            assertTrue(service.isActive());
            played.add(service.getTitle());
            system.advance(SystemPart.TRACK_MS + 100);
        }
        assertTrue(service.isIdle());
        assertEquals(new HashSet<>(Arrays.asList("Morning Tone", "Evening Chord", "Remote Song")), played);

        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackThatCannotPlayShowsItsErrorAsTitle() {
        // Any player in the test that is given this data source throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/remote_song.mp3"),
                new IOException("not found"));
        Audio594422 screen = open(Audio594422.class);
        tap(row(screen, 2));
        assertTrue(service.isIdle());
        // The title shows "Unable to play" followed by the track's title, and the service stays
        // idle.
        assertEquals("Unable to play Remote Song", text(screen, R.id.track_title));
    }

    @Test
    public void prevAndNextOnAnotherListOnlyMoveItsCursor() {
        Audio594422 playing = open(Audio594422.class);
        tap(row(playing, 0));
        Audio594477 other = open(Audio594477.class);

        // Two nexts leave row 1 marked, and one prev moves the mark back to row 0 and clears it
        // from row 1.
        tap(other.findViewById(R.id.next));
        tap(other.findViewById(R.id.next));
        assertTrue(row(other, 1).findViewById(R.id.row_now_playing).isShown());
        tap(other.findViewById(R.id.prev));
        assertTrue(row(other, 0).findViewById(R.id.row_now_playing).isShown());
        assertFalse(row(other, 1).findViewById(R.id.row_now_playing).isShown());

        // The other screen's cursor moves never reach the service: it keeps playing the first
        // screen's track, and the other screen still shows no track.
        assertTrue(service.isActive());
        assertEquals("Morning Tone", service.getTitle());
        assertEquals("Morning Tone", text(playing, R.id.track_title));
        assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
    }

    @Test
    public void playlistAdvancesByRepeatAndShuffle() {
        String[] files = {"a.mp3", "b.mp3", "c.mp3"};
        // Asset entries need no network, so the build here does not depend on a server.
        Playlist list = new Playlist.PlaylistExpander("list", "folder")
                .addTracks(files, files, files, new String[] {"asset", "asset", "asset"}).build();

        // OFF: next wraps, but a completed last track ends the list; previous stops at the first.
        assertTrue(list.advance(MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Previous at the first track still returns true but leaves the index at 0.
        assertTrue(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.advance(COMPLETED));
        assertTrue(list.advance(MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK keeps a completed track; next still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(MANUAL));
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Worked through: completed at index 2 wraps to 0, and previous from 0 wraps back to 2.
        list.setCurrentIndex(2);
        assertTrue(list.advance(COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // SHUFFLE: from the current track a round plays every track once; previous goes back in it.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        // The index is set before shuffle(), so the round starts from track 1; the set is seeded
        // with 1 for that reason.
        list.setCurrentIndex(1);
        list.shuffle();
        Set<Integer> round = new HashSet<>(Arrays.asList(1));
        assertTrue(list.advance(COMPLETED));
        int second = list.getCurrentIndex();
        round.add(second);
        assertTrue(list.advance(COMPLETED));
        round.add(list.getCurrentIndex());
        assertEquals(3, round.size());
        // After all three tracks a completed advance returns false under OFF; previous then goes
        // back to the second track of the shuffled round, which need not be the index before it.
        assertFalse(list.advance(COMPLETED));
        assertTrue(list.previous());
        assertEquals(second, list.getCurrentIndex());
    }

    @Test
    public void timeFormatterFormats() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 gives "0:59": milliseconds are cut off, not rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
