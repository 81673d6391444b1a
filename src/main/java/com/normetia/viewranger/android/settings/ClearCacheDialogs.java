/*
 * Asks the user how many days to pass to the map cache clear, then asks for confirmation before
 * calling clearMapCache. showDialog builds a scrollable form with a numeric field preset to "0".
 * Its OK button parses the text, stores it in mCacheDays and opens the confirm dialog. The confirm
 * dialog's OK button reads mCacheDays back, so that field carries the value from one dialog to the
 * other.
 */
package com.normetia.viewranger.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;

import java.text.NumberFormat;
import java.text.ParseException;

public class ClearCacheDialogs {
	/**
	 * Context used for every dialog, view and toast.
	 */
	private Context mContext;
	private int mCacheDays = 0; 
	public ClearCacheDialogs(Context context)
	{
		mContext = context;
		
	}
	public void showDialog()
	{
		
		
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.VERTICAL);
		
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView label = new TextView(mContext);
		label.setText(R.string.cache_days_message);
		l.addView(label, params);
		
		final EditText days = new EditText(mContext);
		days.setText("0");
		days.setInputType(InputType.TYPE_CLASS_NUMBER);
		l.addView(days, params);
		
		ScrollView sv = new ScrollView(mContext);
		sv.addView(l);
		
		Dialog d = new AlertDialog.Builder(mContext)
		.setTitle(R.string.title_clearcache).
		setView(sv)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try { 
					// getIntegerInstance parses with the default locale. Empty text throws
					// ParseException, so no confirm dialog opens and the first dialog just closes.
					mCacheDays = NumberFormat.getIntegerInstance().parse(days.getText().toString()).intValue();
					showConfirmDialog();
				} catch (ParseException e) { // no worries - just ignore it
				}
				
				// Dismissal runs whether or not parsing succeeded.
				try { 
					dialog.dismiss();
				} catch (Exception e) {} // just ignore it
				
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).create();
		d.show();
		
	}
	private void showConfirmDialog()
	{
		Dialog d = new AlertDialog.Builder(mContext).setTitle(R.string.title_clearcache).
					setMessage(R.string.clear_cache_message).
					setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							// Uses the day count stored when OK was pressed in the first dialog.
							VRApplication.getApp().getMapController().clearMapCache(mCacheDays);
							try { 
								dialog.dismiss();
							} catch (Exception e) {} // just ignore it
							
							// The toast reuses the ok string as its message.
							Toast.makeText(mContext,R.string.ok, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).
					create();
		d.show();
	}
}
