/*
 * Holds a user's push and email notification preferences per topic, each stored as a String, with
 * no accessors in this class.
 */
package com.normetia.viewranger.network.api.models.settings;

import java.io.Serializable;

public class SettingResponse implements Serializable {

	/**
	 * Fixing the UID keeps serialized instances readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -7948128019826481105L;

	private String push_offers;
	private String push_news;
	private String push_features;
	private String push_social;
	private String push_inspiration;
	private String push_thirdparty;

	private String email_offers;
	private String email_news;
	private String email_features;
	private String email_social;
	private String email_inspiration;
	private String email_thirdparty;
}
