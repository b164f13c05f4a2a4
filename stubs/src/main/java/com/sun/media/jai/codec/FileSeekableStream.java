/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): a SeekableStream over a
 * RandomAccessFile.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Unlike JAI's class, which caches pages of the file, each read here goes straight to the file.
 */
public class FileSeekableStream extends SeekableStream {

	private final RandomAccessFile file;

	public FileSeekableStream(RandomAccessFile file) {
		this.file = file;
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	@Override
	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
