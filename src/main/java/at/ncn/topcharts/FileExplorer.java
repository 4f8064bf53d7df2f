/*
 * Lists the entries of a sound folder on external storage and shows each as a row with a play
 * button and a set-ringtone button. One MediaPlayer is shared by every row, and the stopPosition
 * marker records which row is playing, which decides each row's play or pause icon. Setting a
 * ringtone goes from checkSettingsPermission either straight to setRing or, when write-settings
 * access is missing, through alert and setPermission. setPermission saves the row index in shared
 * preferences, and onResume reads it back when the user returns from the system settings screen.
 * setRing registers the file with MediaStore and makes it the default ringtone.
 */
package at.ncn.topcharts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FileExplorer extends AppCompatActivity {

    private CustomAdapter mAdapter;
    private ListView mListView;

    /**
     * Bare file names from the sound folder, in the order listFiles returns them; the same list
     * backs the adapter, so a row's position indexes into it.
     */
    private List<String> fileNameList;
    public static String filename = "MySharedString";
    /**
     * Holds the row index waiting for write-settings access, under the key
     * "setRingAfterPermission".
     */
    SharedPreferences someData;

    /**
     * The sound folder; listing, playback and setRing all build their paths from it or from the
     * same resource string.
     */
    private File file;
    private TextView nosounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        someData = getSharedPreferences(filename, MODE_PRIVATE);

        nosounds = (TextView) findViewById(R.id.nosounds);
        mListView = (ListView) findViewById(R.id.filelist);
        // Built from the external storage root plus the folder_name string; for example, a root of
        // /sdcard and a folder "Sounds" give /sdcard/Sounds.
        file = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_name));
        fileNameList = getFileListfromSDCard();

        // With no entries, only the nosounds text is shown and no adapter is created.
        if(fileNameList.isEmpty()){
            nosounds.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            nosounds.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter = new CustomAdapter(FileExplorer.this, R.layout.filerow, fileNameList);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the write-settings screen: sets the ringtone for the row stored by setPermission.
        if(someData.contains("setRingAfterPermission") && Settings.System.canWrite(this)){
            mAdapter.setRing(someData.getInt("setRingAfterPermission", 0));
            // Removing the key makes the ringtone set only once; commit writes synchronously, so a
            // quick second resume cannot see the old key.
            someData.edit().remove("setRingAfterPermission").commit();
        }
    }

    /**
     * Returns names, not paths, of every entry, subfolders included, but only when storage is
     * mounted and the folder is a directory; otherwise the list is empty.
     */
    private List<String> getFileListfromSDCard(){
        String state = Environment.getExternalStorageState();

        List<String> flLst = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if(file.isDirectory()) {
                File[] files = file.listFiles();

                for (File f : files) {
                    flLst.add(f.getName());
                }
            }
        }

        return flLst;
    }

    /**
     * The up arrow closes this screen; every other item is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private class CustomAdapter extends ArrayAdapter<String> {

        private Context mContext;
        private int mLayoutId;
        private List<String> fLst;
        /**
         * Null whenever nothing is playing; any row's click stops and releases it before starting
         * another sound.
         */
        MediaPlayer mediaPlayer;
        /**
         * Reassigned on every getView call; the click listeners do not read it, since each
         * captures its own position.
         */
        ImageButton play;
        /**
         * Index of the playing row, or 999 when none plays.
         */
        int stopPosition = 999;

        public CustomAdapter(Context context, int layoutId, List<String> items) {
            super(context, layoutId, items);
            mContext = context;
            mLayoutId = layoutId;
            fLst = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mLayoutId, null);
            }

            // Every ".mp3" is removed for display, and the click handler appends ".mp3" again to
            // rebuild the path: "song.mp3" shows as "song" and plays from folder/song.mp3.
            final String fileName = fLst.get(position).replace(".mp3", "");

            final TextView titelView = (TextView) v.findViewById(R.id.filename);
            titelView.setText(fileName);

            // PLAY BUTTON
            play = (ImageButton) v.findViewById(R.id.playfile);
            // The icon is set on every bind because rows are recycled; notifyDataSetChanged
            // rebinds all rows after stopPosition changes.
            if(position == stopPosition){
                play.setImageResource(R.drawable.pause);
            } else {
                play.setImageResource(R.drawable.play);
            }
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts as a toggle. With row 2 playing, a click on row 2 only stops it; a
                    // click on row 5 stops row 2 and then starts row 5.
                    boolean playNewSound = true;
                    if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                        if(stopPosition == position){
                            playNewSound = false;
                        } else {
                            playNewSound = true;
                        }
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        stopPosition = 999;
                        notifyDataSetChanged();
                    }
                    if(playNewSound){
                        // The stream is closed once the player holds its own copy of the descriptor.
                        try(FileInputStream fis = new FileInputStream(file.getPath() + "/" +
                                    fileName + ".mp3")){
                            FileDescriptor fd = fis.getFD();
                            if(fd != null){
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(fd);
                                mediaPlayer.prepare();
                            } else {
                                Log.i("log", "fd null");
                            }
                        }
                        catch(Exception e){
                            // Returning here leaves stopPosition at 999, so every row still shows
                            // the play icon.
                            Log.e("log", "play file error: " + e.toString());
                            return;
                        }
                        // When playback ends on its own, the player is released and the marker is
                        // reset so the row shows play again.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                mediaPlayer = null;
                                stopPosition = 999;
                                notifyDataSetChanged();
                            }
                        });
                        mediaPlayer.start();
                        // Marked only after start succeeds, then rebinding switches this row to
                        // the pause icon.
                        stopPosition = position;
                        notifyDataSetChanged();
                    }
                }
            });

            // SET RINGTONE
            final ImageButton setringtone = (ImageButton) v.findViewById(R.id.setringtone);
            setringtone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkSettingsPermission(position);
                }
            });

            return v;
        }

        /**
         * The dialog cannot be dismissed by back or by tapping outside it; its only button leads
         * to setPermission.
         */
        void alert(final int position){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FileExplorer.this);
            alertDialogBuilder.setTitle(getText(R.string.alertfiletitle));
            alertDialogBuilder
                    .setMessage(getText(R.string.alertfiletext))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.alertfileja), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            setPermission(position);
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        /**
         * From API 23 on, changing the default ringtone needs the write-settings grant that
         * canWrite reports; older versions set it directly.
         */
        void checkSettingsPermission(int position) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                boolean settingsCanWrite = Settings.System.canWrite(FileExplorer.this);
                if (settingsCanWrite) {
                    setRing(position);
                } else {
                    alert(position);
                }
            } else {
                setRing(position);
            }
        }

        /**
         * The position is saved before the settings screen opens, because the activity may be
         * recreated meanwhile; onResume applies it once canWrite is true.
         */
        void setPermission(int position){
            someData.edit().putInt("setRingAfterPermission", position).commit();
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 200);
        }

        /**
         * Builds a MediaStore audio row flagged as ringtone, notification and alarm, replaces any
         * row for the same path, and makes the new row's URI the default phone ringtone only; a
         * success dialog follows.
         */
        void setRing(int position){
            String name = fLst.get(position).replace(".mp3", "");
            // A fixed value written to the SIZE column, not read from the file.
            int size = 190000;
            String path = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_name) + "/";
            File soundFile = new File(path, fLst.get(position));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.SIZE, size);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.ARTIST, "Sound");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            // Deleting rows with the same DATA path first keeps repeated settings of one file from
            // adding duplicate entries.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
            Uri newUri = getContentResolver().insert(uri, values);

            // Only TYPE_RINGTONE is changed, although the row is also flagged for notification and
            // alarm use.
            RingtoneManager.setActualDefaultRingtoneUri(FileExplorer.this, RingtoneManager.TYPE_RINGTONE, newUri);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FileExplorer.this);
            alertDialogBuilder.setTitle(getText(R.string.alertsuccesstitle));
            alertDialogBuilder
                    .setMessage(getText(R.string.alertsuccesstext))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.alertsuccessja),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
