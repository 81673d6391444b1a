/*
 * Holds one recent search, either a chosen place or a typed keyword, in a serialisable form for
 * the search history; the constructor used fixes the type. It also offers a modification stream
 * for observers and a position that lives only in memory.
 */
package com.normetia.viewranger.ui.search.models;

import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.models.PlacesSearchModel;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.Serializable;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SearchHistoryModel implements Serializable, ObservableModel {
	private static final long serialVersionUID = -1260373555678427440L;
	private String keyword;
	private PlacesSearchModel placeModel;
	private int type; // 0 - place / 1 - keyword
	/**
	 * Transient, so it reads back as 0 after deserialisation.
	 */
	private transient int position;

	private transient PublishSubject<Object> modificationSubject = PublishSubject.create();

	public SearchHistoryModel(PlacesSearchModel model) {
		placeModel = model;
		type = 0;
	}
	public SearchHistoryModel(String keyword) {
		this.keyword = keyword;
		type = 1;
	}

	public String getKeyword() {
		return keyword;
	}

	public PlacesSearchModel getPlace() {
		return placeModel;
	}

	public int getType() { return type; }

	@Override
	public Observable<Object> getModificationObservable() {
		// Transient fields are not restored on deserialisation, so an entry read back has a null
		// subject, and the subject must be recreated here.
		if (modificationSubject == null) {
			modificationSubject = PublishSubject.create();
		}
		return modificationSubject.asObservable();
	}

	/**
	 * Overloads rather than overrides Object.equals, so it runs only where the argument's static
	 * type is SearchHistoryModel. Two entries match when type, keyword and place all match.
	 */
	public boolean equals(SearchHistoryModel model) {
		if (type != model.getType()) {
			return false;
		}
		if (!MiscUtils.equals(keyword,model.getKeyword())) {
			return false;
		}
		if (!MiscUtils.equals(placeModel,model.getPlace())) {
			return false;
		}
		return true;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
