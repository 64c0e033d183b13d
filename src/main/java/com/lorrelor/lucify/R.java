package com.lorrelor.lucify;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;
    public static int colorPrimary = 2131099724;
    public static int iconBackground = 2131099786;
    public static int splashscreen_background = 2131100647;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230985;
    public static int node_modules_exporouter_assets_arrow_down = 2131231327;
    public static int node_modules_exporouter_assets_arrow_right = 2131231328;
    public static int node_modules_exporouter_assets_checkmark = 2131231329;
    public static int node_modules_exporouter_assets_error = 2131231330;
    public static int node_modules_exporouter_assets_file = 2131231331;
    public static int node_modules_exporouter_assets_forward = 2131231332;
    public static int node_modules_exporouter_assets_pkg = 2131231333;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231334;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231335;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231336;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231337;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231338;
    public static int node_modules_exporouter_assets_sitemap = 2131231339;
    public static int node_modules_exporouter_assets_unmatched = 2131231340;
    public static int rn_edit_text_material = 2131231399;
    public static int splashscreen_logo = 2131231401;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361870;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_monochrome = 2131689474;
    public static int ic_launcher_round = 2131689475;
  }

  public static final class raw {
    private raw() {}

    public static int assets_fonts_barlowcondensedextrabold = 2131820544;
    public static int keep = 2131820548;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820549;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820550;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820551;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820552;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820553;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820554;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820555;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820556;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820557;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820558;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820559;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820560;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820561;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820562;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820563;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820564;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820565;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820566;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820567;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820568;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886113;
    public static int expo_splash_screen_resize_mode = 2131886270;
    public static int expo_system_ui_user_interface_style = 2131886271;
    public static int react_native_dev_server_ip = 2131886546;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952255;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 2132082688;
  }
}
