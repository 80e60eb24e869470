package cn.obvevel.demo;

public final class R {
  public static final class attr {}
  public static final class drawable {
    public static final int brand_icon_transparent = 2130837504;
    public static final int ic_notification = 2130837505;
    public static final int icon = 2130837506;
    public static final int startup_background = 2130837507;
    public static final int startup_empty = 2130837508;
  }
  public static final class mipmap {
    public static final int icon = 2130903040;
  }
  public static final class color {
    public static final int launcher_icon_bg = 2131099648;
    public static final int startup_bg = 2131099649;
  }
  public static final class xml {
    public static final int network_security_config = 2130968576;
  }
  public static final class raw {
    public static final int jst_lan_ca = 2131034112;
  }
  public static final class style {
    public static final int AppTheme = 2131165184;
  }
}
