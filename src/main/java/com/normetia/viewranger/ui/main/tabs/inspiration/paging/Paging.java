/*
 * Tracks, for a fixed page count, which 1-based pages are loaded or being loaded and how many
 * items each page holds. Both flag arrays have pages + 1 entries, so a page number indexes them
 * directly and index 0 is unused.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

public class Paging {
	private int pages;
	private int pageSize;
	private int items;
	private boolean[] loadedPages;
	private boolean[] loadingPages;

	public Paging(int pages, int pageSize, int items) {
		loadedPages = new boolean[pages + 1];
		loadingPages = new boolean[pages + 1];
		this.pages = pages;
		this.pageSize = pageSize;
		this.items = items;
	}

	public boolean isPageLoaded(int page) {
		return loadedPages[page];
	}

	public void setPageLoaded(int page) {
		// Page numbers above the count are ignored.
		if (page > loadedPages.length - 1) {
			return;
		}
		loadedPages[page] = true;
		loadingPages[page] = false;
	}

	public void setPageNotLoaded(int page) {
		if (page > loadedPages.length - 1) {
			return;
		}
		loadedPages[page] = false;
		loadingPages[page] = false;

	}

	public void setPageLoading(int page) {
		loadingPages[page] = true;
	}

	public int getDefaultPageSize() {
		return pageSize;
	}

	public int getPageSize(int currentPage) {
		if (currentPage == pages) {
			// The last page gets the remainder: 25 items in pages of 10 over 3 pages gives 25 -
			// 2*10 = 5.
			return items - (pages - 1) * pageSize;
		} else {
			return pageSize;
		}
	}

	public boolean shouldLoadPage(int page) {
		if (loadedPages == null || loadingPages == null) {
			return true;
		}
		// Pages past the count are never requested.
		if (page >= loadedPages.length || page >= loadingPages.length) {
			return false;
		}

		return !loadedPages[page] && !loadingPages[page];
	}

	public void reset() {
		loadedPages = new boolean[pages + 1];
		loadingPages = new boolean[pages + 1];
	}

	public int getPages() {
		return pages;
	}
}
