/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): an InputStream that can
 * seek and tell its position.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream {

	public abstract void seek(long pos) throws IOException;

	public abstract long getFilePointer() throws IOException;

	/**
	 * Reads the whole stream into memory, so the result can always seek backwards; closing the
	 * result closes the wrapped stream.
	 */
	public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) throws IOException {
		// canCanSeekBackwards is ignored in this stub, which always reads the whole stream into
		// memory. JAI instead gives a forward-only stream when it is false.
		return new MemorySeekableStream(is);
	}

	private static class MemorySeekableStream extends SeekableStream {

		private final InputStream source;

		private final byte[] data;

		private int pos;

		MemorySeekableStream(InputStream source) throws IOException {
			this.source = source;
			this.data = source.readAllBytes();
		}

		@Override
		public void close() throws IOException {
			source.close();
		}

		@Override
		public int read() {
			return pos < data.length ? data[pos++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			if (len == 0) {
				return 0;
			}
			if (pos >= data.length) {
				return -1;
			}
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public void seek(long newPos) {
			pos = (int) newPos;
		}

		@Override
		public long getFilePointer() {
			return pos;
		}
	}
}
