package com.sap.twogoandroid.content;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the wrapped stream and the time from its creation to the latest read.
 */
public class ProgressInputStream extends FilterInputStream {
	private final long mStart = System.currentTimeMillis();
	private long mLastRead = mStart;
	private long mBytesRead;

	public ProgressInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		count(b == -1 ? 0 : 1);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int n = super.read(buffer, offset, length);
		count(n > 0 ? n : 0);
		return n;
	}

	private void count(int bytes) {
		mBytesRead += bytes;
		mLastRead = System.currentTimeMillis();
	}

	public long getBytesRead() {
		return mBytesRead;
	}

	public long getDurationMills() {
		return mLastRead - mStart;
	}
}
