/*
 * Compile-time switches and fixed URLs for the viewer build: commercial and debug flags, pages
 * listing more products, a product purchase URL template, and the talking-dictionary server base.
 */
package com.fenlerel.msdict.viewer;

public class BuildConfiguration
{
  /**
   * As static final booleans these are compile-time constants, so code guarded by them can be left
   * out of the build.
   */
  public static final boolean COMMERCIAL = true;
  public static final boolean DEBUG = false;
  
  public static final String[] MORE_PRODUCTS_URLS = new String[] {"market://search?q=pub:\"Sample Publisher\" dictionary",
                                                                  "http://www.vendor.example/mobile/products-mp.html?platform=Android"};
  public static final String ANDROID_PLATFORM_NAME = "Android";
  public static final boolean MERGE_ABOUTS = false;
  /**
   * Format template with three %d placeholders and then two %s placeholders, in the order of the
   * query parameters.
   */
  public static final String PRODUCT_BUY_URL = "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s";
  /**
   * The talking-dictionary server's base, for dictionaries known by their properties; the system
   * property "tdict.server" overrides it.
   */
  public static final String TDICT_SERVER = "http://www.vendor.example/tdict/";
}
