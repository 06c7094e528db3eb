/*
 * doInBackground stores the address and a failure code in fields that onPostExecute then reads, so
 * one task instance serves one fetch. The whole page is read into memory and decoded as UTF-8
 * before TrackMetadata parses it.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html on the stream's server) and reads the stream's
 * status from it.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {
	/** The page held no status. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached. */
	static final int NOT_REACHED = -2;
	/** The server answered with an error. */
	static final int HTTP_ERROR = -3;

	/**
	 * Hears the stream's status (empty when there is none), after a failure to get it with the
	 * stream's address and one of the codes above.
	 */
	public interface ExpansionListener {
		void onMetadataLoaded(TrackMetadata metadata);

		void onFailure(String url, int code);
	}

	private final ExpansionListener listener;
	private String url;
	private int failure;

	public HtmlFetchTask(ExpansionListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			// The absolute path replaces the stream's path and keeps its scheme, host and port: a
			// stream at host:8000/live gives host:8000/7.html.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200 counts as HTTP_ERROR, and the body is not read.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = HTTP_ERROR;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, count);
				}
				TrackMetadata metadata = TrackMetadata.parse(page.toString("UTF-8"));
				failure = metadata == null ? NOT_A_STATUS_PAGE : 0;
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			failure = NOT_REACHED;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// On failure the listener hears onFailure first and then an empty status, so
		// onMetadataLoaded always runs.
		if (metadata == null) {
			listener.onFailure(url, failure);
		}
		listener.onMetadataLoaded(metadata != null ? metadata : TrackMetadata.empty());
	}
}
