package py.isp.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "py.systemisp.app_cliente";
  public static final String BUILD_TYPE = "release";
  public static final String SERVIDOR_INICIAL = "https://cliente.servicio.example/";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1";
}
