/*
 * Drives Audio592611 end to end under Robolectric. Each test starts a ScreenHost, launches the
 * screen through start, and calls pump after each action so pending work finishes before the
 * checks. The checks cover views, dialogs, toasts, started intents and the playing service. The
 * helpers wrap common gestures: tapping a view, choosing an options item, and long-pressing a row
 * to pick a context entry. Every started screen is kept in screens, so close can shut them all
 * down with the host.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio592611 started from the launcher, with its services run by ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio592611Test {
    private ScreenHost host;
    private ActivityController<Audio592611> controller;
    /**
     * Tests that start or recreate a screen replace this field. controller stays the first
     * launch's controller.
     */
    private Audio592611 screen;

    @Before
    public void launch() throws Exception {
        // The host serves before the first start, so the screen finds its services when it loads.
        host = new ScreenHost().serve();
        screen = start(null);
        controller = screens.get(0);
    }

    /** Closes the dialogs and screens, whose spinners would otherwise keep animating into later tests. */
    @After
    public void close() {
        // Every shown dialog is dismissed before any screen is destroyed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // Each started screen goes through pause, stop and destroy. A test that destroys one
        // itself removes it from screens, so it is not destroyed twice.
        for (ActivityController<Audio592611> started : screens) {
            started.pause().stop().destroy();
        }
        host.close();
    }

    private final List<ActivityController<Audio592611>> screens = new ArrayList<>();

    private Audio592611 start(Intent intent) throws Exception {
        // setup runs create, start, resume and visible. The pump afterwards lets the playlist load
        // before the screen is returned.
        ActivityController<Audio592611> started = Robolectric.buildActivity(Audio592611.class, intent).setup();
        screens.add(started);
        host.pump();
        return started.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private void menu(int id) throws Exception {
        // The options item is invoked by id with no flags, then the host runs.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        host.pump();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextItem(int row, int titleRes) throws Exception {
        pickContextItem(row, titleRes);
        host.pump();
    }

    /** contextItem without running the host after the pick, so a fetch it starts is still pending. */
    private void pickContextItem(int row, int titleRes) throws Exception {
        // Scrolling first makes the row laid out. findViewHolderForAdapterPosition returns null
        // for a row that is not laid out.
        list().scrollToPosition(row);
        host.pump();
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        host.pump();
        // The long press leaves the context menu as the latest dialog, read here as an AlertDialog
        // list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their text against the title string. If none matches, nothing is
        // picked and no error is raised.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(items).performItemClick(i);
            }
        }
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package. The tests switch it
        // between errored and allowed to drive the screen's settings round trip.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    private int current() {
        // Read from the service's playlist, not from the screen's list.
        return host.audioService.getPlaylist().getCurrentIndex();
    }

    @Test
    public void listsTracksAndPlaysThemWithTheControls() throws Exception {
        // 2 assets, a remote file, a live stream and the 2 stations of the expanded .pls, saved
        assertEquals(6, list().getAdapter().getItemCount());
        // The playlist manager's stored status after the first load.
        assertEquals(PlaylistStatus.SAVED, Audio592611_PlaylistManager.readStatus(screen));
        assertEquals("Tone A", text(R.id.track_title));

        // Tapping row 1 plays it. The row is then activated and the pause button replaces play.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.pump();
        assertEquals(1, current());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // Pause and play flip which button is visible.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // next and prev move the index by one: 1, then 2, then back to 1.
        click(R.id.next);
        assertEquals(2, current());
        click(R.id.prev);
        assertEquals(1, current());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 2000 (fromUser true). The service seeks to 2 s, and
        // the label reads 0:02 because 2000 / 1000 = 2 seconds, or 0 minutes and 02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2, host.audioService.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndAreRemembered() throws Exception {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The shuffle icon's tint before the click, for comparison with its tint once shuffle is
        // on.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // Each press of repeat moves to the next mode: off, current song, all songs, then back to
        // off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // a new start of the screen shows the remembered modes
        screen = start(null);
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // One more press from all songs returns to off, which shows the loaded mode was all songs.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesSetsModesStopsRefreshesAndFindsCurrentTrack() throws Exception {
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the current track.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Modes set from the menu show up as checked items after the menu is prepared again.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertTrue(shown(R.id.play));

        MenuItem refresh = options.findItem(R.id.refresh);
        // Refresh expands its action view while the reload runs. After the pump it collapses, and
        // the list still has 6 rows.
        options.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());

        // After stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuShowsInfoSetsSoundsAndSharesTrack() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();

        // Mounted external storage lets the sound-saving path go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Errored write-settings access makes the screen send the user to the system settings page
        // first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The settings page is opened for this package and expects a result.
        assertEquals("package:com.bridetix.apps", settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives. The screen then asks for storage permission
        // with request code 3, and the next line answers it as granted.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant starts SetRingtoneService with the row's item, its asset folder and the alarm
        // type.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio592611/playlist_0", set.getStringExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", 0));

        contextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "Evening")));
    }

    @Test
    public void liveStreamInfoShowsStatusAndABadStreamIsNotAskedAgain() throws Exception {
        // The host serves this page as the live stream's status. The asserts below expect "Morning
        // Show" in the title and the listener line built from 12 and 8.
        host.pages.put("/7.html", "<html><body>12,1,30,100,8,128,Morning Show</body></html>");
        contextItem(4, R.string.audio_context_menu_track_info);
        // A progress dialog is shown first and stays just below the info dialog in the shown list.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Morning Show"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_current_listeners, 12, 8)));
        info.dismiss();

        // Without the page, row 5's status fetch fails, but the dialog still shows the station
        // title.
        host.pages.remove("/7.html");
        contextItem(5, R.string.audio_context_menu_track_info);
        // the reused dialog shows this track's text, not the last one's
        info = ShadowDialog.getLatestDialog();
        assertEquals("Example Radio Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();
        // After the failure the stream is remembered. Asking again shows the dialog without any
        // request reaching the host.
        host.requested.clear();
        contextItem(5, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.requested.isEmpty());
    }

    @Test
    public void notificationReturnsToThisScreenWithoutRestartingPlayback() throws Exception {
        // The foreground notification's content intent is reused below to reopen the screen.
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.pump();
        // The first screen is destroyed and dropped from screens, so close does not destroy it
        // again.
        controller.pause().stop().destroy();
        screens.remove(controller);

        // Reopening through the notification keeps track 1 and keeps it playing, so pause is
        // shown.
        screen = start(back);
        assertEquals(1, current());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void rotationKeepsInfoDialogAndListPosition() throws Exception {
        contextItem(1, R.string.audio_context_menu_track_info);
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.pump();
        // recreate rebuilds the activity as on rotation. The info dialog must belong to the new
        // instance and keep its text.
        controller.recreate();
        screen = controller.get();
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(screen, info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void rotationWhileAnAssetsInfoLoadsFetchesItAgainBeforeTheListIsBack() throws Exception {
        // Without a pump after the pick, the asset's info fetch is still pending when the screen
        // is rebuilt.
        pickContextItem(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        controller.recreate();
        screen = controller.get();
        // The new screen fetches the info again and shows it on itself.
        host.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(screen, info.getOwnerActivity());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
