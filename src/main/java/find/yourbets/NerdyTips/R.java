package find.yourbets.NerdyTips;

public final class R {
  private R() {}

  public static final class color {
    public static final int battery_background = 2131034145;

    public static final int black = 2131034146;

    public static final int ic_launcher_background = 2131034219;

    public static final int launch_background = 2131034220;

    public static final int purple_200 = 2131034704;

    public static final int purple_500 = 2131034705;

    public static final int purple_700 = 2131034706;

    public static final int teal_200 = 2131034720;

    public static final int teal_700 = 2131034721;

    public static final int white = 2131034727;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_re_create_final = 2131165316;

    private drawable() {}
  }

  public static final class id {
    public static final int swipeRefreshLayout = 2131231141;

    public static final int webview = 2131231205;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;

    public static final int ic_launcher_foreground = 2131558401;

    public static final int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131755036;

    public static final int default_web_client_id = 2131755063;

    public static final int gcm_defaultSenderId = 2131755069;

    public static final int google_api_key = 2131755070;

    public static final int google_app_id = 2131755071;

    public static final int google_crash_reporting_api_key = 2131755072;

    public static final int google_storage_bucket = 2131755073;

    public static final int project_id = 2131755154;

    private string() {}
  }

  public static final class style {
    public static final int Theme_AppCompat_NoActionBar = 2131821069;

    public static final int Theme_NerdyTipsnew = 2131821149;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 2131951616;

    public static final int data_extraction_rules = 2131951617;

    private xml() {}
  }
}
