/*
 * Negotiates compressed HTTP responses and undoes the compression. As a request interceptor it
 * offers gzip and deflate unless an Accept-Encoding header is already set. As a response
 * interceptor it replaces a body whose Content-Encoding names gzip or deflate with a wrapper that
 * decompresses the stream as it is read.
 */
package com.jalbevia.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

public class HttpCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

	private static final String ACCEPT_HEADER = "Accept-Encoding";
	private static final String ACCEPTED_ENCODINGS = "gzip, deflate";

	private static final String ENC_GZIP = "gzip";
	private static final String ENC_DEFLATE = "deflate";

	/**
	 * A header the caller has already set is kept, so a request can ask for other encodings or for
	 * none.
	 */
	public void process(final HttpRequest req, final HttpContext context) throws HttpException, IOException {
		if(!req.containsHeader(ACCEPT_HEADER)) {
			req.addHeader(ACCEPT_HEADER, ACCEPTED_ENCODINGS);
		}
	}

	public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
		HttpEntity entity = response.getEntity();
		Header h = entity == null ? null : entity.getContentEncoding();
		// Responses without a body or without a Content-Encoding header are left as they are.
		if(h == null) return;
		HeaderElement[] codecs = h.getElements();
		for (HeaderElement codec : codecs) {
			// Matching ignores case, so "GZIP" counts as gzip; any other encoding leaves the
			// entity unchanged.
			String encoding = codec.getName().toLowerCase();
			if(encoding.equals(ENC_GZIP) || encoding.equals(ENC_DEFLATE)) {
				// Each match wraps the original entity, not the previous wrapper, so when several
				// elements match, the last one decides the decoder.
				DecompressingEntity decompEntity = new DecompressingEntity(entity, encoding);
				response.setEntity(decompEntity);
			}
		}
	}

	private class DecompressingEntity extends HttpEntityWrapper {

		private String encoding;

		public DecompressingEntity(HttpEntity wrapped, String encoding) {
			super(wrapped);
			this.encoding = encoding;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// Each call wraps a fresh stream from the wrapped entity, and decompression happens
			// only as the caller reads.
			InputStream wrappedInput = wrappedEntity.getContent();
			if(encoding.equals(ENC_GZIP)) {
				wrappedInput = new GZIPInputStream(wrappedInput);
			} else if(encoding.equals(ENC_DEFLATE)) {
				// InflaterInputStream with its default inflater expects zlib-wrapped deflate data.
				wrappedInput = new InflaterInputStream(wrappedInput);
			}
			return wrappedInput;
		}

		@Override
		public long getContentLength() {
			if(encoding.equals(ENC_GZIP) || encoding.equals(ENC_DEFLATE)) {
				// The decompressed size isn't known in advance, so -1 reports an unknown length.
				return -1;
			}
			return wrappedEntity.getContentLength();
		}
	}

}
