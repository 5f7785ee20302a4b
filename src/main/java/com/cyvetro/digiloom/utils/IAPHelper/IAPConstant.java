/*
 * Maps app theme ids from THEME_TYPE to store product id strings and back, for the billing
 * helpers. The two methods mirror each other branch for branch, so adding a theme means adding a
 * constant and a branch to both.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

import com.cyvetro.digiloom.data.Themes.THEME_TYPE;

public class IAPConstant {
	/**
	 * Compared against the RESPONSE_CODE in billing service bundles before their item lists are
	 * read.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK                       =  0;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED       =  7;

	public static String THEMEID_STARTERKIT                                  = "theme_starterkit";
	public static String THEMEID_ROCKDIVA                                    = "theme_rockdiva";
	public static String THEMEID_PRINCESS                                    = "theme_princess";
	public static String THEMEID_EMOJI                                       = "theme_emoji";
	public static String THEMEID_FASHIONISTA                                 = "theme_fashionista";
	public static String THEMEID_BOHORAINBOW                                 = "theme_bohorainbow";
	public static String THEMEID_BACK_TO_SCHOOL                              = "theme_backtoschool";
	public static String THEMEID_HALLOWEEN                                   = "theme_halloween";

	/**
	 * Compares the id against each THEME_TYPE value in turn, and the first match wins. An id with
	 * no match returns an empty string rather than null, and callers pass it on as a product id.
	 */
	public static String themeIDToProductID(int themeID){
		if(themeID == THEME_TYPE.ThemeTypeStarterKit.getThemeId()){
			return THEMEID_STARTERKIT;
		}else if(themeID == THEME_TYPE.ThemeTypeRockDiva.getThemeId()){
			return THEMEID_ROCKDIVA;
		}else if(themeID == THEME_TYPE.ThemeTypePrincess.getThemeId()){
			return THEMEID_PRINCESS;
		}else if(themeID == THEME_TYPE.ThemeTypeEmoji.getThemeId()){
			return THEMEID_EMOJI;
		}else if(themeID == THEME_TYPE.ThemeTypeFashionista.getThemeId()){
			return THEMEID_FASHIONISTA;
		}else if(themeID == THEME_TYPE.THemeTypeBohoRainbow.getThemeId()){
			return THEMEID_BOHORAINBOW;
		}else if(themeID == THEME_TYPE.ThemeTypeBackToSchool.getThemeId()){
			return THEMEID_BACK_TO_SCHOOL;
		}else if(themeID == THEME_TYPE.ThemeTypeHalloween.getThemeId()){
			return THEMEID_HALLOWEEN;
		}else{
			return "";
		}
	}

	/**
	 * Returns 0 both for null and for any string that matches none of the constants. Matching uses
	 * equals, so it is exact and case-sensitive: "Theme_Emoji" yields 0.
	 */
	public static int productIDToThemeID(String productID){
		if(productID != null){
			if(productID.equals(THEMEID_STARTERKIT)){
				return THEME_TYPE.ThemeTypeStarterKit.getThemeId();
			}else if(productID.equals(THEMEID_ROCKDIVA)){
				return THEME_TYPE.ThemeTypeRockDiva.getThemeId();
			}else if(productID.equals(THEMEID_PRINCESS)){
				return THEME_TYPE.ThemeTypePrincess.getThemeId();
			}else if(productID.equals(THEMEID_EMOJI)){
				return THEME_TYPE.ThemeTypeEmoji.getThemeId();
			}else if(productID.equals(THEMEID_FASHIONISTA)){
				return THEME_TYPE.ThemeTypeFashionista.getThemeId();
			}else if(productID.equals(THEMEID_BOHORAINBOW)){
				return THEME_TYPE.THemeTypeBohoRainbow.getThemeId();
			}else if(productID.equals(THEMEID_BACK_TO_SCHOOL)){
				return THEME_TYPE.ThemeTypeBackToSchool.getThemeId();
			}else if(productID.equals(THEMEID_HALLOWEEN)){
				return THEME_TYPE.ThemeTypeHalloween.getThemeId();
			}
		}
		return 0;
	}
}
