package com.example.myapplication;

/**
 * Wrapper class for application resources.
 */
public final class R {

  private R() {}

  /** Wrapper class for color resources. */
  public static final class color {
    public static int black = 2131034145;
    public static int era = 2131034212;
    public static int white = 2131034713;

    private color() {}
  }

  /** Wrapper class for drawable resources. */
  public static final class drawable {
    public static int baseline_dehaze_24 = 2131165272;
    public static int ic_launcher_background = 2131165309;
    public static int ic_launcher_foreground = 2131165310;

    private drawable() {}
  }

  /** Wrapper class for id resources. */
  public static final class id {
    public static int about = 2131230734;
    public static int button = 2131230821;
    public static int container = 2131230851;
    public static int container2 = 2131230852;
    public static int details = 2131230877;
    public static int editTextText = 2131230899;
    public static int editTextTextPassword = 2131230900;
    public static int item3 = 2131230952;
    public static int login = 2131230968;
    public static int login_group = 2131230969;
    public static int logout_group = 2131230970;
    public static int main = 2131230971;
    public static int main1 = 2131230972;
    public static int priobresti = 2131231067;
    public static int priobresti2 = 2131231068;
    public static int prognozy = 2131231069;
    public static int prognozy2 = 2131231070;
    public static int subs = 2131231143;
    public static int textView = 2131231170;
    public static int webView = 2131231209;

    private id() {}
  }

  /** Wrapper class for layout resources. */
  public static final class layout {
    public static int activity_login = 2131427356;
    public static int activity_main = 2131427357;

    private layout() {}
  }

  /** Wrapper class for menu resources. */
  public static final class menu {
    public static int login_menu = 2131492866;
    public static int main_menu = 2131492867;

    private menu() {}
  }

  /** Wrapper class for mipmap resources. */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  /** Wrapper class for string resources. */
  public static final class string {
    public static int app_name = 2131755036;
    public static int default_web_client_id = 2131755063;
    public static int gcm_defaultSenderId = 2131755069;
    public static int google_api_key = 2131755070;
    public static int google_app_id = 2131755071;
    public static int google_crash_reporting_api_key = 2131755072;
    public static int google_storage_bucket = 2131755073;
    public static int project_id = 2131755163;

    private string() {}
  }

  /** Wrapper class for style resources. */
  public static final class style {
    public static int Base_Theme_MyApplication = 2131820659;
    public static int Theme_MyApplication = 2131821118;
    public static int Theme_MyApplication_ActionBar = 2131821119;

    private style() {}
  }

  /** Wrapper class for xml resources. */
  public static final class xml {
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;

    private xml() {}
  }

}
