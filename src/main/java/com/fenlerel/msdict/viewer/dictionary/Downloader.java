/*
 * Downloads URLs into files over HTTP on background threads and can resume an interrupted
 * download. start wraps each URL and file in a DownloadTask kept in the tasks list. The task opens
 * the connection, runs on its own low-priority thread, requests the byte range after what it
 * already has, streams into the file, and reports progress, completion or failure to the one
 * shared listener. Tasks are found again by canonical file path, and cancelling sets a flag that
 * the copy loop checks between reads.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.util.Log;

import com.fenlerel.msdict.index.core.util.Errors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;

public class Downloader {
	/**
	 * Tasks stay here after they end until remove or cancelAll drops them.
	 */
	ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	DownloadListener listener;
	
	public static interface DownloadListener {
		public void onProgress(File path, long totalSize, long downloadedSize);
		public void onStarted();
		public void onCompleted(File path);
		public void onFailed(File path, Throwable cause);
	}
	
	public Downloader(DownloadListener listener) {
		this.listener = listener; 
	}

	public void cancelAll() {
		// Flags every task to stop, then forgets them all.
		stopAll();
		tasks.clear();
	}
	
	public void stopAll() {
		for (int i = 0; i < tasks.size(); i++) tasks.get(i).cancel();
	}

	/**
	 * Matches on canonical paths, so two spellings of the same file find the same task. The first
	 * match wins and null means no task for the file; a path that cannot be resolved throws
	 * IOException.
	 */
	DownloadTask findTask(File file) throws IOException {
		for (int i = 0; i < tasks.size(); i++) {
			DownloadTask t = tasks.get(i);
			String s1 = file.getCanonicalPath();
			if (t.file.getCanonicalPath().equals(s1)) {
				return t;
			}
		}
		return null;
	}
	
	public boolean cancel(File file) throws IOException {
		DownloadTask task = findTask(file);
		if (task == null) {
			return false;
		}
		task.cancel();
		return true;
	}
	
	public void remove(File file) throws IOException {
		DownloadTask task = findTask(file);
		if (task != null) {
			tasks.remove(task);
		}
	}
	
	public void start(URL url, File file) throws IOException {
		// Each call creates a new task, even when one already exists for the file.
		DownloadTask task = new DownloadTask(url, file); 
		tasks.add(task);
		task.start();
	}

	/**
	 * downloadedBytes, totalSize and lastModified persist across runs of the same task, which is
	 * how a restart resumes.
	 */
	public class DownloadTask implements Runnable {
		HttpURLConnection connection;
		URL url;
		File file;
		long totalSize;
		long downloadedBytes = 0;
		String lastModified = null;
		Thread thread = null;
		volatile boolean cancelled = false;

		public DownloadTask(URL url, File file) {
			this.url = url;
			this.file = file;
		}

		/**
		 * While the thread is still set, this only reports onStarted again. Otherwise it clears
		 * the flag and makes a fresh connection and thread, so a stopped task can start again and
		 * resume.
		 */
		public synchronized void start() throws IOException {
			if (thread != null) {
				listener.onStarted();
			} else {
				cancelled = false;
				connection = (HttpURLConnection)url.openConnection();
				thread = new Thread(this);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}

		/**
		 * Only sets the flag; the copy loop sees it before its next read, so a read in progress
		 * completes first.
		 */
		public void cancel() {
			synchronized(this) {
				cancelled = true;
			}
		}

		@Override
		public void run() {
			try {
				HttpURLConnection connection2;
				synchronized(this) {
					// The local copy taken under the lock is compared after connecting to detect
					// that cancel or a restart replaced the connection.
					connection2 = connection;
					if (connection2 == null) {
						return;
					}
				}
				try {
					// resume only if the partial file still matches what was downloaded
					if (!file.exists() || file.length() != downloadedBytes) {
						downloadedBytes = 0;
					}
					// Example: with 1048576 bytes already on disk the request asks for
					// "bytes=1048576-"; a fresh download asks from 0.
					connection2.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
					connection2.connect();
					synchronized (this) {
						if (connection2 != connection) {
							throw new IOException();
						}
					}
					int rspCode = connection2.getResponseCode();
					if (rspCode < 200 || rspCode >= 300) {
						throw new IOException("Invalid server response");
					}
					String modified = connection2.getHeaderField("Last-Modified");
					if (lastModified != null) { // CONTINUING
						// A changed Last-Modified means the partial file belongs to an older
						// resource, so the file and state are reset and the next start begins from
						// zero. A response without Content-Range did not honour the range, so its
						// body cannot be appended.
						if (!lastModified.equals(modified)) {
							file.delete();
							downloadedBytes = 0;
							lastModified = null;
							throw new IOException("Resource is modified");
						}
						if (connection2.getHeaderField("Content-Range") == null) {
							throw new IOException("Unexpected");
						}
					} else { // NEW
						lastModified = modified;
						// The first response's Content-Length is the total; a missing header makes
						// decode throw, and the download is reported as failed.
						totalSize = Long.decode(connection2.getHeaderField("Content-Length"));
						listener.onProgress(file, totalSize, downloadedBytes);
					}
					InputStream stream = connection2.getInputStream();
					try {
						file.getParentFile().mkdirs();
						// Appends when resuming and truncates otherwise.
						FileOutputStream out = new FileOutputStream(file, downloadedBytes > 0);
						try {
							byte buffer[] = new byte[256 * 1024];
							int bytes;
							while (true) {
								// On cancel the run disconnects, clears connection and thread, and
								// returns without calling the listener; the finally blocks still
								// close the streams.
								if (cancelled) {
									if (connection == null) {
										return;
									}
									connection.disconnect();
									connection = null;
									thread = null;
									out.close();
									stream.close();
									return;
								}
								bytes = stream.read(buffer);
								if (bytes < 0) {
									// Example: totalSize 1000 with 400 bytes from an earlier run
									// and 600 read now gives 1000; any other count at end of
									// stream fails the download.
									if (downloadedBytes != totalSize) {
										throw new RuntimeException("Invalid file size");
									}
									break;
								}
								out.write(buffer, 0, bytes);
								downloadedBytes += bytes;
								listener.onProgress(file, totalSize, downloadedBytes);
							}
						} finally {
							out.close();
						}
					} finally {
						stream.close();
					}
				} finally {
					connection2.disconnect();
				}
			} catch (Exception e) {
				synchronized(this) {
					// A run whose thread was replaced by a newer start stops silently, so only the
					// live run reports.
					if (!Thread.currentThread().equals(thread)) {
						return;
					}
					thread = null;
					connection = null;
				}
				
				Throwable cause;				
				if (UnknownHostException.class.isInstance(e) || 
				BindException.class.isInstance(e) ||
				ConnectException.class.isInstance(e) ||
				MalformedURLException.class.isInstance(e) ||
				NoRouteToHostException.class.isInstance(e) ||
				PortUnreachableException.class.isInstance(e) ||
				ProtocolException.class.isInstance(e) ||
				SocketException.class.isInstance(e) ||
				SocketTimeoutException.class.isInstance(e) ||
				UnknownServiceException.class.isInstance(e) ||
				URISyntaxException.class.isInstance(e)) {
					// network errors are reported as a plain download failure
					cause = new Errors.DownloadFailedException("Download Failed");
				} else {
					cause = e;
				}
				cause.printStackTrace();
				Log.d("MSDICT", "Downloaded failed");
				listener.onFailed(file, cause);
				return;
			}

			// Clearing thread and connection lets start run this task again.
			synchronized(this) {
				thread = null;
				connection = null;
			}
			Log.d("MSDICT", "Downloaded finished");
			listener.onCompleted(file);
		}
	}
}
