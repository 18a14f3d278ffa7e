package ru.prinelin.mobile;

public final class R {
  private R() {}
  public static final class color { private color() {} public static int full_icon_background = 0x7f020004; }
  public static final class drawable { private drawable() {} public static int ic_launcher = 0x7f040006; public static int icon_brand = 0x7f040007; }
  public static final class font { private font() {} public static int brand_font = 0x7f050000; public static int manrope = 0x7f050001; }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f090000; public static int ic_launcher_full = 0x7f090001; }
  public static final class style { private style() {} public static int AppTheme = 0x7f0b0000; }
  public static final class xml { private xml() {} public static int data_extraction_rules = 0x7f0d0000; public static int update_paths = 0x7f0d0001; }
}
