package com.ellelin.mobile.utils.compress;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adapts a Decompressor to InputStream, pulling compressed bytes from the wrapped stream in chunks
 * of up to buf.length (1024).
 */
public class CompressedInputStream extends InputStream
{
	private final InputStream	stream;
	private final Decompressor	decompressor;
	private boolean 			isEof;
	private byte[]				buf		= new byte[1024];
	private byte[]				skipBuf;
	private byte[]				singleByteBuf;

	/**
	 * Create a new InputStream that reads from the specified compressed input
	 * stream, using the specified {@link Decompressor}.
	 * <p>
	 * @param stream The stream to read from.
	 * @param decompressor The decompressor used to inflate the data.
	 */
	public CompressedInputStream(final InputStream stream, final Decompressor decompressor)
	{
		this.stream = stream;
		this.decompressor = decompressor;
	}

	/**
	 * Fills the input buffer with data from the input stream. If the end of the
	 * stream is reached, an {@code EOFException} is thrown.
	 * <p>
	 * @throws IOException if an I/O error occurs.
	 */
	private void fill() throws IOException
	{
		// If the wrapped stream ends before the decompressor finishes, EOFException is thrown, so
		// truncated data is an error rather than -1.
		final int count = stream.read(buf, 0, buf.length);
		if (count >= 0)
		{
			decompressor.setInput(buf, 0, count);
		}
		else
		{
			throw new EOFException();
		}
	}

	@Override
	public int available()
	{
		// Reports 1 until the end has been seen, not the number of bytes ready.
		return isEof ? 0 : 1;
	}

	@Override
	public void close() throws IOException
	{
		stream.close();
		decompressor.destroy();
	}

	/**
	 * Reads a single decompressed byte, or returns -1 at the end of the stream.
	 * <p>
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException
	{
		if (singleByteBuf == null)
		{
			singleByteBuf = new byte[1];
		}
		// The 0xff mask turns byte 0xff into 255 rather than -1, so it can't be taken for end of
		// stream.
		return read(singleByteBuf, 0, 1) < 0?-1:singleByteBuf[0] & 0xff;
	}

	/**
	 * This method repeatedly reads decompressed data until it either reaches
	 * the end of stream or has read {@code byteCount} bytes, and returns the
	 * number of bytes skipped.
	 */
	@Override
	public long skip(long byteCount) throws IOException
	{
		// Skipping a negative number of bytes is not allowed.
		if (byteCount < 0)
		{
			throw new IOException();
		}

		// Lazily allocate the skip buffer.
		if (skipBuf == null)
		{
			skipBuf = new byte[512];
		}

		int total = 0;
		int count;
		// The counters are int, so one call skips at most Integer.MAX_VALUE bytes;
		// skip(5000000000L) returns no more than 2147483647.
		int toSkip = (int) Math.min(byteCount, Integer.MAX_VALUE);
		while (total < toSkip)
		{
			count = read(skipBuf, 0, toSkip - total > skipBuf.length?skipBuf.length:toSkip - total);
			if (count < 0)
			{
				isEof = true;
				break;
			}
			total += count;
		}

		return total;
	}

	/**
	 * This method calls {@link #fill()} as needed. So technically, it may block
	 * on the underlying InputStream.
	 */
	@Override
	public int read(byte[] buffer, int off, int nbytes) throws IOException
	{
		int count;
		while (true)
		{
			// Checked before needsInput so that once the decompressor is finished the wrapped
			// stream is never read again.
			if (decompressor.finished())
			{
				isEof = true;
				return -1;
			}

			if (decompressor.needsInput())
			{
				fill();
			}

			// A zero result means the decompressor needs more input, so the loop feeds it again.
			// The method returns only a positive count or -1.
			if ((count = decompressor.decompress(buffer, off, nbytes)) != 0)
			{
				break;
			}
		}

		return count;
	}

}
