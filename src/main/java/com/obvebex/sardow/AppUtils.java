package com.obvebex.sardow;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppUtils {

	public static String LOG_FILE = "sardow_log.txt";

	/**
	 * Appends the text as one line to the log file on the external storage
	 * @param text
	 */
	public static void writeFileSD(String text) {
		try {
			// The true flag appends, so each call adds a line and earlier lines are kept.
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), LOG_FILE), true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			// A failed write is only printed; the caller is never told the line was lost.
			e.printStackTrace();
		}
	}
}
