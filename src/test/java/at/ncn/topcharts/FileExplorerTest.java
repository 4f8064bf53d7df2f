/*
 * Robolectric tests for FileExplorer. Each test that calls start() creates empty files in the
 * ChartRingtones folder on the shadow external storage, builds the activity and clicks the play or
 * set-ringtone button inside a list row. The helpers find a row by its visible text, and they
 * drain the main looper first so that posted UI work has run. Fake playback lasts 30 s for every
 * data source, and the tests advance the looper clock to move it on. The ringtone tests read the
 * content resolver's recorded delete and insert statements and the default ringtone URI.
 */
package at.ncn.topcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    private File folder;
    private ActivityController<FileExplorer> controller;
    private FileExplorer activity;

    @Before
    public void mountStorage() {
        // This runs before each test, so every test sees mounted storage. The folder is only
        // created by start(), which lets showsNoSoundsWithoutTheFolder skip it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(30000, 0) gives a 30000 ms duration and no preparation delay. The preview
        // timings below rely on this: 10 s plus 25 s passes Alpha's end, and 31 s lets a preview
        // finish on its own.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        folder = new File(Environment.getExternalStorageDirectory(), "ChartRingtones");
    }

    @Test
    public void listsTheSoundsInTheFolder() throws Exception {
        start("Alpha.mp3", "Beta.mp3");

        assertEquals(View.GONE, activity.findViewById(R.id.nosounds).getVisibility());
        assertEquals(2, list().getChildCount());
        assertNotNull(row("Alpha"));
        assertNotNull(row("Beta"));
        // A row shows the file name without ".mp3", so the full name matches no row.
        assertNull(row("Alpha.mp3"));

        // Selecting the home (up) item must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsNoSoundsWithoutTheFolder() throws Exception {
        // The activity is set up without start(), so the folder never exists. The empty message
        // must show and the list must be hidden.
        activity = Robolectric.setupActivity(FileExplorer.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.nosounds).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void previewPlaysOneRowAtATime() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so get(0) is Alpha's first preview, get(1) is
        // Beta's and get(2) is Alpha's second. ASSERT makes a player call in a wrong state fail
        // the test instead of passing silently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        start("Alpha.mp3", "Beta.mp3", "Gamma.wav");

        tap("Alpha", R.id.playfile);
        assertEquals(R.drawable.pause, icon("Alpha"));
        wait(10);
        // Tapping another row while one plays must stop the first player (END) and reset its icon
        // to play.
        tap("Beta", R.id.playfile);
        assertEquals(R.drawable.play, icon("Alpha"));
        assertEquals(R.drawable.pause, icon("Beta"));
        assertEquals(END, players.get(0).getState());
        wait(25); // Alpha would have ended by now, had it not been stopped
        assertEquals(R.drawable.pause, icon("Beta"));
        // A second tap on the row that is playing stops it.
        tap("Beta", R.id.playfile);
        assertEquals(R.drawable.play, icon("Beta"));
        assertEquals(END, players.get(1).getState());

        tap("Alpha", R.id.playfile);
        // 31 s is past the 30 s duration, so the preview completes by itself and the icon goes
        // back to play.
        wait(31);
        assertEquals(R.drawable.play, icon("Alpha"));
        assertEquals(END, players.get(2).getState());

        // Gamma.wav keeps its extension in the row text. Its preview must fail: the icon stays on
        // play, and an error starting with "play file error" is logged under the tag "log".
        tap("Gamma.wav", R.id.playfile);
        assertEquals(R.drawable.play, icon("Gamma.wav"));
        assertTrue(ShadowLog.getLogsForTag("log").get(0).msg.startsWith("play file error"));
    }

    @Test
    public void setsTheRingtoneWhenSettingsCanBeWritten() throws Exception {
        start("Alpha.mp3");

        tap("Alpha", R.id.setringtone);

        String path = new File(folder, "Alpha.mp3").getAbsolutePath();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The MediaStore row for the same path is deleted before the insert, and the file's
        // absolute path is the first selection argument.
        assertEquals(path, resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(path, values.getAsString("_data"));
        assertEquals("Alpha", values.getAsString("title"));
        assertTrue(values.getAsBoolean("is_ringtone"));
        assertRingtoneSet();
    }

    @Test
    public void setsTheRingtoneAfterThePermissionScreen() throws Exception {
        start("Alpha.mp3", "Beta.mp3");
        // Denies the write-settings app op, so the tap cannot set the ringtone straight away.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);

        tap("Beta", R.id.setringtone);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getText(R.string.alertfiletitle), shadowOf(alert).getTitle());
        // A non-cancelable dialog can't be dismissed with back or an outside touch, so the user
        // has to press a button.
        assertFalse(shadowOf(alert).isCancelable());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Alert buttons hand the click to a handler, so the listener only runs after the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:at.ncn.topcharts", settings.getDataString());
        // The list position of the tapped row is saved for after the permission screen. The
        // adapter holds full file names, so position 1 reads "Beta.mp3" even though the row shows
        // "Beta".
        SharedPreferences prefs = activity.getSharedPreferences(FileExplorer.filename, Context.MODE_PRIVATE);
        int position = prefs.getInt("setRingAfterPermission", -1);
        assertEquals("Beta.mp3", list().getAdapter().getItem(position));

        controller.pause().resume(); // returned without allowing it
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the next resume must set the ringtone for the saved position
        // and then remove the key.
        controller.pause().resume();
        assertEquals("Beta", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("title"));
        assertRingtoneSet();
        assertFalse(prefs.contains("setRingAfterPermission"));
    }

    /**
     * Creates each named file empty before the activity is built, because the list is filled
     * during setup. The controller is kept so that tests can pause and resume the activity.
     */
    private void start(String... names) throws Exception {
        folder.mkdirs();
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
        controller = Robolectric.buildActivity(FileExplorer.class).setup();
        activity = controller.get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.filelist);
    }

    /**
     * Returns null when no row's text contains name, which is what the assertNull above relies on.
     */
    private View row(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list()).findItemContainingText(name);
    }

    private void tap(String name, int button) {
        row(name).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource id the play button's drawable came from, which tells R.drawable.play
     * apart from R.drawable.pause.
     */
    private int icon(String name) {
        return shadowOf(((ImageButton) row(name).findViewById(R.id.playfile)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Moves the main looper clock forward and runs everything that falls due, including the fake
     * player's completion.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sets the write-settings op in the shadow AppOpsManager for this process's uid and package.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * The default ringtone URI must be a child of the insert URI. For an insert into U it must
     * read U/<row id>, and the appended "/" stops a URI such as U2 from matching.
     */
    private void assertRingtoneSet() {
        assertEquals(activity.getText(R.string.alertsuccesstitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        String inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri() + "/";
        String ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString();
        assertTrue(ringtone, ringtone.startsWith(inserted));
    }
}
