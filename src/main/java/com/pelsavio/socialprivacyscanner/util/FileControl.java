package com.pelsavio.socialprivacyscanner.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FileControl {
	private static final String FILE_NAME = "FPSAData.txt";
	private Context mContext;

	/**
	 * Replaces the private app file on each call. Strings are written back to back with no
	 * separator, in the platform default charset. Any failure is only printed; the file is closed
	 * either way.
	 */
	public void write2File(List<String> strList) {
		FileOutputStream outputStream = null;
		try {
			outputStream = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			for (String str : strList) {
				outputStream.write(str.getBytes());
			}
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}


}
