/*
 * Builds list rows for a sharing screen from two kinds of items. Accounts already linked show the
 * service, the account name and a share checkbox. Services that can still be linked show a logo
 * or, when no logo is available, a text fallback. Toggling a checkbox writes 1 or 0 into that
 * item's share field and then calls the optional listener so the screen can react.
 * getShareInfoList later collects the linked items, which carry whatever choices the user made.
 */
package com.jalbevia.rangefinder.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevia.clientplz.data.IShareableAccountItem;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.ShareInfoData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.rangefinder.R;

import java.util.ArrayList;
import java.util.List;

public class ShareInfoArrayAdapter extends ArrayAdapter<IShareableAccountItem>
{
	public static final String TAG = "ShareInfoArrayAdapter";
	
    private LayoutInflater inflater;
    /**
     * Layout inflated for new rows; it must contain the views for both row kinds, since getView
     * only toggles their visibility.
     */
    private int resourceID;
    
    /**
     * Null until setListener is called; checkbox changes still update the item's share flag
     * without it.
     */
    private ShareInfoArrayAdapterListener listener;

    public ShareInfoArrayAdapter(Context context, int textViewResourceId, List<IShareableAccountItem> objects)
    {
    	super(context, textViewResourceId, objects);
    	
    	resourceID = textViewResourceId;
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	listener = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	// Recycled rows are reused as they are, so each branch below resets the visibilities that
    	// a previous item may have changed.
    	if (convertView == null)
    	{
    		convertView = inflater.inflate(resourceID, parent, false);
    	}
    	
    	View linkedLayout = convertView.findViewById(R.id.ShareListItemLinkedAccountLayout);
    	View linkableLayout = convertView.findViewById(R.id.ShareListLinkableAccountLayout);
    	
    	IShareableAccountItem shareable = this.getItem(position);
    	
    	// Any item that is not a ShareInfoData is cast to SharingServicesData below, so the list
    	// must hold only these two types.
    	if (shareable instanceof ShareInfoData)
    	{
    		linkedLayout.setVisibility(View.VISIBLE);
    		linkableLayout.setVisibility(View.GONE);
    		convertView.findViewById(R.id.ShareListLinkableAccountImagelessLayout).setVisibility(View.GONE);
    		
    		TextView serviceTextView = (TextView)convertView.findViewById(R.id.ShareListItemServiceTextView);
    		TextView accountTextView = (TextView)convertView.findViewById(R.id.ShareListItemAccountTextView);
    		CheckBox shareCheckBox = (CheckBox)convertView.findViewById(R.id.ShareListItemCheckBox);
    		
    		// The old listener is removed before setChecked; otherwise a recycled row's listener,
    		// bound to the previous item, would fire, overwrite that item's share flag and notify
    		// the listener of a change the user never made.
    		shareCheckBox.setOnCheckedChangeListener(null);
    		
    		final ShareInfoData shareInfoData = (ShareInfoData)shareable;
    		final LinkedAccountData linkedAccount = shareInfoData.linkedAccount;
    		
    		serviceTextView.setText(linkedAccount.serviceDescription);
    		accountTextView.setText(linkedAccount.displayName);
    		// share is an int flag: 1 shows checked, and any other value shows unchecked.
    		shareCheckBox.setChecked(shareInfoData.share == 1);
    		
    		shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    		{
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    			{
    				Log.d(TAG, "Check Changed");
    				
    				shareInfoData.share = isChecked ? 1 : 0;
    				
    				if (ShareInfoArrayAdapter.this.listener != null)
    					ShareInfoArrayAdapter.this.listener.onSharingChoiceChanged();
    			}
    		});
    	}
    	else
    	{
    		linkedLayout.setVisibility(View.GONE);
    		
    		SharingServicesData linkableAccount = (SharingServicesData)shareable;
    		
    		ImageView imageView = (ImageView)convertView.findViewById(R.id.ShareListLinkableAccountImage);
    		View imagelessLayout = convertView.findViewById(R.id.ShareListLinkableAccountImagelessLayout);
    		
    		// The logo decides the layout: with a bitmap only the image layout shows; with null
    		// the imageless layout shows the service type and a fixed subtext.
    		Bitmap logo = linkableAccount.getLogo(this.getContext());
    		
    		if (logo != null)
    		{
    			imagelessLayout.setVisibility(View.GONE);
    			linkableLayout.setVisibility(View.VISIBLE);
    			
    			imageView.setImageBitmap(logo);
    		}
    		else
    		{
    			imagelessLayout.setVisibility(View.VISIBLE);
    			linkableLayout.setVisibility(View.GONE);
    			
    			TextView textView = (TextView)convertView.findViewById(R.id.ShareListLinkableAccountText);
    			TextView subtextView = (TextView)convertView.findViewById(R.id.ShareListLinkableAccountSubtext);
    		
    			textView.setText(linkableAccount.getServiceType());
    			subtextView.setText(this.getContext().getString(R.string.share_list_imageless_subtext));
    		}
    	}

    	return convertView;
    }
    
    
    public interface ShareInfoArrayAdapterListener
    {
    	public void onSharingChoiceChanged();
    }
    
    
    public ShareInfoArrayAdapterListener getListener()
	{
		return this.listener;
	}
    
    public void setListener(ShareInfoArrayAdapterListener listener)
	{
		this.listener = listener;
	}
    
    
    /**
     * Walks all items in adapter order and keeps only the linked ones, returning the same objects
     * the checkboxes update, so their share values reflect the user's current choices; linkable
     * services are skipped, and an empty adapter yields an empty list.
     */
    public ArrayList<ShareInfoData> getShareInfoList()
    {
    	int entries = this.getCount();
    	ArrayList<ShareInfoData> list = new ArrayList<ShareInfoData>();
    	
    	for (int i = 0; i < entries; i++)
    	{
    		IShareableAccountItem item = this.getItem(i);
    		
    		if (item instanceof ShareInfoData)
    		{
    			list.add((ShareInfoData)item);
    		}
    	}
    	
    	return list;
    }
}
