/*
 * Builds one shared Apache HttpClient with a thread-safe connection pool and a fixed thread pool,
 * then turns each dispatch call into a runnable of the matching kind (multipart, form post, JSON
 * post or get) tagged with a fresh request ID. Each runnable is put in requestRunnableMap under
 * runnablesLock before it reaches an executor. When it finishes, runnableCompleteHandler removes
 * it and signals emptyCondition once the map is empty, which is what waitForEmpty blocks on.
 * shutDown aborts every runnable still in the map, restart clears that state, and terminate also
 * stops the thread pool and the connection manager.
 */
package com.jalbevia.api;

import android.util.Log;

import com.jalbevia.api.auth.AuthCredentials;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class ApiEngine {

	public static final String TAG = "ApiEngine";

	public static final long REQUEST_ID_ERROR = -1;
	
	private DefaultHttpClient httpClient;
	
	private ExecutorService defaultExecutor;
	
	/**
	 * Read and bumped only inside the synchronized nextRequestID, so IDs start at 0 and rise by
	 * one per dispatch.
	 */
	private long nextRequestID = 0;

	/**
	 * Handed to every runnable the engine creates; removal runs under runnablesLock because pool
	 * threads and callers touch the same HashMap.
	 */
	private MethodRunnable.IRunnableCompleteHandler runnableCompleteHandler = new MethodRunnable.IRunnableCompleteHandler() {
		@Override
		public void onRunnableComplete(MethodRunnable runnable) {
			runnablesLock.lock();
			try {
				requestRunnableMap.remove(runnable.getRequestID());
				
				if (requestRunnableMap.isEmpty()) {
					emptyCondition.signalAll();
				}
			} finally {
				runnablesLock.unlock();
			}
		}
	};
	
	private ReentrantLock runnablesLock = new ReentrantLock();

	/**
	 * Tied to runnablesLock, so await in waitForEmpty releases the lock while it sleeps and lets
	 * completing runnables get in.
	 */
	private Condition emptyCondition = runnablesLock.newCondition();

	private Map<Long, MethodRunnable> requestRunnableMap = new HashMap<Long, MethodRunnable>();
    
    /**
     * Set by shutDown and cleared by restart; dispatch reads it to abort new runnables while shut
     * down.
     */
    private boolean isShutdown = false;

	public ApiEngine(int maxConnections, final int maxConnectionsPerRoute, int maxThreads, String userAgent, long connectionTimeout) {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		// Every route gets the same cap, whatever its host or scheme.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			@Override
			public int getMaxForRoute(HttpRoute route) {
				return maxConnectionsPerRoute;
			}
		});
		// Time in milliseconds to wait for a free pooled connection once the limits above are
		// reached.
		ConnManagerParams.setTimeout(params, connectionTimeout);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
	    params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	    
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    
	    // The thread-safe manager is what lets the pool threads share the single httpClient at
	    // once.
	    ClientConnectionManager connMan = new ThreadSafeClientConnManager(params, schemeRegistry);
	    
	    httpClient = new DefaultHttpClient(connMan, params);
	    
	    // enable gzip auto-decoding
	    HttpCompressionInterceptor ci = new HttpCompressionInterceptor();
	    // The same interceptor is registered on both the request and the response side.
	    httpClient.addRequestInterceptor(ci);
	    httpClient.addResponseInterceptor(ci);
	    
	    // accept-language header
	    HttpAcceptLanguageInterceptor ali = new HttpAcceptLanguageInterceptor();
	    httpClient.addRequestInterceptor(ali);
	    
	    defaultExecutor = Executors.newFixedThreadPool(maxThreads);
		
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * A null executor means the default pool; while shut down, the runnable is aborted first but
	 * still handed to the executor.
	 */
	private void dispatch(ExecutorService executor, MethodRunnable runnable) {
		if (executor == null) {
			executor = defaultExecutor;
		}
		
        if ( this.isShutdown ) {
            runnable.abort();
        }

		executor.execute(runnable);
	}

	/**
	 * Plain runnables skip the ID map, so waitForEmpty and shutDown do not see them.
	 */
	public void dispatchRunnable(Runnable runnable) {
		defaultExecutor.execute(runnable);
	}
	
	/**
	 * Post-increment returns the old value: the first call returns 0 and leaves 1.
	 */
	synchronized public long nextRequestID() {
		return nextRequestID++;
	}
    
    /**
     * The flag is set before the sweep so dispatches racing with it are aborted too; aborted
     * runnables stay in the map until their completion handler removes them.
     */
    public void shutDown() {
        this.isShutdown = true;
        this.runnablesLock.lock();
	    try {
            Iterator<MethodRunnable> runnableIterator = requestRunnableMap.values().iterator();
            while (runnableIterator.hasNext()) {
                runnableIterator.next().abort();
            }
        } finally {
            this.runnablesLock.unlock();
        }
    }

	/**
	 * Returns at once if nothing is pending; an interrupt ends the wait early, with the stack
	 * trace printed and not rethrown.
	 */
	public void waitForEmpty() {

		long startTime = System.currentTimeMillis();

		runnablesLock.lock();

		try {

			while (!this.requestRunnableMap.isEmpty()) {
				this.emptyCondition.await();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			runnablesLock.unlock();
		}

		long endTime = System.currentTimeMillis();

		Log.d(TAG, "waitForEmpty completed in " + (endTime - startTime) + "ms");

	}
    
    public void restart() {
        // Dispatches after this point are no longer aborted.
        this.isShutdown = false;
        // An aborted request can leave a shut-down connection in the pool; none is kept for the
        // next request.
        httpClient.getConnectionManager().closeExpiredConnections();
        httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }

	public void terminate() {
		// Aborts pending runnables before the map is cleared, while they can still be found.
		this.shutDown();
		
		runnablesLock.lock();
		try {
			requestRunnableMap.clear();
		} finally {
			runnablesLock.unlock();
		}
		
		// Already queued tasks may still run, but the default pool accepts no new ones after this.
		defaultExecutor.shutdown();
		
		// http client shutdown
		httpClient.getConnectionManager().shutdown();
	}
	
	/**
	 * Called before dispatch so a fast runnable cannot complete and try to remove its entry before
	 * it exists, which would leave a stale entry that waitForEmpty waits on.
	 */
	private void mapRunnable(long requestID, MethodRunnable runnable) {
		
		runnablesLock.lock();
		
		try {
			requestRunnableMap.put(requestID, runnable);
		} finally {
			runnablesLock.unlock();
		}
	}

	public long dispatchMultipart(
			ApiSpec apiSpec,
	        String methodName,
	        HashMap<String, ContentBody> args,
			AuthCredentials authCreds,
			ExecutorService executor,
			ApiEngineProgressHandler progressHandler) {
		
		// The ID is returned at once, before the request has run.
		long req = this.nextRequestID();
		
		MultipartMethodRunnable runnable = new MultipartMethodRunnable(
				req, apiSpec, methodName, args, authCreds, httpClient, progressHandler, runnableCompleteHandler);
		
		this.mapRunnable(req, runnable);
		
		this.dispatch(executor, runnable);
		
		return req;
	}
	
	public long dispatchPost(
			ApiSpec apiSpec,
	        String methodName,
	        HashMap<String, String> args,
			AuthCredentials authCreds,
			ExecutorService executor,
			ApiEngineProgressHandler progressHandler) {
		
		long req = this.nextRequestID();
		
		PostMethodRunnable runnable = new PostMethodRunnable(
				req, apiSpec, methodName, args, authCreds, httpClient, progressHandler, runnableCompleteHandler);
		
		this.mapRunnable(req, runnable);
		
		this.dispatch(executor, runnable);
		
		return req;
	}
	
	public long dispatchPostJson(
			ApiSpec apiSpec,
	        String methodName,
	        JSONObject jsonObject,
			AuthCredentials authCreds,
			ExecutorService executor,
			ApiEngineProgressHandler progressHandler) {
		
		long req = this.nextRequestID();
		
		PostJsonMethodRunnable runnable = new PostJsonMethodRunnable(
				req, apiSpec, methodName, jsonObject, authCreds, httpClient, progressHandler, runnableCompleteHandler);
		
		this.mapRunnable(req, runnable);
		
		this.dispatch(executor, runnable);
		
		return req;
	}
	
	public long dispatchGet(
			ApiSpec apiSpec,
	        String methodName,
			AuthCredentials authCreds,
			ExecutorService executor,
			ApiEngineProgressHandler progressHandler) {
		// A null args map stands for a get with no parameters.
		return this.dispatchGet(apiSpec, methodName, null, authCreds, executor, progressHandler);
	}

	public long dispatchGet(
			ApiSpec apiSpec,
	        String methodName,
	        HashMap<String, String> args,
			AuthCredentials authCreds,
			ExecutorService executor,
			ApiEngineProgressHandler progressHandler) {
		
		long req = this.nextRequestID();
		
		GetMethodRunnable runnable = new GetMethodRunnable(
				req, apiSpec, methodName, args, authCreds, httpClient, progressHandler, runnableCompleteHandler);
		
		this.mapRunnable(req, runnable);
		
		this.dispatch(executor, runnable);
		
		return req;
	}
}
