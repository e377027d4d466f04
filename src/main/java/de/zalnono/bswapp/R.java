package de.zalnono.bswapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f050073;

    public static int splash_background=0x7f05031a;
  }

  public static final class drawable {
    private drawable() {}

    public static int bsw_splash_screen=0x7f07007b;

    public static int splash=0x7f070102;

    public static int splash_screen=0x7f070103;
  }

  public static final class id {
    private id() {}

    public static int splashImage=0x7f08018b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001d;

    public static int activity_splash=0x7f0b001f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_background=0x7f0e0001;

    public static int ic_launcher_foreground=0x7f0e0002;

    public static int ic_launcher_round=0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static int activity_name=0x7f11001b;

    public static int app_name=0x7f11001d;

    public static int capacitor_background_geolocation_notification_channel_name=0x7f11002c;

    public static int custom_url_scheme=0x7f110044;

    public static int default_notification_channel_id=0x7f110045;

    public static int default_web_client_id=0x7f110046;

    public static int firebase_database_url=0x7f110050;

    public static int gcm_defaultSenderId=0x7f110051;

    public static int google_api_key=0x7f110052;

    public static int google_app_id=0x7f110053;

    public static int google_crash_reporting_api_key=0x7f110054;

    public static int google_storage_bucket=0x7f110055;

    public static int launcher_name=0x7f11005d;

    public static int package_name=0x7f1100c7;

    public static int project_id=0x7f1100cd;

    public static int title_activity_main=0x7f1100d5;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000b;

    public static int AppTheme_NoActionBar=0x7f12000c;

    public static int AppTheme_NoActionBarLaunch=0x7f12000d;

    public static int SplashTheme=0x7f12019d;
  }

  public static final class xml {
    private xml() {}

    public static int config=0x7f140000;

    public static int file_paths=0x7f140002;
  }
}
