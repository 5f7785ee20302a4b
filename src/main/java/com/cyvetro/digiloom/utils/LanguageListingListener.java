/*
 * Callback receiving the string resource id of the tapped language row.
 */
package com.cyvetro.digiloom.utils;

public interface LanguageListingListener{
	void didSelectLanguageResID(int langResId);
}
