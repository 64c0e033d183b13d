package expo.modules.lucifyplayer;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int lucify_widget_art_background = 2131231144;
    public static int lucify_widget_back = 2131231145;
    public static int lucify_widget_backdrop_scrim = 2131231146;
    public static int lucify_widget_background = 2131231147;
    public static int lucify_widget_book = 2131231148;
    public static int lucify_widget_forward = 2131231149;
    public static int lucify_widget_mic = 2131231150;
    public static int lucify_widget_next = 2131231151;
    public static int lucify_widget_note = 2131231152;
    public static int lucify_widget_pause = 2131231153;
    public static int lucify_widget_play = 2131231154;
    public static int lucify_widget_play_background = 2131231155;
    public static int lucify_widget_previous = 2131231156;
    public static int lucify_widget_progress = 2131231157;
    public static int lucify_widget_scrim = 2131231158;
  }

  public static final class id {
    private id() {}

    public static int lucify_widget_art = 2131296608;
    public static int lucify_widget_back = 2131296609;
    public static int lucify_widget_back_seconds = 2131296610;
    public static int lucify_widget_backdrop = 2131296611;
    public static int lucify_widget_empty = 2131296612;
    public static int lucify_widget_forward = 2131296613;
    public static int lucify_widget_forward_seconds = 2131296614;
    public static int lucify_widget_icon = 2131296615;
    public static int lucify_widget_live = 2131296616;
    public static int lucify_widget_next = 2131296617;
    public static int lucify_widget_previous = 2131296618;
    public static int lucify_widget_root = 2131296619;
    public static int lucify_widget_row0 = 2131296620;
    public static int lucify_widget_row0_art = 2131296621;
    public static int lucify_widget_row0_detail = 2131296622;
    public static int lucify_widget_row0_left = 2131296623;
    public static int lucify_widget_row0_progress = 2131296624;
    public static int lucify_widget_row0_title = 2131296625;
    public static int lucify_widget_row1 = 2131296626;
    public static int lucify_widget_row1_art = 2131296627;
    public static int lucify_widget_row1_detail = 2131296628;
    public static int lucify_widget_row1_left = 2131296629;
    public static int lucify_widget_row1_progress = 2131296630;
    public static int lucify_widget_row1_title = 2131296631;
    public static int lucify_widget_row2 = 2131296632;
    public static int lucify_widget_row2_art = 2131296633;
    public static int lucify_widget_row2_detail = 2131296634;
    public static int lucify_widget_row2_left = 2131296635;
    public static int lucify_widget_row2_progress = 2131296636;
    public static int lucify_widget_row2_title = 2131296637;
    public static int lucify_widget_row3 = 2131296638;
    public static int lucify_widget_row3_art = 2131296639;
    public static int lucify_widget_row3_detail = 2131296640;
    public static int lucify_widget_row3_left = 2131296641;
    public static int lucify_widget_row3_progress = 2131296642;
    public static int lucify_widget_row3_title = 2131296643;
    public static int lucify_widget_subtitle = 2131296644;
    public static int lucify_widget_text = 2131296645;
    public static int lucify_widget_time = 2131296646;
    public static int lucify_widget_title = 2131296647;
    public static int lucify_widget_toggle = 2131296648;
    public static int lucify_widget_toggle_icon = 2131296649;
  }

  public static final class layout {
    private layout() {}

    public static int lucify_widget_continue = 2131492923;
    public static int lucify_widget_now_large = 2131492924;
    public static int lucify_widget_now_row = 2131492925;
    public static int lucify_widget_now_small = 2131492926;
    public static int lucify_widget_now_stacked = 2131492927;
    public static int lucify_widget_now_tall = 2131492928;
    public static int lucify_widget_plus = 2131492929;
  }

  public static final class string {
    private string() {}

    public static int lucify_widget_continue = 2131886300;
    public static int lucify_widget_continue_description = 2131886301;
    public static int lucify_widget_now_playing = 2131886302;
    public static int lucify_widget_now_playing_description = 2131886303;
    public static int lucify_widget_now_playing_large = 2131886304;
    public static int lucify_widget_now_playing_large_description = 2131886305;
  }

  public static final class xml {
    private xml() {}

    public static int lucify_widget_continue = 2132082694;
    public static int lucify_widget_now_playing = 2132082695;
    public static int lucify_widget_now_playing_large = 2132082696;
  }
}
