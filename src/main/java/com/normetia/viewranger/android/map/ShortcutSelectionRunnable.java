/*
 * Runnable that passes its stored `id` to `listener` when run; both fields must be set first.
 */
package com.normetia.viewranger.android.map;

final class ShortcutSelectionRunnable implements Runnable {
	VRMapGestureShortcutsMgr.OnShortcutTypeSelected listener;
	int id;

	@Override
	public void run() {
		listener.shortcutTypeSelected(id);
	}
}
