package it.daltetix.meteotrend;

/**
 * Resource lookup table for MeteoTrend.
 */
public final class R {
  private R() {
  }

  /**
   * Resource lookup table for colors.
   */
  public static final class color {
    public static int accent_blue = 2131034137;

    public static int accent_cyan = 2131034138;

    public static int primary_card = 2131034860;

    public static int primary_dark = 2131034861;

    public static int status_bar_color = 2131034876;

    public static int text_dim = 2131034883;

    public static int text_white = 2131034884;

    private color() {
    }
  }

  /**
   * Resource lookup table for drawables.
   */
  public static final class drawable {
    public static int ic_launcher_background = 2131165322;

    public static int ic_launcher_foreground = 2131165323;

    private drawable() {
    }
  }

  /**
   * Resource lookup table for identifiers.
   */
  public static final class id {
    public static int btnRetry = 2131230818;

    public static int imgRosaDeiVenti = 2131230939;

    public static int layoutError = 2131230952;

    public static int layoutSplash = 2131230953;

    public static int swipeRefreshLayout = 2131231149;

    public static int txtSplashStatus = 2131231196;

    public static int webView = 2131231211;

    private id() {
    }
  }

  /**
   * Resource lookup table for layouts.
   */
  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {
    }
  }

  /**
   * Resource lookup table for mipmaps.
   */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  /**
   * Resource lookup table for strings.
   */
  public static final class string {
    public static int app_name = 2131689500;

    public static int app_slogan = 2131689501;

    public static int btn_retry = 2131689509;

    public static int developed_by = 2131689514;

    public static int error_offline = 2131689517;

    public static int legal_disclaimer = 2131689524;

    public static int loading_text = 2131689525;

    public static int location_permission_rationale = 2131689526;

    private string() {
    }
  }

  /**
   * Resource lookup table for styles.
   */
  public static final class style {
    public static int Theme_ClimaTrend = 2131755553;

    public static int Theme_MeteoTrend = 2131755634;

    private style() {
    }
  }
}
