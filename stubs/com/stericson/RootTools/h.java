// Replacement for the root tools' shell: a `su` process whose standard input takes the commands.
package com.stericson.RootTools;

import java.io.IOException;

public class h {
	private final Process process;

	public h() throws IOException {
		process = new ProcessBuilder("su").redirectErrorStream(true).start();
	}

	public Process a() {
		return process;
	}

	public void d() throws IOException {
		process.getOutputStream().close();
		process.getInputStream().close();
		process.destroy();
	}
}
