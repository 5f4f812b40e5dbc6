// Stand-in for a tar input stream; hands on to commons-compress.
package a.a.a.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class c {
	private final TarArchiveInputStream tar;

	public c(InputStream in, byte unused) {
		tar = new TarArchiveInputStream(in);
	}

	/** The next entry, or null at the end of the archive. */
	public d a() throws IOException {
		TarArchiveEntry entry = tar.getNextEntry();
		return entry == null ? null : new d(entry);
	}

	/** Reads the current entry's data. */
	public int read(byte[] buffer) throws IOException {
		return tar.read(buffer);
	}

	public void close() throws IOException {
		tar.close();
	}
}
