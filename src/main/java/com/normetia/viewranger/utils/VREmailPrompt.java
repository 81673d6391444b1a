/*
 * Opens a send chooser prefilled with the recipients, the subject, the message converted from
 * HTML, and an optional file attachment.
 */
package com.normetia.viewranger.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.util.List;

public class VREmailPrompt {
	
	public static void createEmail(Context context, List<String> tos, String subject, String message, File attachment){
		// The list is copied into an array because EXTRA_EMAIL takes a String array. A null list
		// throws here.
		String[] atos = new String[tos.size()]; 
		for (int i=0; i<tos.size(); i++) {
			atos[i] = tos.get(i);
		}
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_EMAIL, atos); 
		i.putExtra(Intent.EXTRA_SUBJECT, subject); 
		if (attachment!=null && attachment.exists()){
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachment.getPath()));
		}
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		context.startActivity(Intent.createChooser(i,"Email"));
	}
	

}
