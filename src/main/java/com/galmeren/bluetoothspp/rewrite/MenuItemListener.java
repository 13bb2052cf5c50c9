package com.galmeren.bluetoothspp.rewrite;

/**
 * Told when a row of a {@link PopupMenu} is tapped.
 */
public interface MenuItemListener {

	/**
	 * @param item the tapped item
	 * @param position the item's index in the order it was added to the menu
	 */
	void onMenuItemClick(MenuItem item, int position);
}
