// Stand-in for a bzip2 input stream; hands on to commons-compress.
package a.a.a.b;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class a_2 extends BZip2CompressorInputStream {
	public a_2(InputStream in) throws IOException {
		super(in, true);
	}
}
