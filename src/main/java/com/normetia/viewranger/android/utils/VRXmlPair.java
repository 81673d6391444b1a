/*
 * Builds a small tree of tag and value nodes and turns it into one XML document string. Nodes gain
 * children through addChild. Calling getString on the root creates one writer and serializer, and
 * each child writes into that same pair in turn, so only the top call starts and ends the document
 * and returns the text.
 */
package com.normetia.viewranger.android.utils;

import android.util.Xml;

import com.normetia.util.VRDebug;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class VRXmlPair {

	/**
	 * Stays null until the first addChild. While it is null the node is written as a text element;
	 * once it has children, its value is skipped and only the children are written.
	 */
	private List<VRXmlPair> items = null;
	
	private String tag;
	private String value;
	
	public VRXmlPair(String tag, String value){
		this.setTag(tag);
		this.setValue(value);
	}
	
	public void addChild(VRXmlPair item) {
		if (items==null) {
			items = new ArrayList<VRXmlPair>();
		}
		items.add(item);
	}
	
	public void addChild(String tag, String value) {
		addChild(new VRXmlPair(tag, value));
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getString() {
		return getString(null, null);
	}
	
	/**writes this pair (and its children) with the serializer of the top element*/
	private String getString(StringWriter writer, XmlSerializer serializer) {
		boolean isTop = false;
		// A null writer marks the top call, because nested calls always receive the top call's
		// writer and serializer.
		if (writer==null) {
			isTop = true;
			writer = new java.io.StringWriter();
			serializer = Xml.newSerializer();
		}
		try {		
		    if (isTop) {
		    	 serializer.setOutput(writer);
		         serializer.startDocument("UTF-8", true);
		    }

		    serializer.startTag("", this.getTag());
		    if (items==null) {
		    	serializer.text(this.getValue());
		    }
		    else {
		        for (VRXmlPair one : items) {
		        	one.getString(writer, serializer);
		        }
		    }
		    serializer.endTag("", this.getTag());
		    if (isTop) {
		    	serializer.endDocument();
		    	return writer.toString();
		    }
		} catch (Exception e) {
			VRDebug.logException(e);
			return null;
		}
		// Nested calls return null here, since their output already sits in the shared writer.
		return null;

		
	}
	
}
