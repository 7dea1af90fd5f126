/*
 * Checks HtmlUtil.parserHtml against a temporary file on disk and against a path that does not
 * exist.
 */
package com.nortevia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HtmlUtil reads a page without its line breaks, and a missing one as "". */
@RunWith(RobolectricTestRunner.class)
public class HtmlUtilTest {

	@Test
	public void parserHtmlDropsLineBreaksAndReadsAMissingFileAsEmpty() throws Exception {
		File file = File.createTempFile("page", ".html");
		// The file mixes a "\n" ending and a "\r\n" ending, so the assertion shows that both kinds
		// are stripped.
		Files.write(file.toPath(), "<p>a</p>\n<p>b</p>\r\n".getBytes());
		assertEquals("<p>a</p><p>b</p>", HtmlUtil.parserHtml(file.getPath()));
		assertEquals("", HtmlUtil.parserHtml(file.getPath() + ".missing"));
	}
}
