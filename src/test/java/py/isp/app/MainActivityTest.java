/*
 * Robolectric tests that drive MainActivity the way a user or the WebView engine would: they call
 * its WebViewClient and WebChromeClient callbacks, press back, click dialog items and buttons, and
 * deliver activity and permission results. Each test starts the activity with iniciar, which
 * stores the controller, activity and WebView in fields that every helper reads. The "isp"
 * SharedPreferences persist across iniciar calls within a test, so a value saved before a restart
 * shapes the next start. The MotorWebView shadow supplies the file-chooser result parsing that
 * Robolectric lacks.
 */
package py.isp.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cada trabajo de la app, manejando MainActivity como lo haría el usuario o el motor de la WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.MotorWebView.class)
public class MainActivityTest {

    /**
     * Expected URL whenever no server address is saved or an empty one is entered.
     */
    private static final String INICIAL = BuildConfig.SERVIDOR_INICIAL;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every iniciar; after recreate the activity instance changes, so tomar must run
     * again.
     */
    private ActivityController<MainActivity> control;
    private MainActivity act;
    private WebView web;

    /**
     * setup drives the activity through create, start and resume, so the first page load has
     * already happened when this returns.
     */
    private void iniciar() {
        control = Robolectric.buildActivity(MainActivity.class).setup();
        tomar();
    }

    private void tomar() {
        act = control.get();
        // Assumes the WebView is the first child of the content root's first child; changing that
        // layout breaks every test.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) raiz.getChildAt(0);
    }

    /**
     * The file where the activity keeps "servidor" and "confiables", as the assertions below show.
     */
    private SharedPreferences prefs() { return app.getSharedPreferences("isp", Context.MODE_PRIVATE); }
    private String cargada() { return shadowOf(web).getLastLoadedUrl(); }
    private WebViewClient cliente() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
    /**
     * Null when no dialog has been shown yet, which several tests assert.
     */
    private static AlertDialog dialogo() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private static String titulo() { return shadowOf(dialogo()).getTitle().toString(); }

    private static void pulsar(AlertDialog d, int boton) {
        d.getButton(boton).performClick();
        // Runs work posted by the click before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * With no back history, back opens the menu: item 0 reloads, 1 opens the address dialog and 2
     * finishes, as the back-navigation test checks.
     */
    private void menu(int item) {
        act.onBackPressed();
        shadowOf(dialogo()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * principal sets isForMainFrame, which decides whether a load error raises the connection
     * dialog.
     */
    private static WebResourceRequest pedido(String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void arrancaConLaDireccionInicialYLaWebConfigurada() {
        iniciar();
        assertEquals(INICIAL, cargada());
        RoboWebSettings s = (RoboWebSettings) web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getGeolocationEnabled());
        assertTrue(s.getUserAgentString().endsWith(" ISP-PY-App/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    /**
     * A saved 192.168.x address is dropped on the first start; a private address saved afterwards
     * is kept, and the third case clears every preference first to show that a public address also
     * survives.
     */
    @Test
    public void migracionBorraUnaVezLaDireccionDeRedLocal() {
        prefs().edit().putString("servidor", "https://192.168.1.5:8443/").apply();
        iniciar();
        assertEquals(INICIAL, cargada());
        assertFalse(prefs().contains("servidor"));
        prefs().edit().putString("servidor", "https://10.0.0.9:8443/").apply();  // ya migrada: queda
        iniciar();
        assertEquals("https://10.0.0.9:8443/", cargada());
        prefs().edit().clear().putString("servidor", "https://mi.isp.example/").apply();  // pública: queda
        iniciar();
        assertEquals("https://mi.isp.example/", cargada());
    }

    @Test
    public void atrasVuelveEnLaHistoriaOAbreElMenu() {
        iniciar();
        shadowOf(web).setCanGoBack(true);
        // With history available, back goes back and shows no menu.
        act.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(dialogo());
        shadowOf(web).setCanGoBack(false);
        menu(0);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        menu(1);
        assertEquals("Dirección del sistema", titulo());
        menu(2);
        assertTrue(act.isFinishing());
    }

    @Test
    public void cambiarDireccionNormalizaGuardaYCarga() {
        iniciar();
        // Rules traced: input is trimmed, https is added, :8443 is added only for private ranges
        // (192.168, 172.16 but not 172.32, and 10.x without an explicit scheme), an explicit
        // scheme or port is kept, a trailing slash is added, and empty restores INICIAL.
        String[][] casos = {
                {" mi.isp.example ", "https://mi.isp.example/"},
                {"192.168.0.10", "https://192.168.0.10:8443/"},
                {"172.16.5.4/sistema", "https://172.16.5.4:8443/sistema/"},
                {"172.32.0.1", "https://172.32.0.1/"},
                {"http://10.0.0.2", "http://10.0.0.2/"},
                {"https://10.0.0.2:9000/", "https://10.0.0.2:9000/"},
                {"", INICIAL}};
        for (String[] c : casos) {
            menu(1);
            EditText campo = (EditText) ((ViewGroup) shadowOf(dialogo()).getView()).getChildAt(0);
            // The field is prefilled with the loaded URL, so each case starts from the previous
            // case's result.
            assertEquals(cargada(), campo.getText().toString());
            campo.setText(c[0]);
            pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(c[1], prefs().getString("servidor", null));
            assertEquals(c[1], cargada());
        }
    }

    @Test
    public void enlacesAjenosYDescargasSalenDeLaApp() {
        iniciar();
        // Returning false keeps this link inside the WebView, and no activity is started.
        assertFalse(cliente().shouldOverrideUrlLoading(web, pedido("https://CLIENTE.servicio.example/pagos", true)));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(cliente().shouldOverrideUrlLoading(web, pedido("tel:0981123456", true)));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " tel:0981123456", i.getAction() + " " + i.getDataString());
        String pdf = INICIAL + "factura.pdf";
        // A download is handed to an outside viewer with its URL as the data.
        shadowOf(web).getDownloadListener().onDownloadStart(pdf, "ua", "", "application/pdf", 10);
        assertEquals(pdf, shadowOf(act).getNextStartedActivity().getDataString());
        // From here Robolectric checks that an intent resolves, so an external link with no
        // handler shows the toast.
        shadowOf(app).checkActivities(true);
        assertTrue(cliente().shouldOverrideUrlLoading(web, pedido("https://otro.example/x", true)));
        assertEquals("No hay una app para abrir: https://otro.example/x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorDeConexionAvisaUnaVezYOfreceSalidas() {
        iniciar();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource (isForMainFrame false) shows nothing.
        cliente().onReceivedError(web, pedido(INICIAL + "logo.png", false), error);
        assertNull(dialogo());
        cliente().onReceivedError(web, pedido(INICIAL, true), error);
        AlertDialog primero = dialogo();
        assertEquals("Sin conexión con el sistema", titulo());
        cliente().onReceivedError(web, pedido(INICIAL, true), error);
        // A repeated main-frame error reuses the open dialog.
        assertSame(primero, dialogo());
        // onPageFinished resets the guard, so the next error builds a new dialog.
        cliente().onPageFinished(web, INICIAL);
        cliente().onReceivedError(web, pedido(INICIAL, true), error);
        assertNotSame(primero, dialogo());
        prefs().edit().putString("servidor", "https://mi.isp.example/").apply();
        // Retry reads the saved address again, so it loads the server stored after the dialog
        // appeared.
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);  // Reintentar
        assertEquals("https://mi.isp.example/", cargada());
        cliente().onReceivedError(web, pedido(INICIAL, true), error);
        pulsar(dialogo(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Dirección del sistema", titulo());
        cliente().onReceivedError(web, pedido(INICIAL, true), error);
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(act.isFinishing());
    }

    /**
     * Records which handler method ran; decision stays null while the activity is still asking the
     * user.
     */
    static class Manejador extends SslErrorHandler {
        String decision;
        @Override public void proceed() { decision = "seguir"; }
        @Override public void cancel() { decision = "cancelar"; }
    }

    /**
     * Parses a PEM stream into an X.509 certificate and reports it as SSL_UNTRUSTED for url
     * through the WebViewClient.
     */
    private Manejador presentar(InputStream pem, String url) throws Exception {
        X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
        Manejador m = new Manejador();
        cliente().onReceivedSslError(web, m, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x), url));
        return m;
    }

    private InputStream otro() { return getClass().getResourceAsStream("/otro.pem"); }

    @Test
    public void certificadoIncluidoPasaYElNuevoSeConsulta() throws Exception {
        iniciar();
        // The certificate bundled in res/raw proceeds for the initial server.
        assertEquals("seguir", presentar(app.getResources().openRawResource(R.raw.servidor), INICIAL).decision);
        // An unknown certificate is cancelled both on another host and on the public initial
        // server, without any dialog.
        assertEquals("cancelar", presentar(otro(), "https://otro.example/").decision);
        assertEquals("cancelar", presentar(otro(), INICIAL).decision);  // servidor público: nunca se consulta
        assertNull(dialogo());
        String oficina = "https://192.168.1.5:8443/";
        prefs().edit().putString("servidor", oficina).apply();
        // With a private office address saved, an unknown certificate asks the user and the
        // handler waits.
        Manejador m = presentar(otro(), oficina + "login");
        assertNull(m.decision);
        assertEquals("Certificado nuevo del servidor", titulo());
        pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancelar", m.decision);
        // Declining cancels and stores nothing.
        assertNull(prefs().getStringSet("confiables", null));
        m = presentar(otro(), oficina);
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("seguir", m.decision);
        // Accepting proceeds and stores one entry under "confiables".
        assertEquals(1, prefs().getStringSet("confiables", null).size());
        AlertDialog confiado = dialogo();
        assertEquals("seguir", presentar(otro(), oficina).decision);
        // A stored certificate proceeds at once; the latest dialog is still the earlier one, so no
        // new prompt appeared.
        assertSame(confiado, dialogo());
    }

    /** La parte del motor de la WebView que Robolectric no trae: leer el archivo elegido. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class MotorWebView {
        @Implementation
        protected static Uri[] parseResult(int resultado, Intent datos) {
            // Null for a cancelled result or one without a data URI; the camera result at 346
            // arrives with null data yet still delivers the photo, so the activity handles that
            // case itself.
            return resultado != Activity.RESULT_OK || datos == null || datos.getData() == null ? null : new Uri[]{datos.getData()};
        }
    }

    /**
     * Chooser request for a single image; captura sets isCaptureEnabled, which switches the
     * activity between the camera-only path and the full chooser.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        private final boolean captura;
        Params(boolean captura) { this.captura = captura; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return captura; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void subirFotoOArchivoALaPagina() throws Exception {
        iniciar();
        List<Uri[]> recibidos = new ArrayList<>();
        ValueCallback<Uri[]> cb = recibidos::add;
        assertTrue(chrome().onShowFileChooser(web, cb, new Params(false)));
        Intent elegir = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent camara = (Intent) elegir.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera: it writes three bytes through the provider so the file is no longer
        // empty.
        try (OutputStream o = act.getContentResolver().openOutputStream(foto)) { o.write(new byte[]{1, 2, 3}); }
        shadowOf(act).receiveResult(elegir, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, recibidos.get(0));
        try (InputStream i = act.getContentResolver().openInputStream(foto)) { assertArrayEquals(new byte[]{1, 2, 3}, i.readAllBytes()); }
        try (Cursor c = act.getContentResolver().query(foto, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider's query reports the written length, 3 bytes.
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        chrome().onShowFileChooser(web, cb, new Params(false));
        elegir = shadowOf(act).getNextStartedActivityForResult().intent;
        Uri doc = Uri.parse("content://documentos/factura.pdf");
        // A document picked instead is passed to the page unchanged.
        shadowOf(act).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(new Uri[]{doc}, recibidos.get(1));
        chrome().onShowFileChooser(web, cb, new Params(false));
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling hands null to the callback, so the page is not left waiting.
        assertNull(recibidos.get(2));
        chrome().onShowFileChooser(web, cb, new Params(true));  // captura: directo a la cámara
        camara = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // An OK result with an empty capture file still gives null.
        shadowOf(act).receiveResult(camara, Activity.RESULT_OK, null);  // la cámara no escribió nada
        assertNull(recibidos.get(3));
        shadowOf(app).checkActivities(true);
        // With resolution checked and no camera, the chooser returns false and shows a toast.
        assertFalse(chrome().onShowFileChooser(web, cb, new Params(true)));
        assertEquals("No se encontró la cámara", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alIniciarBorraLasCapturasDeMasDe24Horas() throws Exception {
        // carpeta also creates the folder, so the files can be created before the activity starts.
        File carpeta = CapturaProvider.carpeta(app), vieja = new File(carpeta, "foto_1.jpg"), nueva = new File(carpeta, "foto_2.jpg");
        assertTrue(vieja.createNewFile() && nueva.createNewFile());
        long ahora = System.currentTimeMillis();
        // 3600_000L is one hour in milliseconds: one file is 25 hours old and the other 23, on
        // either side of the 24-hour cutoff.
        assertTrue(vieja.setLastModified(ahora - 25 * 3600_000L) && nueva.setLastModified(ahora - 23 * 3600_000L));
        iniciar();
        assertFalse(vieja.exists());
        assertTrue(nueva.exists());
    }

    @Test
    public void ubicacionDeLaPaginaSegunElPermiso() {
        List<String> respuestas = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origen, permitido, recordar) -> respuestas.add(origen + " " + permitido);
        // Results -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED: both denied answers
        // false, while only coarse granted still answers true.
        for (int[] resultados : new int[][]{{-1, -1}, {-1, 0}}) {  // negado; solo la aproximada
            iniciar();
            chrome().onGeolocationPermissionsShowPrompt(INICIAL, cb);
            ShadowActivity.PermissionsRequest p = shadowOf(act).getLastRequestedPermission();
            // The request asks for coarse location as its second permission.
            assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, p.requestedPermissions[1]);
            act.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, resultados);
        }
        assertEquals(List.of(INICIAL + " false", INICIAL + " true"), respuestas);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sin permiso de ubicación"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        iniciar();
        chrome().onGeolocationPermissionsShowPrompt(INICIAL, cb);
        assertEquals(INICIAL + " true", respuestas.get(2));
        // With fine location already granted, the page is answered at once and no request is made.
        assertNull(shadowOf(act).getLastRequestedPermission());
    }

    /**
     * Counts flush calls so the test can check that cookies are written to storage.
     */
    static class Cookies extends RoboCookieManager {
        int guardadas;
        @Override public void flush() { guardadas++; }
    }

    @Test
    public void pausaGuardaCookiesYRecrearRestauraLaWeb() {
        Cookies cookies = new Cookies();
        // Replaces the shadow's static instance so CookieManager.getInstance returns this counting
        // fake.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        iniciar();
        control.pause();
        // Pausing flushes cookies exactly once.
        assertEquals(1, cookies.guardadas);
        shadowOf(web).pushEntryToHistory(INICIAL + "pagos");  // el usuario navegó
        // resume before recreate matches the normal lifecycle order; recreate builds a new
        // activity from saved state.
        control.resume().recreate();
        tomar();
        assertEquals(INICIAL + "pagos", web.getUrl());
        assertEquals(INICIAL + "pagos", cargada());  // restaurada, no cargada de nuevo
    }
}
