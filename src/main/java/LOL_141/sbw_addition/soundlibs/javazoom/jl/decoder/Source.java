package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

import java.io.IOException;

/**
 * Interface intended for obtaining input data for playback.
 */
public interface Source
{
	/**
	 * Represents the value of an undefined stream byte length.
	 */
	long LENGTH_UNKNOWN = -1;

	/**
	 * Reads up to length bytes of data from this source into
	 * an array of bytes.
	 *
	 * @param b   A byte array into which data is read.
	 * @param off Initial offset within the array to store
	 *            the read data
	 * @param len Maximum number of bytes to read from the
	 *            source.
	 * @return The actual number of bytes read, or -1 if
	 * the end of the stream is reached.
	 */
	int read(byte b[], int off, int len) throws IOException;

	/**
	 * Tests if this data source could block the current thread while
	 * waiting for more data to become available.
	 *
	 * @return true if the read method of this data source
	 * might block; false otherwise.
	 */
	boolean willReadBlock();

	/**
	 * Tests whether the stream is seekable before any calls to read have occurred.
	 */
	boolean isSeekable();

	/**
	 * Returns the total stream byte length.
	 *
	 * @return int value greater or equal to zero, or the
	 * LENGTH_UNKNOWN value if the stream is
	 * unbounded or
	 * does not accept the seek operation.
	 */
	long length();

	/**
	 * Sets the stream position to the requested value, then returns the
	 * actual stream location.
	 */
	long seek(long to);

	/**
	 * Returns the current cursor position.
	 *
	 * @return int value greater or equal to zero, or the
	 * LENGTH_UNKNOWN value if the stream is
	 * unbounded.
	 */
	long tell();
}
