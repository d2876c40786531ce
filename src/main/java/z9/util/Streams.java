package z9.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {

	private Streams() {
	}

	/** Copies until the end of in; neither stream is closed. */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
