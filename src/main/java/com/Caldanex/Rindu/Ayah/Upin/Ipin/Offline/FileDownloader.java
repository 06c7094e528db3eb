/*
 * Work comes in as start intents. onStartCommand runs on the main thread and acts on a cancel at
 * once, while IntentService queues every intent, cancels included, for onHandleIntent on a single
 * worker thread. The volatile fields current and cancelled link the two threads: the worker sets
 * current while it downloads, and the main thread sets cancelled only for a matching address.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, broadcasting DOWNLOADING (with
 * PROGRESS in percent), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Without
 * OVERWRITE an existing target counts as downloaded. The file is written under a ".part" name and
 * renamed when complete, so a target is never a partial file. The CANCEL action stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String P = "com.sampledev.Rindu.Ayah.Upin.Ipin.Offline";
	private static final String CANCEL = P + ".FileDownloader.action.CANCEL";

	private volatile String current;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is acted on at once, not queued behind the download it stops.
		if (CANCEL.equals(intent.getAction()) && intent.getStringExtra(P + ".extra.FROM_URI").equals(current))
			cancelled = true;
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents reach the queue too and are dropped here. A cancel for a download that
		// hasn't started has no effect, because cancelled is reset when a download begins.
		if (CANCEL.equals(intent.getAction()))
			return;
		String from = intent.getStringExtra(P + ".extra.FROM_URI");
		String to = intent.getStringExtra(P + ".extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra(P + ".extra.AUTOPLAY", false);
		File dest = new File(to);
		if (!intent.getBooleanExtra(P + ".extra.OVERWRITE", false) && dest.exists()) {
			sendBroadcast(result("DOWNLOADED", from, to).putExtra(P + ".extra.AUTOPLAY", autoplay));
			return;
		}
		cancelled = false;
		current = from;
		File part = new File(to + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(P + ".extra.ACCEPT_HEADER");
			if (accept != null)
				conn.setRequestProperty("Accept", accept);
			InputStream in = conn.getInputStream();
			String type = conn.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + ".extra.UNACCEPTABLE_MIME_TYPES");
			// Only the MIME type before any parameters is compared: text/html; charset=UTF-8 is
			// checked as text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type + " for " + from);
			// -1 when the server sends no length; then only the opening 0 percent is broadcast.
			int length = conn.getContentLength();
			int progress = 0;
			sendBroadcast(result("DOWNLOADING", from, to).putExtra(P + ".extra.PROGRESS", progress));
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				// The flag is checked after each read, so a cancel takes effect at the next chunk.
				for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
					out.write(buffer, 0, n);
					done += n;
					// Percent is computed in long so it can't overflow, and it is broadcast only
					// when it changes: 8192 of 204800 bytes gives 4.
					if (length > 0 && done * 100 / length != progress) {
						progress = (int) (done * 100 / length);
						sendBroadcast(result("DOWNLOADING", from, to).putExtra(P + ".extra.PROGRESS", progress));
					}
				}
			} finally {
				out.close();
			}
			// A failed rename throws into the handler below, which deletes the part file and
			// reports ERROR.
			if (cancelled) {
				part.delete();
				sendBroadcast(result("CANCELLED", from, to));
			} else if (part.renameTo(dest))
				sendBroadcast(result("DOWNLOADED", from, to).putExtra(P + ".extra.AUTOPLAY", autoplay));
			else
				throw new IOException("Unable to write " + to);
		} catch (IOException e) {
			part.delete();
			sendBroadcast(result("ERROR", from, to).putExtra(P + ".extra.ERROR_MESSAGE", e.toString()));
		} finally {
			// Cleared whatever the outcome, so a late cancel can't match a finished download.
			current = null;
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Every broadcast carries both addresses, so a receiver can tell which request it concerns.
	 */
	private Intent result(String what, String from, String to) {
		Intent intent = new Intent(P + ".FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(P + ".extra.FROM_URI", from);
		intent.putExtra(P + ".extra.TO_PATH", to);
		return intent;
	}
}
