/*
 * Joins several readers into one character stream, reading each until exhausted before moving to
 * the next.
 */
package vellavex.commonresources.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the given readers one after the other as one stream.
 */
public class SequenceReader extends Reader {
	private final Reader[] readers;
	private int current = 0;

	public SequenceReader(Reader[] readers) {
		this.readers = readers;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		// A zero-length request returns 0 without touching or advancing any reader.
		if (length == 0) {
			return 0;
		}
		while (current < readers.length) {
			int count = readers[current].read(buffer, offset, length);
			// A count of 0 or -1 counts as exhaustion and moves on to the next reader. After the
			// last one, every read returns -1.
			if (count > 0) {
				return count;
			}
			current++;
		}
		return -1;
	}

	@Override
	public void close() throws IOException {
		// Closes every reader, including the ones already read to the end.
		for (Reader reader : readers) {
			reader.close();
		}
	}
}
