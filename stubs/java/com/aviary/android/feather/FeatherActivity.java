package com.aviary.android.feather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Aviary photo editor's FeatherActivity, which offers no tools: it shows the
 * image of the intent's data (a file Uri) with Save (android.R.id.button1) and Cancel
 * (android.R.id.button2). Save writes the image to the "output" file Uri as JPEG at
 * "output-quality" and returns RESULT_OK; Cancel or Back returns RESULT_CANCELED.
 */
public class FeatherActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FeatherActivity";

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmap = BitmapFactory.decodeFile(getIntent().getData().getPath());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(bitmap);
		layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		addButton(layout, android.R.id.button1, android.R.string.ok).setEnabled(bitmap != null);
		addButton(layout, android.R.id.button2, android.R.string.cancel);
		setContentView(layout);
	}

	private Button addButton(LinearLayout layout, int id, int text) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
		return button;
	}

	public void onClick(View v) {
		if (v.getId() == android.R.id.button1) {
			try {
				OutputStream out = new FileOutputStream(((Uri) getIntent().getParcelableExtra("output")).getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("output-quality", 90), out);
				out.close();
				setResult(RESULT_OK);
			} catch (Exception e) {
				Log.e(TAG, "save", e);
			}
		}
		finish();
	}
}
