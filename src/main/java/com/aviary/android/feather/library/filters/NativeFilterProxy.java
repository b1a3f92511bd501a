package com.aviary.android.feather.library.filters;

import android.graphics.Bitmap;

import com.aviary.android.feather.library.log.LoggerFactory;
import com.aviary.android.feather.library.moa.Action;
import com.aviary.android.feather.library.moa.ActionListEncoder;
import com.aviary.android.feather.library.moa.Moa;

import org.json.JSONException;

/**
 * The Class NativeFilterProxy.
 */
public class NativeFilterProxy
{

	/** The logger. */
	private static LoggerFactory.Logger logger = LoggerFactory.getLogger( NativeFilterProxy.class.getSimpleName(),
			LoggerFactory.LoggerType.ConsoleLoggerType );

	/**
	 * Inits the native filter library.
	 * 
	 * @param appname
	 *           the appname
	 */
	public static void init( String appname )
	{
		// Forwards the app name to Moa; every executeAction overload below runs its action through
		// Moa.
		Moa.init( appname );
	}

	/**
	 * Execute action.
	 * 
	 * @param type
	 *           the type
	 * @param in
	 *           the in
	 * @return the bitmap
	 * @throws JSONException
	 *            the jSON exception
	 */
	public static Bitmap executeAction( String type, final Bitmap in ) throws JSONException
	{
		// Declares the bitmap's own size as the image size. A null bitmap throws
		// NullPointerException here.
		return executeAction( type, in, in.getWidth(), in.getHeight() );
	}

	/**
	 * Execute action.
	 * 
	 * @param type
	 *           the type
	 * @param in
	 *           the in
	 * @param width
	 *           the width
	 * @param height
	 *           the height
	 * @return the bitmap
	 * @throws JSONException
	 *            the jSON exception
	 */
	public static Bitmap executeAction( String type, final Bitmap in, int width, int height ) throws JSONException
	{
		Action action = new Action( type );
		return executeAction( action, in, width, height );
	}

	/**
	 * Execute action.
	 * 
	 * @param action
	 *           the action
	 * @param in
	 *           the in
	 * @return the bitmap
	 * @throws JSONException
	 *            the jSON exception
	 */
	public static Bitmap executeAction( Action action, final Bitmap in ) throws JSONException
	{
		return executeAction( action, in, in.getWidth(), in.getHeight() );
	}

	/**
	 * Execute action.
	 * 
	 * @param action
	 *           the action
	 * @param in
	 *           the in
	 * @param width
	 *           the width
	 * @param height
	 *           the height
	 * @return the bitmap
	 * @throws JSONException
	 *            the jSON exception
	 */
	public static Bitmap executeAction( Action action, final Bitmap in, int width, int height )
			throws JSONException
	{
		// Encodes a one-action list whose metadata carries width and height, then applies it to
		// in. Returns null if encoding yields null; otherwise returns whatever bitmap Moa leaves
		// in the result.
		logger.info( "executeAction", action.getType() );

		Bitmap bitmap = null;
		String string = null;
		ActionListEncoder encoder = null;

		encoder = new ActionListEncoder();
		// These values need not match in's real dimensions; only the overloads without width and
		// height take them from the bitmap.
		encoder.metadata.setImageSize( width, height );
		encoder.addAction( action );

		try
		{
			string = encoder.encode();
		}
		catch ( JSONException e )
		{
			throw e;
		}

		// A null encoding skips Moa entirely and the method returns null.
		if ( null != string )
		{
			Moa.Result result = new Moa.Result();
			Moa.applyActions( string, in, result );
			bitmap = result.bitmap;
		}

		return bitmap;
	}

}
