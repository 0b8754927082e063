/*
 * Tests drive the Audio596496 screen under Robolectric through its views, toolbar menu, row
 * context menus and managed dialogs, and check both what it shows and the state of the
 * AudioService that Start.host() returns. Each test calls open first, because the helpers read the
 * controller and screen fields it sets. After each user action, run idles the main looper and then
 * returns the intents Start.serve() gives back, so work the screen posted is processed before
 * anything is asserted. Some tests add host data first: metadata for MediaMetadataRetriever, a
 * saved playlist file, app-op modes or the storage state.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio596496 screen as a user uses it, with AudioService and its playlist manager behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio596496Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh in setUp for each test; tests read its fields and state directly, such as
     * currentTrack, isPlaying and getRepeatMode.
     */
    private AudioService player;
    /**
     * Both fields are set by open, and screen is set again after controller.recreate, because the
     * recreated activity is a new instance.
     */
    private ActivityController<Audio596496> controller;
    private Audio596496 screen;

    @Before
    public void setUp() throws Exception {
        player = Start.host();
    }

    /** Opens the screen: its list is loaded (or expanded) and saved, and its first track plays. */
    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and menu exist before run handles the work it queued.
        controller = Robolectric.buildActivity(Audio596496.class, intent).setup();
        screen = controller.get();
        run();
    }

    private List<Intent> run() throws Exception {
        // The looper is idled before Start.serve so that service starts posted to the main thread
        // are issued before the intents are collected.
        ShadowLooper.idleMainLooper();
        return Start.serve();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private Toolbar toolbar() {
        return screen.findViewById(R.id.toolbar);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** Picks an item of the options menu, in the toolbar. */
    private List<Intent> menu(int id) throws Exception {
        // Acts on the toolbar's own menu, so this is the path the screen takes when a toolbar item
        // is tapped.
        toolbar().getMenu().performIdentifierAction(id, 0);
        return run();
    }

    private View row(int index) {
        // Scrolls to the row and forces a layout so that its view is attached; the child index is
        // relative to the first visible row, so index 3 with first visible position 3 gives child
        // 0.
        list().setSelection(index);
        list().layout(0, 0, list().getWidth(), list().getHeight());
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    /** Long-presses a row and picks the context-menu item with that title. */
    private List<Intent> contextMenu(int index, String title) throws Exception {
        // The row fills this builder through its context-menu creation, and the item whose title
        // matches is then handed to the screen as if the user picked it; the assertion requires
        // the screen to report the item as handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return run();
            }
        }
        // Reached only when no item has that title.
        throw new AssertionError("no " + title);
    }

    /** Lets a lookup's background task finish. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each time so a result posted by a background task is delivered; the final assert fails
        // the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the track-info dialog, reads its title and the lines under it, and closes it with OK. */
    private String trackInfo() throws Exception {
        // The lookup counts as finished once managed dialog 2 exists and dialog 3 does not.
        waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(3) == null);
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        String info = text(dialog.findViewById(R.id.title_text));
        // A line is appended with a "|" only if it is visible, so "B natural|Sox|A 494 Hz tone."
        // means the title, artist and description are shown and the album, year and stream lines
        // are hidden.
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            View line = dialog.findViewById(id);
            info += line.getVisibility() == View.VISIBLE ? "|" + text(line) : "";
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Android prepares a managed dialog each time it shows it; Robolectric only when it makes it
        screen.removeDialog(2);
        return info;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    private static Intent of(List<Intent> intents, Class<?> service) {
        // Returns the first intent aimed at that service class; get() throws if no such intent was
        // started.
        return intents.stream().filter(intent -> intent.getComponent().getClassName().equals(service.getName())).findFirst().get();
    }

    @Test
    public void opensWithItsTitleTracksAndPlayerBar() throws Exception {
        // Checks that the manifest lists the screen as a launcher entry before the screen is
        // opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(Audio596496.class.getName())));

        open(null);

        assertEquals("Music Player", toolbar().getTitle().toString());
        // the feed among the arrays' tracks is expanded into its 3 episodes
        assertEquals(7, list().getAdapter().getCount());
        List<String> texts = Screens.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Tone G", "A 392 Hz tone.", "Tone B", "Getting started")));
        assertEquals("Tone G", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // Times are shown as minutes:seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aRowOrPlayPlaysAndTheBarActsOnTheService() throws Exception {
        open(null);

        // A row tap selects and plays that track; the service's currentTrack is then the row
        // index.
        row(2).performClick();
        run();
        assertEquals(2, player.currentTrack);
        assertTrue(player.isPlaying());
        assertEquals("Getting started", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(2, player.currentTrack);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag; 1500 ms seeks the player and
        // is shown as "0:01", so part seconds are dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        // Stop resets the shown position to 0:00 and brings back the play button.
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        open(null);

        // Each indicator tap advances its mode and toasts the new one; one repeat tap gives
        // ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The activity is destroyed and a new one opened, so the checked menu items and the
        // player's modes must come from stored settings.
        controller.pause().stop().destroy();

        open(null);
        assertTrue(toolbar().getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // the host's part: the tags MediaMetadataRetriever reads
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd("tone_b.ogg");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "B natural");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // Only a year is registered for the remote episode, so its dialog shows the title, the
        // year and the description.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8585/episodes/episode1.ogg",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);

        contextMenu(1, "Track info");
        assertEquals("B natural|Sox|A 494 Hz tone.", trackInfo());
        contextMenu(2, "Track info");
        assertEquals("Getting started|2024|The first episode, streamed.", trackInfo());
        contextMenu(3, "Track info");
        assertEquals("Live radio\n\nSavvyDev Live|The stream is on air\nListeners: 3 (2 unique)\nPeak listeners: 8\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s|A live stream.", trackInfo().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void aFailedLookupToastsAndAFailedStreamIsNotAskedAgain() throws Exception {
        // a station whose status page is not one
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, and every path answers with an HTML page and
        // counts the request.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Off air</html>".getBytes());
            exchange.close();
        });
        station.start();
        // a list an earlier run saved, with an asset the app no longer has
        new Playlist.PlaylistLoader(new Playlist.Builder(app).addTracks(
                new String[] {"tone_x.ogg", "http://127.0.0.1:" + station.getAddress().getPort() + "/live"},
                new String[] {"Lost tone", "Quiet radio"}, new String[] {"", ""}, new String[] {"asset", "live"}).build())
                .save(app, "Audio596496_playlist.json");
        open(null);

        contextMenu(0, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // After the failed lookup neither managed dialog is left open, only the toast.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        contextMenu(1, "Track info");
        assertEquals("Quiet radio", trackInfo());
        contextMenu(1, "Track info");
        assertEquals("Quiet radio", trackInfo());
        // The stream's info is asked for twice but the station is asked only once, so the failed
        // status is kept and not fetched again.
        assertEquals(1, asked.get());
        station.stop(0);
    }

    @Test
    public void setAsSoundPassesBothPermissionStepsAndShareSendsTheTrack() throws Exception {
        // Storage is mounted so that the set-as-sound path can go on to the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // The write-settings app-op starts as denied, so confirming the dialog must send the user
        // to the system settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        contextMenu(1, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the result comes back, and that result makes the screen go
        // on to ask for the storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage lets the screen start SetRingtoneService, whose intent the next run
        // returns.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = of(run(), SetRingtoneService.class);
        String extra = "com.soldaza.savvydev.SetRingtoneService.";
        assertEquals("Tone B", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(extra + "RINGTONE_TYPE", -1));

        // Share acts on the row's track and starts an ACTION_SEND activity with a "Listening to"
        // line.
        contextMenu(0, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone G", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesRefreshesAndFindsNoCurrentTrack() throws Exception {
        open(null);

        menu(R.id.share);
        assertEquals("Listening to Tone G", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(toolbar().getMenu().findItem(R.id.refresh).isVisible());
        assertEquals("com.soldaza.savvydev.Audio596496.PlaylistManager.action.EXPAND",
                of(menu(R.id.refresh), Audio596496_PlaylistManager.class).getAction());
        assertEquals(7, list().getAdapter().getCount());
        // The test has not started any track, so going to the current track only toasts.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsListScrollAndTrackInfoAndAutoPlayTrackPlays() throws Exception {
        // The AutoPlayTrack extra makes the screen play row 1 at start instead of the first row.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(1, player.currentTrack);
        assertEquals("Tone B", text(R.id.track_title));

        // Row 3 is scrolled into view here, which sets the list position that recreation must
        // keep.
        contextMenu(3, "Track info");
        waitFor(() -> shadowOf(screen).getDialogById(2) != null);
        controller.recreate();
        screen = controller.get();
        List<Intent> started = run();
        // Android shows again the managed dialogs that were open; Robolectric does not
        screen.showDialog(2);

        // No started intent carries the player's play action, so recreating the screen does not
        // start playback again.
        assertTrue(started.stream().noneMatch(intent -> player.getPlayAction().equals(intent.getAction())));
        assertEquals(7, list().getAdapter().getCount());
        assertEquals(3, list().getFirstVisiblePosition());
        // The reopened dialog still shows the live stream's info, so the lookup's result survives
        // recreation.
        assertTrue(trackInfo().startsWith("Live radio" + System.lineSeparator()));
    }
}
