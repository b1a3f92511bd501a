/*
 * Builds a themed tour dialog from a caller-chosen layout. The nested Builder collects a title,
 * the close-button text and listener, and a layout resource. create() inflates that layout into a
 * dialog styled with TourDialog, fills its TourTitleTextView and OkButton, and wires the button to
 * the listener. The layout must contain both view IDs, and setLayout must be called before create.
 */
package com.jalbevia.rangefinder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PlzTourDialog extends Dialog {


	public PlzTourDialog( Context context, int theme ) {
		super(context, theme);
	}
	
	public static class Builder {
	 private Context context;
	 private String closeButtonText;
	 private int layoutXml;
	 private String tourTitle;
	 DialogInterface.OnClickListener closeButtonClickListener;

	 public Builder(Context context) {
	   this.context = context;
	 }

	 public Builder setTourTitle( String theTitle ) {
	     this.tourTitle = theTitle;
	     return this;
	 }
	 
	 public Builder setCloseButton(int title,
	     DialogInterface.OnClickListener listener) {
	   // Resolves the string resource now, so the context must be set, which the constructor does.
	   this.closeButtonText = (String)context.getText(title);
	   this.closeButtonClickListener = listener;
	   return this;
	 }
	 
	 public Builder setCloseButton(String text,
		     DialogInterface.OnClickListener listener) {
		   this.closeButtonText = text;
		   this.closeButtonClickListener = listener;
		   return this;
	 }

	 public Builder setLayout( int layout ) {
		 layoutXml = layout;
		 return this;
	 }
	 
	 public PlzTourDialog create() {
	   LayoutInflater inflater = (LayoutInflater) context
	     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   final PlzTourDialog dialog = new PlzTourDialog(context, R.style.TourDialog);
	   View layout = inflater.inflate(layoutXml, null);
	   dialog.addContentView(layout, new ViewGroup.LayoutParams(
	     ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
     
	   // set the dialog title
	   ((TextView)layout.findViewById(R.id.TourTitleTextView)).setText(tourTitle);
	   
	  // set the close button text
	   ((Button)layout.findViewById(R.id.OkButton)).setText(closeButtonText);
	   // Without a listener the button gets no click handler, and nothing here dismisses the
	   // dialog.
	   if (closeButtonClickListener != null) {
		   layout.findViewById(R.id.OkButton).setOnClickListener(new View.OnClickListener() {
			   public void onClick(View v) {
				   // The listener receives the dialog itself and BUTTON_POSITIVE, so it can
				   // dismiss the dialog.
				   closeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			   }
		   });
	   }

	   dialog.setContentView(layout);
	   return dialog;
	 }
	}
}
