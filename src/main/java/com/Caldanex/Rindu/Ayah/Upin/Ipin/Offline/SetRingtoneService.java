/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, folder and
 * sound type extras, writes the track's bytes into a new media-store audio entry, and then points
 * the system default for that type at the entry. On Android 10 and later the store creates the
 * file from a relative path; on earlier versions the file is written straight into the public
 * folder and registered by its absolute path. Callers must send their extras under PREFIX, and
 * every outcome comes back as a broadcast in the default category.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: registers it with the media
 * store, copies it into the shared folder for that kind of sound and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra key and broadcast action is this string plus a suffix, e.g. PREFIX +
	 * "AUDIO_ITEM".
	 */
	static final String PREFIX = "com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// When the extra is absent, the type falls back to a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Uri uri = null;
		try {
			// Live streams have no finite file to copy, so they are rejected before any
			// media-store row exists and uri is still null.
			if (item == null || item.type.isLiveStream()) {
				throw new IOException(getString(R.string.error_could_not_get_selected_item));
			}
			// Any type other than alarm or notification, including an unknown value, is stored in
			// the ringtones folder.
			String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The stored file name is the last segment of the item's URI, e.g. "music/a.ogg" gives
			// "a.ogg".
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// For the three known types exactly one of these flags is true; for any other value
			// all three are false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// shared storage: the media store makes the file in the folder and hands a stream to it
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				// Before Android 10 the public folder is created if missing, and the row records
				// the absolute file path in DATA.
				File target = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
				out = new FileOutputStream(target);
			}
			// Either failure becomes an IOException carrying the file name. The catch below then
			// removes any inserted row and reports that name.
			if (uri == null || out == null) {
				throw new IOException(name);
			}
			// Bundled tracks are read from the assets under the folder's path; all other tracks
			// are fetched from their URL.
			InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri)) : new URL(item.uri).openStream();
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read reports no more bytes.
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			// The default switches only after the copy has finished and both streams are closed,
			// so the system never points at a partly written entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// Receivers learn which kind of sound was set from the RINGTONE_TYPE extra.
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PREFIX + "RINGTONE_TYPE", type));
		} catch (IOException | RuntimeException e) {
			// a copy that failed leaves no media-store row behind
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			// String.valueOf turns a null exception message into the text "null", so the error
			// broadcast always carries a string.
			sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
	}
}
