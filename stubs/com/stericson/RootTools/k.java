// Replacement for the root tools' commands: runs real commands in a `su` shell (h).
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class k {
	private static final String END = "--end-of-command--";

	/** Runs cmd in shell, or in a fresh shell closed afterwards; returns its output lines. */
	public static List<String> a(h shell, String cmd) throws IOException, InterruptedException, l {
		if (shell == null) {
			h own = new h();
			try {
				return a(own, cmd);
			} finally {
				own.d();
			}
		}
		Process process = shell.a();
		OutputStream in = process.getOutputStream();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		List<String> lines = new ArrayList<String>();
		try {
			in.write((cmd + "\necho " + END + "\n").getBytes());
			in.flush();
		} catch (IOException exited) {
			throw new l("shell closed: " + exited.getMessage());
		}
		// Read up to the end marker, or to the end of the output when the command made the shell exit.
		for (String line; (line = out.readLine()) != null;) {
			if (line.endsWith(END)) {
				if (line.length() > END.length()) {
					lines.add(line.substring(0, line.length() - END.length()));
				}
				break;
			}
			lines.add(line);
		}
		return lines;
	}

	/** A su binary is on the PATH. */
	public static boolean a() {
		for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
			if (new File(dir, "su").canExecute()) {
				return true;
			}
		}
		return false;
	}

	/** The su shell runs as root. */
	public static boolean b() throws IOException, InterruptedException, l {
		for (String line : a(null, "id")) {
			if (line.contains("uid=0")) {
				return true;
			}
		}
		return false;
	}

	/** Kills an app's process: there are no app processes to kill here, so it does nothing. */
	public static void a(String packageName) {
	}
}
