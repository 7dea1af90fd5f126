/*
 * Reads a whole text stream, from a file path or from an open InputStream, into one string. Both
 * methods read line by line and join the lines with no separator, so a file holding "a", a
 * newline, then "b" yields "ab".
 */
package com.nortevia.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HtmlUtil {

	public static String parserHtml(String sFilePath) throws IOException {

		String strPwdHtml = "";
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(sFilePath);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			StringBuffer buffer = new StringBuffer();

			String line = null;

			while (true) {
				line = in.readLine();
				if (line == null) {
					break;
				}
				buffer.append(line);
			}
			strPwdHtml = buffer.toString();

			in.close();
		} catch (Exception e) {
			// Any failure is logged and swallowed, and the method then returns "" because the
			// result is assigned only after the whole stream has been read.
			Logger.d("Exception while parse path ", e.toString());
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		return strPwdHtml;
	}

	public static String parserHtml2(InputStream inputStream) throws IOException {

		String strPwdHtml = "";

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

			StringBuffer buffer = new StringBuffer();

			String line = null;

			while (true) {
				line = in.readLine();
				if (line == null) {
					break;
				}
				buffer.append(line);
			}
			strPwdHtml = buffer.toString();

			in.close();
		} catch (Exception e) {
			Logger.d("Exception while parse path ", e.toString());
		} finally {
			// The caller's stream is closed here in every case, so it cannot be read again after
			// this call.
			inputStream.close();
		}

		return strPwdHtml;
	}
}
