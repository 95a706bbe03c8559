package vellavex.utilities.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public final class IOUtils {
	/**
	 * Copies <code>in</code> to its end into <code>out</code> and closes each stream whose flag is set, also on failure.
	 */
	public static void copy(InputStream in, OutputStream out, boolean closeInput, boolean closeOutput, IProgressMonitor monitor) throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			try {
				if (closeInput) {
					in.close();
				}
			} finally {
				if (closeOutput) {
					out.close();
				}
			}
		}
	}
}
