package tr.lanvevex.sohbet;

public final class R {
  private R() {}
  public static final class drawable {
    public static int ic_sohbet = 2130968603;
    private drawable() {}
  }
  public static final class string {
    public static int gcm_defaultSenderId = 2131296283;
    public static int google_api_key = 2131296284;
    public static int google_app_id = 2131296285;
    public static int project_id = 2131296286;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 2131361792;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 2131492864;
    private xml() {}
  }
}
