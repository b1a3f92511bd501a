package com.jalbevia.clientplz.data;

/**
 * A runnable that processes image data; the result is returned by getImageData().
 */

public interface IImageLoaderRunnable extends Runnable {
    /**
     * Read this after run() has finished, since the result comes from that run.
     */
    public byte[] getImageData();
}
