package com.aviary.android.feather.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilitiy class used to retrieve resource from another package.
 * 
 * 
 */
public class ResourceManager
{
	/** The m resources. */
	private Resources mResources;

	/** The m package name. */
	private String mPackageName;

	/** The m package manager. */
	private PackageManager mPackageManager;

	/** The m context. */
	private Context mContext;

	/**
	 * Instantiates a new resource manager.
	 * 
	 * @param context
	 *           the context
	 * @param applicationInfo
	 *           the application info
	 * @throws PackageManager.NameNotFoundException
	 *            the name not found exception
	 */
	public ResourceManager( Context context, ApplicationInfo applicationInfo ) throws PackageManager.NameNotFoundException
	{
		mContext = context;
		setPackageName( applicationInfo.packageName );
	}

	/**
	 * Instantiates a new resource manager.
	 * 
	 * @param context
	 *           the context
	 * @param packagename
	 *           the packagename
	 * @throws PackageManager.NameNotFoundException
	 *            the name not found exception
	 */
	public ResourceManager( Context context, String packagename ) throws PackageManager.NameNotFoundException
	{
		mContext = context;
		setPackageName( packagename );
	}

	/**
	 * Sets the package name.
	 * 
	 * @param value
	 *           the new package name
	 * @throws PackageManager.NameNotFoundException
	 *            the name not found exception
	 */
	private void setPackageName( String value ) throws PackageManager.NameNotFoundException
	{
		// Every lookup in this class resolves against this package's Resources, not the caller's
		// context. An unknown package throws NameNotFoundException, so the constructor fails.
		mPackageManager = mContext.getPackageManager();
		PackageInfo applicationPackage = mPackageManager.getPackageInfo( value, PackageManager.GET_META_DATA );
		mResources = mPackageManager.getResourcesForApplication( applicationPackage.applicationInfo );
		// Assigned last, so the name is only stored once its resources have been resolved.
		mPackageName = value;
	}

	/**
	 * Gets the package name.
	 * 
	 * @return the package name
	 */
	public String getPackageName()
	{
		return mPackageName;
	}

	/**
	 * Gets the resources.
	 * 
	 * @return the resources
	 */
	public Resources getResources()
	{
		return mResources;
	}

	/**
	 * List assets.
	 * 
	 * @param path
	 *           the path
	 * @return the string[]
	 */
	public String[] listAssets( String path )
	{
		String[] list = null;
		try
		{
			// An I/O failure returns null instead of throwing, so callers must handle both null
			// and an empty array.
			list = mResources.getAssets().list( path );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Open asset.
	 * 
	 * @param name
	 *           the name
	 * @return the input stream
	 * @throws IOException
	 *            Signals that an I/O exception has occurred.
	 */
	public InputStream openAsset( String name ) throws IOException
	{
		return mResources.getAssets().open( name );
	}

	/**
	 * Return the drawable resource with the given android name.
	 * 
	 * @param name
	 *           the name
	 * @return the drawable
	 */
	public Drawable getDrawable( String name )
	{
		// getIdentifier returns 0 when no resource matches. Id 0 becomes null here rather than
		// reaching getDrawable.
		int res_id = mResources.getIdentifier( name, "drawable", mPackageName );
		return res_id == 0 ? null : mResources.getDrawable( res_id );
	}

	/**
	 * Return the drawable with the given R.drawable.xxxxxx resource id.
	 * 
	 * @param resId
	 *           the res id
	 * @return the drawable
	 */
	public Drawable getDrawable( int resId )
	{
		// No name lookup: resId must come from the other package's resource table, not the
		// caller's R class. An unknown id throws Resources.NotFoundException.
		return mResources.getDrawable( resId );
	}

	/**
	 * Return the ColorStateList resource with the given AndroidName.
	 * 
	 * @param name
	 *           the name
	 * @return the color state list
	 */
	public ColorStateList getColorStateList( String name )
	{
		int res_id = mResources.getIdentifier( name, "color", mPackageName );
		return res_id == 0 ? null : mResources.getColorStateList( res_id );
	}

	/**
	 * Returns defaultValue when the package has no color with that name.
	 */
	public int getColor( final String name, final int defaultValue )
	{
		int res_id = mResources.getIdentifier( name, "color", mPackageName );
		if ( res_id != 0 )
		{
			return mResources.getColor( res_id );
		}
		return defaultValue;
	}

	/**
	 * Gets the dimension.
	 * 
	 * @param name
	 *           the name
	 * @return the dimension
	 */
	public float getDimension( String name )
	{
		// The name must exist. Unlike the other lookups there is no fallback, and id 0 makes
		// getDimension throw Resources.NotFoundException.
		int res_id = mResources.getIdentifier( name, "dimen", mPackageName );
		return mResources.getDimension( res_id );
	}

	/**
	 * Gets the integer.
	 * 
	 * @param name
	 *           the name
	 * @param defaultValue
	 *           the default value
	 * @return the integer
	 */
	public int getInteger( String name, int defaultValue )
	{
		int res_id = mResources.getIdentifier( name, "integer", mPackageName );
		if ( res_id != 0 )
		{
			return mResources.getInteger( res_id );
		}
		return defaultValue;
	}

	/**
	 * Gets the string.
	 * 
	 * @param name
	 *           the name
	 * @param defaultValue
	 *           the default value
	 * @return the string
	 */
	public CharSequence getString( String name, CharSequence defaultValue )
	{
		// getIdentifier searches mPackageName, the same package as the other lookups.
		int res_id = getIdentifier( name, "string" );
		if ( res_id != 0 )
		{
			return mResources.getString( res_id );
		}
		return defaultValue;
	}

	/**
	 * Gets the padding.
	 * 
	 * @param name
	 *           the name
	 * @return the padding
	 */
	public int[] getPadding( String name )
	{
		// Builds four names by suffix, e.g. "panel" gives panelLeft, panelTop, panelRight and
		// panelBottom. Any missing one counts as 0. The array order is left, top, right, bottom.
		return new int[] {
				getInteger( name + "Left", 0 ),
				getInteger( name + "Top", 0 ),
				getInteger( name + "Right", 0 ),
				getInteger( name + "Bottom", 0 ), 
		};
	}

	/**
	 * Return the layout resource Xml parser.
	 * 
	 * @param name
	 *           the name
	 * @return the layout
	 */
	public XmlResourceParser getLayout( String name )
	{
		int res_id = mResources.getIdentifier( name, "layout", mPackageName );
		// The caller owns the returned parser and should close it when done.
		return res_id == 0 ? null : mResources.getLayout( res_id );
	}

	/**
	 * Gets the identifier.
	 * 
	 * @param name
	 *           the name
	 * @param type
	 *           the type
	 * @return the identifier
	 */
	public int getIdentifier( String name, String type )
	{
		return mResources.getIdentifier( name, type, mPackageName );
	}

	/**
	 * Gets the identifier of an "id" resource.
	 * 
	 * @param name
	 *           the name
	 * @return the identifier
	 */
	public int getIdentifier( String name )
	{
		// Looks up an "id" resource, such as a view id declared in the other package's layouts.
		return mResources.getIdentifier( name, "id", mPackageName );
	}
}
