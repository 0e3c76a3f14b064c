package jalmeria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jalmeria.isa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "isa";
  public static final int VERSION_CODE = 1015;
  public static final String VERSION_NAME = "2018.1.7";
  public static final String PROVIDER_AUTHORITY = "jalmeria.isa.dev";
  public static final boolean ENABLE_IN_APP_PURCHASING = false;
  public static final boolean PERFORMANCE_MODE_AVAILABLE = false;
  public static final boolean EXTERNAL_REGISTRATION = false;
  public static final boolean ALTERNATIVE_REGISTRATION = true;
  public static final boolean ALT_MONITORING_STATEMENT_LINK = false;
  public static final boolean SHOW_CLIENT_LOGIN_MESSAGE = true;
  public static final boolean DYNAMIC_MESSAGE_DIALOG = true;
  public static final boolean HIDE_NON_IE_ADDR_FIELDS = true;
  public static final boolean HIDE_MANAGE_DEVICES = true;
  public static final boolean HIDE_CALL_PERMISSIONS = true;
  public static final boolean DISTRESS_VIA_SMS = false;
  public static final boolean SAIL_PLAN_TIME_AND_DISTANCE_INTERVAL = false;
  public static final boolean HIDE_FLOTILLA = false;
}
