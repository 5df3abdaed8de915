/*
 * Serves a plain-text HTTP command protocol for a remote IDE: each request names a cmd, and handle
 * answers with a small JSON object whose status field reports the outcome. getinfo and login are
 * open to any caller; getinfo refreshes requirePassword, and a successful login records the
 * caller's remote address, which gates every later command while a password is required. File
 * commands build paths from /sdcard/, the app name and the per-request projectPath, while run,
 * demo, execute, exec and similar commands forward OnIDE calls into the app's web view through the
 * shared instance.
 */
package unnamed;

import static com.lanrino.ioioscript.IOIOScript.instance;
import static com.lanrino.ioioscript.IOIOScript.prefsName;
import static unnamed.ScriptUtils.assetDirExists;
import static unnamed.ScriptUtils.deleteFile;
import static unnamed.ScriptUtils.deleteFileByPath;
import static unnamed.ScriptUtils.ensureDirectory;
import static unnamed.ScriptUtils.fileExists;
import static unnamed.ScriptUtils.getSharedPreferenceBoolean;
import static unnamed.ScriptUtils.getSharedPreferenceString;
import static unnamed.ScriptUtils.listFiles2;
import static unnamed.ScriptUtils.moveFile;
import static unnamed.ScriptUtils.writeTextFile;

import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// IDE command handler

public class IdeCommandHandler extends BaseHandler {
	/**
	 * Starts true and is refreshed only by getinfo from the UsePass preference, so until getinfo
	 * runs every protected command needs a prior login.
	 */
	public boolean requirePassword = true;
	/**
	 * Counts failed logins; every fourth failure causes a delay and resets it, and a successful
	 * login leaves it unchanged.
	 */
	public int failedLoginCount = 0;
	/**
	 * Maps a remote address to the decoded password it logged in with; later checks look only at
	 * whether the key is present, and handle adds entries but does not remove them.
	 */
	public HashMap<String, String> authorizedClients;
	/**
	 * Overwritten at the start of every request, so it holds the latest request's devpath, or an
	 * empty string.
	 */
	public String projectPath;
	
	public IdeCommandHandler() {
		authorizedClients = new HashMap<String, String>();
		projectPath = "";
	}
	
	@Override 
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}
	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Prevent cache
		response.setHeader("Pragma", "no-cache");
		// The encoding is set before getWriter because the servlet API applies it only to writers
		// obtained afterwards.
		response.setContentType("text/plain");
		response.setCharacterEncoding("utf-8");
		PrintWriter out = response.getWriter();
		
		// Get request parameters
		String cmd = request.getParameter("cmd").toLowerCase();
		if (CardViewImpl.logEnabled) Log.d("Nxt", "IDE command: " + cmd);
		// With ChromeClient.ignoreDevPath set, or with no devpath parameter, projectPath is empty
		// and paths become /sdcard/<appName>/<name>.
		projectPath = (ChromeClient.ignoreDevPath) ? "" : request.getParameter("devpath");
		if (projectPath == null) projectPath = "";

		// ++++ Get app info ++++
		
		if (cmd.equals("getinfo")) {
			// lastApp comes from the spremote preference file with Hello World as default; the
			// other settings come from prefsName.
			String lastApp = getSharedPreferenceString(instance, "_LastApp", "Hello World", "spremote");
			boolean experiments = getSharedPreferenceBoolean(instance, "Experiments", false, prefsName);
			requirePassword = getSharedPreferenceBoolean(instance, "UsePass", true, prefsName);
			String deviceName = getSharedPreferenceString(instance, "DeviceName", null, prefsName);
			String language = getSharedPreferenceString(instance, "LanguageCode", "en", prefsName);
			String commands = getSharedPreferenceString(instance, "Commands", null, prefsName);
			String address = NetworkUtils.getMacAddress(instance);
			String name = IOIOScript.appName;
			// The JSON is built by concatenation with values placed between quotes as stored, so a
			// missing DeviceName or Commands preference appears as the text null, e.g.
			// "devicename":"null".
			out.println("{\"status\":\"ok\", \"lastprog\":\"" + lastApp + "\", \"appname\":\"" + name + "\", "
					+ "\"usepass\":" + requirePassword + ", \"devicename\":\"" + deviceName + "\", \"macaddress\":\"" + address + "\", "
					+ "\"premium\":" + ChromeClient.isPremium + ", \"platform\":\"Android\", \"embedded\":false"
					+ ", \"version\":" + 2.68F + ", \"experiments\":" + experiments
					+ ", \"dispwidth\":" + IOIOScript.displayWidth + ", \"dispheight\":" + IOIOScript.displayHeight
					+ ", \"language\":\"" + language + "\", \"commands\":\"" + commands + "\"}");
			instance.executeJs("OnIDE( 'connect' )", 1, instance.chromeClient.webView);
			return;
		}
		
		// ++++ Login ++++
		
		if (cmd.equals("login")) {
			String password = request.getParameter("pass");
			// The password arrives Base64 encoded and is decoded as UTF-8 before comparison.
			byte[] decoded = Base64.decode(password, Base64.DEFAULT);
			String pass;
			pass = new String(decoded, "UTF-8");
			
			if (CardViewImpl.logEnabled) Log.d("Nxt", "IDE pass received");
			String client = request.getRemoteAddr();
			String uiPassword = getSharedPreferenceString(instance, "Password", null, prefsName);
			// With requirePassword false any password passes and the client is still recorded as
			// authorized.
			if (requirePassword && !pass.equals(uiPassword)) {
				if (CardViewImpl.logEnabled) Log.d("Nxt", "password mismatch");
				out.println("{\"status\":\"access denied\"}");
				// Slow down repeated failed logins
				failedLoginCount++;
				// Failures one to three reply at once; the fourth sleeps three seconds after
				// printing the reply and resets the count, so the delay recurs every four
				// failures.
				if (failedLoginCount > 3) {
					try {
						Thread.sleep(3000);
						failedLoginCount = 0;
					} catch (Exception e) { }
				}
				return;
			}
			authorizedClients.put(request.getRemoteAddr(), pass);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Pass request ++++
		
		String clientIp = request.getRemoteAddr();
		if (CardViewImpl.logEnabled) Log.d("Nxt", "IDE client IP: " + clientIp);
		String pass = authorizedClients.get(clientIp);
		if (requirePassword && pass == null) {
			out.println("{\"status\":\"access denied\"}");
			return;
		}
		
		// ++++ Request to list files ++++
		
		if (cmd.equals("list")) {
			String dir = request.getParameter("dir");
			String folder = "/sdcard/" + IOIOScript.appName + projectPath + "/" + dir;
			// A path containing .. ends the request with an empty body instead of a status reply.
			if (folder.indexOf("..") != -1) return;
			// Entries are joined with the comma separator passed in and placed inside the JSON
			// array brackets.
			String list = listFiles2(folder, "", ",", true, 0, "", true, false, false, false, false, false, false);
			out.println("{\"status\":\"ok\", \"list\":[" + list + "]}");
			return;
		}

		// ++++ Request to get samples ++++
		
		if (cmd.equals("getsamples")) {
			String samplesType = request.getParameter("type");
			// Type dsj reads the _DsjSamples preference; any other type reads _Samples.
			String key = samplesType.equals("dsj") ? "_DsjSamples" : "_Samples";
			String samples = getSharedPreferenceString(instance, key, null, "spremote");
			out.println("{\"status\":\"ok\", \"samples\":\"" + samples + "\"}");
			return;
		}
		
		// ++++ Request to get plugins ++++
		
		if (cmd.equals("getplugins")) {
			String plugins = getSharedPreferenceString(instance, "_Plugins", null, "spremote");
			out.println("{\"status\":\"ok\", \"plugins\":\"" + plugins + "\"}");
			return;
		}

		// ++++ Request to get extensions ++++
		
		if (cmd.equals("getextensions")) {
			String extensions = getSharedPreferenceString(instance, "_Extensions", null, "spremote");
			out.println("{\"status\":\"ok\", \"extensions\":\"" + extensions + "\"}");
			return;
		}
		
		// ++++ Request to add new files ++++
		
		if (cmd.equals("add")) {
			String prog = request.getParameter("prog");
			String type = request.getParameter("type");
			String template = request.getParameter("template");
			// The project lives in a folder named after prog, e.g. prog Foo with type python gives
			// /sdcard/<appName><projectPath>/Foo/Foo.py; unlisted types keep .js and node-red
			// always uses red.txt.
			String folder = "/sdcard/" + IOIOScript.appName + projectPath + "/" + prog;
			String filePath = folder + "/" + prog + ".js";
			if (type.equals("html")) filePath = folder + "/" + prog + ".html";
			else if (type.equals("python")) filePath = folder + "/" + prog + ".py";
			else if (type.equals("node-red")) filePath = folder + "/red.txt";
			else if (type.equals("dsj")) filePath = folder + "/" + prog + ".dsj";
			// An existing target file, or .. in the folder or template, all get the same file
			// exists reply and nothing is created.
			if (fileExists(filePath, "") || folder.indexOf("..") != -1 || (template != null && template.indexOf("..") != -1)) {
				out.println("{\"status\":\"file exists\"}");
				return;
			}
			// Create project ".json" file
			ensureDirectory(null, folder, "");
			// Every new project gets a ~package.json recording ChromeClient.dsVersion, written
			// before any template is copied.
			String project = "{ ds_version:" + ChromeClient.dsVersion + " }";
			writeTextFile(folder + "/~package.json", project, "", "");
			
			String source = null;
			
			if (type.equals("html")) {
				source = instance.chromeClient.app.readAssetFile("/assets/Html/Template.html");
			}
			else if (type.equals("node-red")) {
				instance.chromeClient.app.extractAssets("templates/" + type + "/" + template, folder);
			}
			else {
				String ext = "js";
				if (type.equals("python")) ext = "py";
				if (type.equals("dsj")) ext = "dsj";
				// Phone: and Tablet: prefixes are dropped; e.g. template Phone:Simple, type js,
				// prog Foo extracts templates/js/Simple into the folder, deletes the copied
				// Simple.js and later writes that asset's text as Foo.js.
				template = template.replace("Phone:", "").replace("Tablet:", "").trim();
				instance.chromeClient.app.extractAssets("templates/" + type + "/" + template, folder);
				deleteFile(null, folder + "/" + template + "." + ext, "");
				source = instance.chromeClient.app.readAssetFile("/assets/templates/" + type + "/" + template + "/" + template + "." + ext);
			}
			
			if (source != null) writeTextFile(filePath, source, "", "");
			// Each \\\" in the source yields a backslash-quote in the text, giving OnIDE( 'onAdd',
			// \"Foo\", \"js\" ) for the example above.
			String postAdd = "OnIDE( 'onAdd', \\\""  + prog + "\\\", \\\"" + type + "\\\" )";
			instance.OnEvent(postAdd, true);
			instance.executeJs("OnIDE( 'refresh' )", 1, instance.chromeClient.webView);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to create a new file ++++
		
		if (cmd.equals("new")) {
			String file = request.getParameter("file");
			String filePath = "/sdcard/" + IOIOScript.appName + projectPath + "/" + file;
			// An empty name or any .. ends the request with no body; an existing file is left
			// untouched and reported.
			if (file.length() <= 0 || filePath.indexOf("..") != -1) return;
			if (fileExists(filePath, "")) {
				out.println("{\"status\":\"file exists\"}");
				return;
			}
			writeTextFile(filePath, "", "", "");
			out.println("{\"status\":\"ok\"}");
			return;
		}

		// ++++ Request to create a new folder ++++
		
		if (cmd.equals("mkdir")) {
			String folder = request.getParameter("name");
			String fullPath = "/sdcard/" + IOIOScript.appName +  projectPath + "/" + folder; 
			// Same empty-name and .. rules as new; once they pass, the reply is ok whatever
			// ensureDirectory does.
			if (folder.length() <= 0 || fullPath.indexOf("..") != -1) return;
			ensureDirectory(null, fullPath, "");
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to set program ++++
		
		if (cmd.equals("setprog")) {
			String prog = request.getParameter("prog");
			String mode = request.getParameter("mode");
			// The reply is sent before the mode check, so mode red gets ok without any event.
			out.println("{\"status\":\"ok\"}");
			if (mode.equals("red")) return;
			instance.OnEvent("OnIDE( 'setprog', \\\"" + prog + "\\\" )", true);
			return;
		}
		
		// ++++ Request to run program ++++
		
		if (cmd.equals("run")) {
			if (!IOIOScript.isChromium) instance.chromeClient.app.resetKeyboard(true);
			String prog = request.getParameter("prog");
			if (prog.indexOf("..") != -1) {
				out.println("{\"status\":\"file not found\"}");
				return;
			}
			// Names starting with smartwatch, in any case, only show a toast instead of raising
			// the run event.
			boolean swService = prog.toLowerCase().startsWith("smartwatch");
			if (!swService) instance.OnEvent("OnIDE( 'run', \\\"" + prog + "\\\" )", true);
			else instance.chromeClient.app.showToast("SmartWatch service ready!", "Long");
			out.println("{\"status\":\"ok\"}");
			// Stored in spremote as _LastApp, which getinfo reports as lastprog.
			ScriptUtils.setSharedPreferenceString(instance.appContext, "_LastApp", prog, "spremote");
			return;
		}

		// ++++ Request to run demo script ++++

		if (cmd.equals("demo")) {
			if (!IOIOScript.isChromium) instance.chromeClient.app.resetKeyboard(false);
			String code = request.getParameter("code");
			// escapeString runs first, then each backslash it leaves is tripled: a single \
			// becomes \\\ in the event text.
			code = CardViewImpl.escapeString(code).replace("\\", "\\\\\\");
			instance.OnEvent("OnIDE( 'demo', \\\"" + code + "\\\" )", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to evaluate code ++++
		
		if (cmd.equals("execute")) {
			String mode = request.getParameter("mode");
			String code = request.getParameter("code");
			// The keyboard is reset only for mode app; mode and code go inside quotes as received
			// and are sent through dispatchEvent rather than OnEvent.
			if (!IOIOScript.isChromium && mode.equals("app"))  instance.chromeClient.app.resetKeyboard(false);
			instance.dispatchEvent("OnIDE( 'execute','" + mode + "',\"" + code + "\" )", 1, instance.chromeClient.webView, false, false);
			out.println("{\"status\":\"ok\"}");
			return;
		}

		// ++++ Request to exec code ++++
		
		if (cmd.equals("exec")) {
			// Base64 output holds only letters, digits, +, / and =, so the code needs no quote
			// escaping inside the event string; getBytes uses the platform default charset.
			String code = Base64.encodeToString(request.getParameter("code").getBytes(), Base64.NO_WRAP);
			instance.OnEvent("OnIDE( 'exec', atob2(\\\"" + code + "\\\") )", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to run sample scripts ++++
		
		if (cmd.equals("sample")) {
			if (!IOIOScript.isChromium) instance.chromeClient.app.resetKeyboard(false);
			String name = request.getParameter("name");
			instance.OnEvent("OnIDE( 'sample', \\\"" + name + "\\\" )", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to download spk files ++++
		
		if (cmd.equals("downloadspk")) {
			String url = request.getParameter("url");
			instance.OnEvent("OnIDE( 'downloadspk', \\\"" + url + "\\\" )", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to stop program ++++
		
		if (cmd.equals("stop")) {
			// On Chromium builds a Back action is sent instead of resetting the keyboard; stopall
			// performs exactly the same steps.
			if (!IOIOScript.isChromium) instance.chromeClient.app.resetKeyboard(false);
			else if (instance.chromeClient != null) instance.chromeClient.send("Action", "Back", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}
		
		// ++++ Request to stop all scripts ++++
		
		if (cmd.equals("stopall")) {
			if (!IOIOScript.isChromium) instance.chromeClient.app.resetKeyboard(false);
			else if (instance.chromeClient != null) instance.chromeClient.send("Action", "Back", true);
			out.println("{\"status\":\"ok\"}");
			return;
		}

		// ++++ Request to delete a file ++++
		
		if (cmd.equals("delete")) {
			String file = request.getParameter("file");
			String filePath = "/sdcard/" + IOIOScript.appName + projectPath + "/" + file;
			if (file.length() <= 0 || filePath.indexOf("..") != -1) return;
			// assetDirExists on the full path chooses between deleteFileByPath and deleteFile.
			if (assetDirExists(instance.getAssets(), filePath, ""))
				deleteFileByPath(filePath, "");
			else deleteFile(null, filePath, "");
			instance.executeJs("OnIDE( 'refresh' )", 1, instance.chromeClient.webView);
			out.println("{\"status\":\"ok\"}");
			return;
		}

		// ++++ Request to rename a file ++++
		
		if (cmd.equals("rename")) {
			String oldName = request.getParameter("file");
			String newName = request.getParameter("newname");
			String oldPath = "/sdcard/" + IOIOScript.appName + projectPath + "/" + oldName;
			String newPath = "/sdcard/" + IOIOScript.appName + projectPath + "/" + newName;
			// Only the new name is checked for emptiness, both paths are checked for .., and a
			// failed check returns no body.
			if (newName.length() <= 0 || newPath.indexOf("..") != -1 || oldPath.indexOf("..") != -1) return;
			moveFile(null, oldPath, newPath, "");
			// Refresh runs only when the new name contains a dot, e.g. b.js refreshes but lib does
			// not.
			if (newName.indexOf(".") > -1) instance.executeJs("OnIDE( 'refresh' )", 1, instance.chromeClient.webView);
			out.println("{\"status\":\"ok\"}");
			return;
		}

		// ++++ Request to read a file ++++
		
		if (cmd.equals("get")) {
			String file = request.getParameter("file");
			String filePath = "/sdcard/" + IOIOScript.appName + projectPath + "/" + file;
			// A name starting with /assets skips the sdcard prefix and projectPath and is read
			// from the app assets.
			if (file.startsWith("/assets")) filePath = file;
			if (filePath.length() <= 0 || filePath.indexOf("..") != -1) {
				out.println("{\"status\":\"file not found\"}");
				return;
			}
			String text = null;
			if (filePath.startsWith("/assets")) {
				// substring(8) drops the leading /assets/, e.g. /assets/Html/Template.html becomes
				// Html/Template.html.
				String path = filePath.substring(8);
				text = ScriptUtils.readAssetText(instance.getAssets(), path);
			}
			else text = ScriptUtils.readFileSafe(filePath, "");
			// The file text is passed through escapeString before being placed between quotes.
			out.println("{\"status\":\"ok\", \"file\":\"" + CardViewImpl.escapeString(text) + "\"}");
			return;
		}

		// ++++ Request error ++++
		
		out.println("{\"status\":\"unknown command\"}");
	}

}
