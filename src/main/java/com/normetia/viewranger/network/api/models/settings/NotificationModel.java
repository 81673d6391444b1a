package com.normetia.viewranger.network.api.models.settings;

import java.io.Serializable;

/**
 * One notification setting of the handset: its key (also the form field that changes it), the
 * text shown for it and whether it is on.
 */
public class NotificationModel implements Serializable {

	private String key;
	private String title;
	private String description;
	private boolean value;

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return value;
	}
}
