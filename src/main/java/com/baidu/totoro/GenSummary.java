/*
 * Reads a test result log named by the single argument, with one '#'-separated record per test,
 * and writes an HTML summary report called summary.html into the log's folder. main reads a head
 * template first, then parses the log into an ordered map while tallying results. It then builds
 * the body: suite times, counts, a pass bar, filter links with cookie script, and one row per
 * test. getDuration formats each test's and the whole suite's elapsed time. copyFile then puts a
 * local jQuery script into a js folder beside the report.
 */
package com.baidu.totoro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class GenSummary {


	public static void main(String[] args) {
		if(args.length != 1) {
			printHelp();
			return;
		}

		String sep = File.separator;
		String oriPath = args[0];
		File ori = new File(oriPath);
		String targetPath = ori.getParent() + sep + "summary.html";
		// Resource files are looked up from the log's grandparent: for proj/Reports/summary.txt
		// this is proj, so the template is read from proj/src/test/resources/report.
		String parent = ori.getParentFile().getParent();
		File headFile = new File(parent + sep + "src" + sep + "test" + sep + "resources" + sep + "report" + sep + "SummaryReportHead.html");
		File jqueryPath = new File(parent + sep + "src" + sep + "test" + sep + "resources" + sep + "js" + sep + "jquery-1.9.1.js");
		String head = "";
		// Insertion order keeps rows in log order. A repeated test ID replaces the earlier values
		// but keeps its first position, while the counters below still count both lines.
		LinkedHashMap<String, HashMap<String, String>> testResultMap = new LinkedHashMap<>();
		String suiteName = "Native Ads Automation Test";
		String suiteStartTime = "";
		String suiteEndTime = "";
		int total = 0;
		int pass = 0;
		int fail = 0;
		int ignore = 0;

		// Both the log and the template must exist; otherwise only an error message is printed and
		// no report is written.
		if(ori.exists() && headFile.exists()){
			try{
				BufferedReader br = new BufferedReader(new FileReader(headFile));
				String l;
				while((l = br.readLine()) != null){
					// Template lines are joined without newlines, and the closing head tag is
					// appended after them, so the body can follow directly.
					head += l;
				}
				head += "</head>";
				br.close();

				br = new BufferedReader(new FileReader(ori));
				String line;
				boolean isStartTimeStored = false;
				while((line = br.readLine()) != null){
					// Each line needs at least six fields: ID, class name, result, start time, end
					// time and description. Fields past the sixth are dropped, and a shorter line
					// throws ArrayIndexOutOfBoundsException, which the IOException handler does
					// not catch.
					String[] params = line.split("#");
					HashMap<String, String> value = new HashMap<>();
					value.put("className", params[1]);
					value.put("result", params[2]);
					value.put("startTime", params[3]);
					value.put("endTime", params[4]);
					value.put("duration", getDuration(params[3], params[4]));
					value.put("description", params[5]);
					testResultMap.put(params[0], value);

					// Only the exact strings Pass, Fail and Ignore are tallied; any other result
					// counts only toward total. With 3 Pass, 1 Fail and 1 other, passRate is 60.
					switch (params[2]){
						case "Pass":
							pass ++;
							break;
						case "Fail":
							fail ++;
							break;
						case "Ignore":
							ignore ++;
							break;
					}
					total++;
					// The suite's start comes from the first line and its end from the last line,
					// so the suite duration is right only when the log is written in time order.
					suiteEndTime = params[4];
					if(!isStartTimeStored) {
						suiteStartTime = params[3];
						isStartTimeStored = true;
					}
				}
				br.close();

				String suiteDuration = getDuration(suiteStartTime, suiteEndTime);
				// Integer division truncates, e.g. 2 of 3 passing gives 66, and notPassRate is
				// taken as the remainder so the two bar widths add up to 100 percent.
				int passRate = pass * 100 / total;
				int notPassRate = 100 - passRate;

				// The embedded script stores the chosen filter in a filterId cookie for 365 days
				// and reapplies it on load. It shows or hides table rows by matching cell text
				// with jQuery's :contains, so a row is matched by any cell containing the word.
				String body = "<body><div class=\"header\"><h1>"+suiteName+"</h1></div>" +
						"<div class=\"spacer\">&nbsp;</div><h2>Summary Information</h2>" +
						"<table class=\"summary\"><tr><th>Start Time:</th><td>"+suiteStartTime+"</td></tr>" +
						"<tr><th>End Time:</th><td>"+suiteEndTime+"</td></tr>" +
						"<tr><th>Duration:</th><td>"+suiteDuration+"</td></tr></table>" +
						"<h2>Test Detail</h2>" +
						"<table class=\"statistics\"><tr><th class=\"col_stat\">Total</th>" +
						"<th class=\"col_stat\">Pass</th><th class=\"col_stat\">Fail</th>" +
						"<th class=\"col_stat\">Ignore</th><th class=\"col_stat\">PassRate</th>" +
						"<th class=\"col_graph\">Graph</th></tr>" +
						"<tr><td class=\"col_stat\">"+total+"</td>" +
						"<td class=\"col_stat\">"+pass+"</td>" +
						"<td class=\"col_stat\">"+fail+"</td>" +
						"<td class=\"col_stat\">"+ignore+"</td>" +
						"<td class=\"col_stat\">"+passRate+"%</td>" +
						"<td class=\"col_graph\"><div class=\"graph\">" +
						"<b class=\"pass_bar\" style=\"width:"+passRate+"%\" title=\""+passRate+"%\"></b>" +
						"<b class=\"fail_bar\" style=\"width:"+notPassRate+"%\" title=\""+notPassRate+"%\"></b>" +
						"</div></td></tr></table>" +
						"<pre>" +
						"<a href=\"javascript:OnclickShowAllLink()\">Show All Cases</a> | " +
						"<a href=\"javascript:OnclickFLink()\">Show All !Passed Cases</a>" +
						"</pre>" +

						"<script src=\"http://code.jquery.com/jquery-1.9.1.js\"\n" +
						"  integrity=\"sha256-e9gNBsAcA0DBuRWbm0oZfbiCyhjLrI6bmqAl5o+ZjUA=\"\n" +
						"  crossorigin=\"anonymous\"></script>" +

						"<script language=\"javascript\" type=\"text/javascript\">" +
						"$(document).ready(function(){" +
						"checkCookie();" +
						"});" +
						"function delCookie(name) {" +
						"var date=new Date();" +
						"date.setTime(date.getTime()-10000);" +
						"document.cookie=name+\"=n;expire=\"+date.toGMTString();" +
						"}" +
						"function getCookie(c_name){" +
						"if (document.cookie.length>0){" +
						"c_start=document.cookie.indexOf(c_name + \"=\");" +
						"if (c_start!=-1){" +
						"c_start=c_start + c_name.length+1;" +
						"c_end=document.cookie.indexOf(\";\",c_start);" +
						"if (c_end==-1) c_end=document.cookie.length;" +
						"return unescape(document.cookie.substring(c_start,c_end));" +
						"}" +
						"}" +
						"return \"\";" +
						"}" +
						"function setCookie(c_name,value,expiredays){" +
						"var exdate=new Date();" +
						"exdate.setDate(exdate.getDate()+expiredays);" +
						"document.cookie=c_name+ \"=\" +escape(value)+((expiredays==null) ? \"\" : \";expires=\"+exdate.toGMTString());" +
						"}" +
						"function checkCookie(){" +
						"var filterId=getCookie('filterId');" +
						"if (filterId==\"1\"){" +
						"OnclickFILink();" +
						"}else if(filterId==\"2\"){" +
						"OnclickFLink();" +
						"}else if(filterId==\"3\"){" +
						"OnclickILink();" +
						"}else{" +
						"OnclickShowAllLink();" +
						"}" +
						"}" +
						"function OnclickShowAllLink(){" +
						"setCookie('filterId','0',365);" +
						"$(\"td:contains('Pass')\").parent().show();" +
						"$(\"td:contains('Block')\").parent().show();" +
						"$(\"td:contains('Fail')\").parent().show();" +
						"$(\"td:contains('NotRun')\").parent().show();" +
						"}" +
						"function OnclickFILink(){" +
						"setCookie('filterId','1',365);" +
						"$(\"td:contains('Pass')\").parent().show();" +
						"$(\"td:contains('Block')\").parent().show();" +
						"$(\"td:contains('Fail')\").parent().show();" +
						"$(\"td:contains('NotRun')\").parent().show();" +
						"$(\"td:contains('Passed')\").parent().hide();" +
						"}" +
						"function OnclickFLink(){" +
						"setCookie('filterId','2',365);" +
						"$(\"td:contains('Pass')\").parent().show();" +
						"$(\"td:contains('Block')\").parent().show();" +
						"$(\"td:contains('Fail')\").parent().show();" +
						"$(\"td:contains('NotRun')\").parent().show();" +
						"$(\"td:contains('Pass')\").parent().hide();" +
						"}" +
						"</script>" +

						"<table class=\"tests_by_suite\"><tr><th class=\"col_name\">ID</th>" +
						"<th class=\"col_doc\">Name</th><th class=\"col_status\">Result</th>" +
						"<th class=\"col_times\">Duration</th><th class=\"col_msg\">Logs</th></tr>";

				Iterator<Entry<String, HashMap<String, String>>> iterator = testResultMap.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<String, HashMap<String, String>> entry = iterator.next();
					String key = entry.getKey();
					HashMap<String, String> value = entry.getValue();
					// Each ID links to <id>.html and temp_<id>.txt in the report folder, and the
					// result text is also added as a CSS class on its cell so the template's
					// styles can colour it.
					String row = "<tr class=\"test_row\"><td class=\"col_name\"><a href=\""+"."+sep+key+".html"+"\">"+key+"</a></td>"+
							"<td class=\"col_doc\">"+value.get("description")+"</td>"+
							"<td class=\"col_status "+value.get("result")+"\">"+value.get("result")+"</td>"+
							"<td class=\"col_times\">"+value.get("duration")+"</td>"+
							"<td align = \"left\" class=\"col_msg\"><a href=\""+"."+sep+"temp_"+key+".txt\">Log</a></td>"+"</tr>";
					body += row;
				}

				body += "</table></body></html>";

				File targetLogFile = new File(targetPath);
				FileWriter fw = new FileWriter(targetLogFile);
				fw.write(head + body);
				fw.close();

				// The script is copied only when the source exists and no copy is present yet, so
				// an existing js/jquery-1.9.1.js is never overwritten.
				File targetJs = new File(ori.getParent() + sep + "js" + sep + "jquery-1.9.1.js");
				if(jqueryPath.exists() && !targetJs.exists()) {
					// mkdir creates only the js folder; its parent is the report folder, which
					// already exists because summary.html was just written there.
					new File(targetJs.getParent()).mkdir();
					targetJs.createNewFile();
					copyFile(jqueryPath, targetJs);
				}

				System.out.println("Done! Log generated to " + targetPath);
			}catch (IOException e){
				// An I/O failure is only printed, so a report may already be written while the
				// script copy is skipped.
				e.printStackTrace();
			}
		} else{
			System.err.println("Fail to generate summary report, no log exist ---" + oriPath);
		}
	}

	public static void printHelp() {
		System.out.println("Usage: java -jar GenSummary.jar /Users/tester/Totoro/Reports/summary.txt");
	}

	/**
	 * Both times must match the pattern that Date.toString produces, read in the US locale; if
	 * either fails to parse, the error is printed and the result is Unknown.
	 */
	public static String getDuration(String startTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
		Date start = null;
		Date end = null;
		try {
			start = sdf.parse(startTime);
			end = sdf.parse(endTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(start != null && end != null){
			long duration = end.getTime() - start.getTime();
			// The span is split into whole days, hours, minutes and seconds by subtracting each
			// larger unit before dividing, e.g. 3725000 ms gives 0 days, 1 hour, 2 minutes and 5
			// seconds.
			int day = (int)(duration / (24 * 60 * 60 * 1000));
			int hour = (int)((duration - day * 24 * 60 * 60 * 1000) / (60 * 60 * 1000));
			int minute = (int)((duration - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000) / (60 * 1000));
			int second = (int)((duration - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - minute * 60 * 1000) / (1000));

			// Leading zero units are omitted, so 3725000 ms prints as 1时2分5秒 and 42000 ms as 42秒.
			// Lower units are always shown, even when zero.
			if(day != 0){
				return String.valueOf(day) + "天" + String.valueOf(hour) + "时" + String.valueOf(minute) + "分" + String.valueOf(second) + "秒";
			} else if(hour != 0){
				return String.valueOf(hour) + "时" + String.valueOf(minute) + "分" + String.valueOf(second) + "秒";
			} else if(minute != 0){
				return String.valueOf(minute) + "分" + String.valueOf(second) + "秒";
			} else {
				return String.valueOf(second) + "秒";
			}
		} else {
			return "Unknown";
		}
	}

	/**
	 * Copies all of source into target with one FileChannel.transferTo call. An existing target
	 * file is truncated by FileOutputStream, and errors are printed rather than thrown, so the
	 * caller cannot tell whether the copy succeeded.
	 */
	public static void copyFile(File source, File target) {
		FileChannel in = null;
		FileChannel out = null;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			inStream = new FileInputStream(source);
			outStream = new FileOutputStream(target);
			in = inStream.getChannel();
			out = outStream.getChannel();
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				inStream.close();
				in.close();
				outStream.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
