/*
 * Asks the platform media scanner to index one file. ScannerClient opens a MediaScannerConnection
 * with itself as the client, requests the scan once connected, and disconnects when the scan
 * completes.
 */
package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.apache.log4j.Logger;

public abstract class MediaScanner {

	private static final Logger LOG = Logger.getLogger(MediaScanner.class);

	public static interface ScanCallback {

	}

	/// Scans a single file and disconnects once the scan is completed
	private static class ScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private File file;

		public ScannerClient(final Context context, final File file, final ScanCallback callback) {
			this.file = file;
			// Passing this as the client makes the connection call onMediaScannerConnected and
			// onScanCompleted on this object.
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		}

		public void onMediaScannerConnected() {
			// A null MIME type leaves the scanner to judge the type from the file.
			connection.scanFile(file.getAbsolutePath(), null);
		}

		public void onScanCompleted(final String path, final Uri uri) {
			connection.disconnect();
		}
	}


	/** Media Scanner Connection */
	public static void scanFile(final Context context, final File file) {
		ScannerClient mediaScannerClient = new ScannerClient(context, file, null);
		mediaScannerClient.connection.connect();
	}

}
