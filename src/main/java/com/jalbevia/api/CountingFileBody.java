/*
 * Streams a file's bytes into a multipart request body while reporting upload progress. The mime
 * type, charset, length, filename and file all come from a wrapped FileBody, but this class writes
 * the bytes itself. writeTo reads the file in 4096-byte chunks and pushes each one through a
 * CountingOutputStream. That stream forwards the chunk, then tells the progress handler the chunk
 * size, the running total and the expected length.
 */
package com.jalbevia.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class CountingFileBody extends AbstractContentBody {

	public static interface ProgressListener {
		void transferred(long num);
	}

	private final FileBody delegate;
	private final ApiEngineProgressHandler progressHandler;

	public CountingFileBody(FileBody delegate, ApiEngineProgressHandler progressHandler) {
		super(delegate.getMimeType());
		this.delegate = delegate;
		this.progressHandler = progressHandler;
	}

	/**
	 * The mode argument is ignored, so both overloads write the same bytes.
	 */
	@Deprecated
	public void writeTo(final OutputStream out, int mode) throws IOException {
		writeTo(out);
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if(out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		// A new counter is made on each call, so each write of this body starts its total at zero.
		CountingOutputStream countingOutputStream = new CountingOutputStream(out, getContentLength(), progressHandler);

		// Only this input stream is closed here; the caller's output stream is left open.
		InputStream in = new FileInputStream(this.delegate.getFile());
		try {
			byte[] tmp = new byte[4096];
			int l;
			while((l = in.read(tmp)) != -1) {
				countingOutputStream.write(tmp, 0, l);
			}
			countingOutputStream.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * Reports binary transfer encoding whatever the wrapped body would report.
	 */
	public String getTransferEncoding() {
		return "binary";
	}

	public String getCharset() {
		return delegate.getCharset();
	}

	public long getContentLength() {
		return delegate.getContentLength();
	}

	public String getFilename() {
		return delegate.getFilename();
	}

	public File getFile() {
		return delegate.getFile();
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ApiEngineProgressHandler progressHandler;
		private long transferred;
		/**
		 * Content length taken from the wrapped FileBody when writing starts; it is passed to the
		 * handler unchanged with every report.
		 */
		private long expectedLength;

		public CountingOutputStream(final OutputStream out, long expectedLength, final ApiEngineProgressHandler progressHandler) {
			super(out);
			this.progressHandler = progressHandler;
			this.transferred = 0;
			this.expectedLength = expectedLength;
		}

		/**
		 * Progress is reported only after the underlying write returns, so a write that throws is
		 * neither counted nor reported. For example, a 10000-byte file gives reports of 4096, 4096
		 * and 1808 bytes, with totals of 4096, 8192 and 10000.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			this.progressHandler.handleProgress(ApiEngineProgressHandler.ProgressDirection.Send, len, this.transferred, expectedLength);
		}

		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.progressHandler.handleProgress(ApiEngineProgressHandler.ProgressDirection.Send, 1, this.transferred, expectedLength);
		}
	}

}
