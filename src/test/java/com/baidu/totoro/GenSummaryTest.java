/*
 * Runs the summary report generator's main entry point against a temporary project tree and checks
 * its console output and the HTML it writes. Each test builds its input files under a fresh
 * temporary root: a '#'-separated log at Reports/summary.txt and, when needed, the head template
 * and jquery under src/test/resources. It then calls run, which captures stdout and stderr. The
 * tests cover the usage message, missing inputs, duration formatting, the report's totals and
 * rows, and the one-time jquery copy.
 */
package com.baidu.totoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenSummaryTest {

	/**
	 * Shared start timestamp. getDuration can parse it, while a free-text value such as
	 * "yesterday" yields "Unknown".
	 */
	private static final String START = "Fri Dec 11 04:00:00 UTC 2026";

	/**
	 * Gives each test its own empty root directory, so files from one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsUsageWithoutOneArgument() {
		// No arguments at all; out[0] is the captured stdout.
		String[] out = run();
		assertEquals("Usage: java -jar GenSummary.jar /Users/tester/Totoro/Reports/summary.txt\n", out[0]);
	}

	@Test
	public void reportsMissingLogOrHeadAndWritesNothing() throws IOException {
		File root = tmp.getRoot();
		File log = new File(root, "Reports/summary.txt");
		String[] out = run(log.getPath());
		// First run: the log file does not exist yet, and the error goes to stderr.
		assertTrue(out[1].contains("Fail to generate summary report, no log exist ---" + log.getPath()));

		// The log now exists but project was never called, so the head template is still absent
		// and the same error is expected. No HTML may appear.
		write(log, "T1#a.B#Pass#" + START + "#" + START + "#d\n");
		out = run(log.getPath());
		assertTrue(out[1].contains("Fail to generate summary report, no log exist ---" + log.getPath()));
		assertFalse(new File(root, "Reports/summary.html").exists());
	}

	@Test
	public void getDurationCountsDaysHoursMinutesSeconds() {
		// Leading zero units are dropped, so 7 seconds is just "7秒".
		assertEquals("7秒", GenSummary.getDuration(START, "Fri Dec 11 04:00:07 UTC 2026"));
		assertEquals("2分7秒", GenSummary.getDuration(START, "Fri Dec 11 04:02:07 UTC 2026"));
		assertEquals("3时2分7秒", GenSummary.getDuration(START, "Fri Dec 11 07:02:07 UTC 2026"));
		// Two days and one hour later: once a higher unit is shown, every lower unit is printed,
		// even when it is zero.
		assertEquals("2天1时0分0秒", GenSummary.getDuration(START, "Sun Dec 13 05:00:00 UTC 2026"));
		assertEquals("Unknown", GenSummary.getDuration(START, "yesterday"));
	}

	@Test
	public void generatesSummaryReport() throws IOException {
		// Fields per line are id#class#status#start#end#doc. The end of T1 is the start of T2, and
		// T3 starts and ends at the same instant.
		File log = project(
				"T1#com.a.LoginTest#Pass#" + START + "#Fri Dec 11 04:00:05 UTC 2026#Login works\n" +
				"T2#com.a.PayTest#Fail#Fri Dec 11 04:00:05 UTC 2026#Fri Dec 11 04:01:10 UTC 2026#Pay fails\n" +
				"T3#com.a.ShareTest#Ignore#Fri Dec 11 04:01:10 UTC 2026#Fri Dec 11 04:01:10 UTC 2026#Share skipped\n");
		File html = new File(log.getParentFile(), "summary.html");
		String[] out = run(log.getPath());
		assertEquals("Done! Log generated to " + html.getPath() + "\n", out[0]);

		String page = read(html);
		assertTrue(page.startsWith("<html><head><meta charset=\"UTF-8\">"));
		assertTrue(page.contains("<script src=\"js/jquery-1.9.1.js\"></script></head><body>"));
		// Start comes from the first line and end from the last. 04:00:00 to 04:01:10 is 70
		// seconds, shown as 1分10秒.
		assertTrue(page.contains("<th>Start Time:</th><td>" + START + "</td></tr>"
				+ "<tr><th>End Time:</th><td>Fri Dec 11 04:01:10 UTC 2026</td></tr>"
				+ "<tr><th>Duration:</th><td>1分10秒</td></tr></table><h2>Test Detail</h2>"));
		// Totals 3, then one each of pass, fail and ignore. Pass rate 1/3 rounds to 33%.
		assertTrue(page.contains("<td class=\"col_stat\">3</td><td class=\"col_stat\">1</td>"
				+ "<td class=\"col_stat\">1</td><td class=\"col_stat\">1</td><td class=\"col_stat\">33%</td>"));
		// The fail bar takes the remainder, 100 - 33 = 67, so Ignore counts on the fail side.
		assertTrue(page.contains("<b class=\"pass_bar\" style=\"width:33%\" title=\"33%\"></b>"
				+ "<b class=\"fail_bar\" style=\"width:67%\" title=\"67%\"></b>"));
		assertTrue(page.contains("<a href=\"./T1.html\">T1</a></td><td class=\"col_doc\">Login works</td>"
				+ "<td class=\"col_status Pass\">Pass</td><td class=\"col_times\">5秒</td>"
				+ "<td align = \"left\" class=\"col_msg\"><a href=\"./temp_T1.txt\">Log</a></td></tr>"));
		// T2 runs from 04:00:05 to 04:01:10, which is 65 seconds.
		assertTrue(page.contains(">T2</a></td><td class=\"col_doc\">Pay fails</td>"
				+ "<td class=\"col_status Fail\">Fail</td><td class=\"col_times\">1分5秒</td>"));
		assertTrue(page.contains(">T3</a></td><td class=\"col_doc\">Share skipped</td>"
				+ "<td class=\"col_status Ignore\">Ignore</td><td class=\"col_times\">0秒</td>"));
	}

	@Test
	public void copiesJqueryBesideReportOnce() throws IOException {
		File log = project("T1#a.B#Pass#" + START + "#" + START + "#d\n");
		File jquery = new File(tmp.getRoot(), "src/test/resources/js/jquery-1.9.1.js");
		File copy = new File(log.getParentFile(), "js/jquery-1.9.1.js");
		write(jquery, "first jquery\n");
		run(log.getPath());
		assertEquals("first jquery", read(copy));

		// Changing the source jquery and running again must leave the earlier copy untouched.
		write(jquery, "second jquery\n");
		run(log.getPath());
		assertEquals("first jquery", read(copy));
	}

	private File project(String lines) throws IOException {
		File head = new File(tmp.getRoot(), "src/test/resources/report/SummaryReportHead.html");
		head.getParentFile().mkdirs();
		// Copies the real template, resolved relative to the working directory, so the tests must
		// run from the project root.
		GenSummary.copyFile(new File("src/test/resources/report/SummaryReportHead.html"), head);
		File log = new File(tmp.getRoot(), "Reports/summary.txt");
		write(log, lines);
		return log;
	}

	/**
	 * Swaps both streams and restores them in finally, even if main throws. Output is decoded with
	 * the default charset.
	 */
	private static String[] run(String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o));
		System.setErr(new PrintStream(e));
		try {
			GenSummary.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
	}

	/**
	 * readLine drops the line breaks, which is why assertions compare text without newlines.
	 */
	private static String read(File f) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		StringBuilder text = new StringBuilder();
		String l;
		while((l = br.readLine()) != null){
			text.append(l);
		}
		br.close();
		return text.toString();
	}
}
