package app.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream reader.
 */
public final class ReadAheadInputStream extends StreamFilter
{
	/** internal cache buffer */
	private byte buffer[];

	/** index into the internal buffer */
	private int pos;

	/** index to the end of the internal buffer */
	private int count;

	/** marked position in the buffer */
	private int markPos = -1;

	/** limit of bytes to fill the mark */
	private int markLimit;

	/**
	 * Constructs a new stream using the given stream for data
	 * and the given size for the data buffer.
	 *
	 * @param		in
	 * 				the data source
	 * @param		size
	 * 				the internal buffer size
	 */
	public ReadAheadInputStream(InputStream in, int size)
	{
		super(in);
		buffer = new byte[size];
	}

	/**
	 * Fill the buffer with more bytes.  Called when we have consumed
	 * all the buffered input.
	 */
	private void fillBuffer() throws IOException
	{
		// If no mark then don't keep any data
		if (markPos < 0)
		{
			pos = 0;
		}

		// There's no room left in the buffer
		else if (pos >= buffer.length)
		{
			// Save the mark data
			if (markPos > 0)
			{
				// Copy the marked data to the beginning of the buffer
				int sz = pos - markPos;
				System.arraycopy(buffer, markPos, buffer, 0, sz);

				// Set the new position and mark
				pos = sz;
				markPos = 0;
			}

			// Mark limit reached, drop the mark
			else if (buffer.length >= markLimit)
			{
				markPos = -1;
				pos = 0;
			}

			// Grow the buffer, up to the mark limit
			else
			{
				int newSize;

				// Try to double the buffer
				if ((newSize = pos << 1) > markLimit)
				{
					newSize = markLimit;
				}
				byte buf[] = new byte[newSize];
				System.arraycopy(buffer, 0, buf, 0, pos);
				buffer = buf;
			}
		}

		// Read up to the size of the buffer
		int read = source.read(buffer, pos, buffer.length - pos);

		// Bump up the size if we read anything
		count = read <= 0? pos : pos + read;
	}

	/**
	 * Reads the next byte of data from the input stream.
	 */
	public synchronized int read() throws IOException
	{
		if (pos >= count)
		{
			// Fill with more bytes
			fillBuffer();

			// Return EOF if no more data
			if (pos >= count)
			{
				return -1;
			}
		}
		int result = buffer[pos++];
        return result & 0xff;
	}

	/**
	 * Reads data into an array of bytes.
	 */
	public synchronized int read(byte buf[], int off, int size) throws IOException
	{
		// See if we have some data already
		int avail = count - pos;

		// Check for an empty buffer
		if (avail <= 0)
		{
			// No sense in going through the buffer if read size
			// is larger than our buffer size

			if (size >= buffer.length && markPos < 0)
			{
				return source.read(buf, off, size);
			}

			// Load some data
			fillBuffer();
			avail = count - pos;

			// Check for EOF
			if (avail <= 0)
			{
				return -1;
			}
		}

		// Copy the data to the callers buffer
		int sz = avail < size? avail : size;
		System.arraycopy(buffer, pos, buf, off, sz);
		pos += sz;
		return sz;
	}

	/**
	 * Skips bytes of input from the input stream.
	 */
	public synchronized long skip(long n) throws IOException
	{
		// Quick exit
		if (n < 0)
		{
			return 0;
		}

		// See if we have some buffered bytes to get rid of
		long avail = count - pos;

		if (avail >= n)
		{
			pos += n;
			return n;
		}

		// Consume the buffered bytes
		pos += avail;

		// Skip the remaining bytes on the input stream
		return avail + source.skip(n - avail);
	}

	/**
	 * Returns the number of bytes that can be read from this input
     * stream without blocking.
	 */
	public synchronized int available() throws IOException
	{
		return count - pos + source.available();
	}

	/**
	 * Tells whether this stream supports the mark() and reset() methods.
	 */
	public boolean markSupported()
	{
		return true;
	}

	/**
	 * Marks the current position in this input stream.
	 */
	public synchronized void mark(int limit)
	{
        markLimit = limit;
		markPos   = pos;
	}

	/**
	 * Repositions this stream to the position at the time the
	 * mark method was last called on this input stream.
	 */
	public synchronized void reset() throws IOException
	{
		if (markPos < 0)
		{
			throw new IOException("Resetting to invalid mark");
		}
		pos = markPos;
	}
}
