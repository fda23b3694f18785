/*
 * Downloads one or more files over HTTP on a background thread while a horizontal progress dialog
 * shows the current file and its percentage. Callers pass either several URL strings, or one
 * ArrayList whose entries are URL strings or [url, path] lists. The worker thread sends the file
 * label through handler and the percentage through publishProgress. The dialog is created in
 * onPreExecute and dismissed in onPostExecute. The result is null on success or cancel, and the
 * exception text on failure.
 */
package eclipse.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloadTask extends AsyncTask<Object, Integer, String> {
	public Context context;
	public ProgressDialog dialog;
	public boolean cancelable = false;
	/**
	 * The cancel listener calls cancel on this field, so it must point at the running task
	 * whenever cancelable is true.
	 */
	public FileDownloadTask task;

	/**
	 * The handler is bound to the thread that constructs the task, which therefore has to be the
	 * UI thread to touch the dialog.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null)
				dialog.setMessage((String) msg.obj);

			super.handleMessage(msg);
		}
	};

	public FileDownloadTask(Context context) {
		this.context = context;
	}

	/**
	 * Takes effect only if called before execute, because onPreExecute reads it.
	 */
	public void setCancelable(boolean b) {
		cancelable = b;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(this.context);
		dialog.setMessage("Downloading");
		dialog.setIndeterminate(false);
		dialog.setCancelable(cancelable);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.show();
		if (cancelable)
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
	}

	@Override
	protected String doInBackground(Object... f_url) {
		int count;
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection conn = null;

		try {
			ArrayList fileList = new ArrayList();
			// The first argument decides the form. With a String, every argument is a URL. With an
			// ArrayList, only that list is used. Any other type downloads nothing, and an empty
			// call fails with exception text.
			if (f_url[0] instanceof String) {
				for (int i = 0; i < f_url.length; i++) {
					fileList.add(f_url[i]);
				}
			} else if( f_url[0] instanceof ArrayList ) {
				fileList = (ArrayList) f_url[0];
			}

			for (int i = 0; i < fileList.size(); i++) {
				String path = "";
				String url = "";
				if( fileList.get(i) instanceof ArrayList ) {
					// Entry is [url, target path]
					ArrayList temp = (ArrayList)fileList.get(i);
					url = (String)temp.get(0);
					path = (String)temp.get(1);
				} else if (fileList.get(i) instanceof String ){
					// A bare URL is saved under the external storage root by the name after its
					// last '/', e.g. one ending in "/img/a.jpg" becomes root + "/a.jpg".
					url = (String) fileList.get(i);
	        		String root = Environment.getExternalStorageDirectory().toString();
	        		String image = url.substring(url.lastIndexOf('/')+1);
	        		path = root + "/" + image;
				}

				Message msg = handler.obtainMessage();
				// The label is 1-based, so the third file shows "3: " followed by its URL.
				msg.obj = String.valueOf(i + 1) + ": " + url;
				msg.sendToTarget();

				URL mUrl = new URL(url);
				conn = (HttpURLConnection) mUrl.openConnection();
				conn.setDoInput(true);
				// This is -1 when the server sends no length, and then no progress is published
				// for that file.
				int lenghtOfFile = conn.getContentLength();

				input = conn.getInputStream();
				// 這邊的儲存路徑可以視情況自行設定
				output = new FileOutputStream(path);

				byte data[] = new byte[4096];
				long total = 0;

				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (lenghtOfFile > 0) // only if total length is known
						publishProgress((int) (total * 100 / lenghtOfFile));
					output.write(data, 0, count);
				}
				// Closed before the next file takes these fields.
				output.close();
				input.close();
				conn.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			// This covers the cancel return and exceptions, where the in-loop closing was skipped.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// setting progress percentage
		dialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		// AsyncTask does not call this after cancel, as it calls onCancelled instead.
		try {
			dialog.dismiss();
		} catch (Exception e) {

		}

	}

}
