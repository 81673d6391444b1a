/*
 * Sidebar layout whose constructor only forwards the context and whose setMainView hands one view
 * to setViews.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.controls.VRSidebarLayout;

@Deprecated
public class VRScreenBaseView extends VRSidebarLayout
{
	public VRScreenBaseView(Context context) {
		super(context);
	}
	public void setMainView( View mainView){
		setViews(mainView);
	}
}
