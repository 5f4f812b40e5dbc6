// Stand-in for a tar entry; hands on to commons-compress.
package a.a.a.a;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class d {
	private final TarArchiveEntry entry;
	private String name;

	d(TarArchiveEntry entry) {
		this.entry = entry;
		this.name = entry.getName();
	}

	public String a() {
		return name;
	}

	public void a(String name) {
		this.name = name;
	}

	/** The permission bits of the entry's mode. */
	public int b() {
		return entry.getMode() & 07777;
	}

	public boolean e() {
		return entry.isDirectory();
	}
}
