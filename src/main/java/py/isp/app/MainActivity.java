/*
 * Hosts the server's web app in one full-screen WebView. Pages on the saved server's host stay in
 * the WebView; other links, non-web schemes and every download go to an external app through an
 * ACTION_VIEW intent. The server address is kept in SharedPreferences under "servidor", falls back
 * to the build's initial address, and is read again by servidor() on each use, so host checks,
 * reloads and error dialogs follow any change made in the address dialog. A TLS error is accepted
 * only when the certificate's fingerprint matches the bundled certificate or a user-approved set,
 * and only a server on a private IPv4 network may add to that set. File-chooser and geolocation
 * requests from the page become activity results and runtime permission requests, with their
 * callbacks held in fields until the answer arrives.
 */
package py.isp.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.WindowInsets.Type;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.HashSet;
import java.util.Set;

/** Shell para ISP-PY: solo muestra la web del servidor en una WebView. */
public class MainActivity extends Activity {

    /**
     * Request codes that tell the file chooser result apart from the location permission result.
     */
    private static final int REQ_ARCHIVO = 10;
    private static final int REQ_UBICACION = 11;
    private static final String SERVIDOR_INICIAL = BuildConfig.SERVIDOR_INICIAL;

    private WebView web;
    private SharedPreferences prefs;
    /**
     * Pending page callback for a file chooser; it must get exactly one onReceiveValue and is then
     * cleared.
     */
    private ValueCallback<Uri[]> archivoCallback;
    /**
     * Provider Uri of the camera output file for the latest chooser request.
     */
    private Uri fotoUri;
    /**
     * Geolocation callback and origin, kept while the runtime permission dialog is open.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigen;
    /**
     * Uppercase SHA-256 hex of the bundled certificate, or empty if it could not be read.
     */
    private String huellaIncluida;
    /**
     * Keeps connection error dialogs from stacking; cleared by a finished page, a retry or a new
     * address.
     */
    private boolean errorMostrado;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This private file holds the server address, the migration flag and the set of trusted
        // fingerprints.
        prefs = getSharedPreferences("isp", MODE_PRIVATE);
        // Computed once so that each SSL error compares against a cached value.
        huellaIncluida = huellaCertificadoIncluido();
        // Old camera captures are deleted before new ones can be created.
        limpiarCapturasViejas();
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.WHITE);
        web = new WebView(this);
        raiz.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(raiz);
        // Margenes seguros: la WebView no debe quedar debajo de las barras del sistema.
        raiz.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 the keyboard (IME) inset is included too, so the padding lifts the
                // page above it; the older branch uses the system window insets. The insets are
                // returned unconsumed.
                Insets s = insets.getInsets(Type.systemBars() | Type.ime());
                v.setPadding(s.left, s.top, s.right, s.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);       // localStorage de la web
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        // With multiple windows off, links that ask for a new window load in this same WebView.
        s.setSupportMultipleWindows(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // The suffix lets the server tell requests from this app apart from a normal browser.
        s.setUserAgentString(s.getUserAgentString() + " ISP-PY-App/1.0");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Chrome());
        // Downloads are never handled inside the app; the URL is handed to an external viewer.
        web.setDownloadListener((url, ua, disp, mime, len) -> abrirFuera(Uri.parse(url)));

        // Must run before servidor() is read for the first load; a saved state restores the
        // history instead of loading the address again.
        migrarServidorAntiguo();
        if (saved != null) web.restoreState(saved); else web.loadUrl(servidor());
    }

    // Migración única: si la dirección guardada es de red local (RFC1918) se borra para que
    // tome la dirección inicial. Direcciones públicas que el usuario haya cargado a mano no se tocan.
    private void migrarServidorAntiguo() {
        // The flag is set even when nothing is removed, so the check runs only once per app data.
        if (prefs.getBoolean("servidor_nube", false)) return;
        String guardado = prefs.getString("servidor", null);
        SharedPreferences.Editor e = prefs.edit().putBoolean("servidor_nube", true);
        if (guardado != null && esRedLocal(Uri.parse(guardado).getHost())) e.remove("servidor");
        e.apply();
    }

    private static boolean esRedLocal(String host) {
        if (host == null) return false;
        return host.matches("^(10\\.\\d+|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d+\\.\\d+$");
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    @Override
    protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the menu appears only when there is no history left.
        if (web.canGoBack()) { web.goBack(); return; }
        new AlertDialog.Builder(this)
                .setTitle("ISP-PY")
                .setItems(new String[]{"Recargar", "Cambiar dirección del servidor", "Salir"}, (d, i) -> {
                    if (i == 0) web.reload();
                    else if (i == 1) pedirServidor(false);
                    else finish();
                }).show();
    }

    private String servidor() { return prefs.getString("servidor", SERVIDOR_INICIAL); }

    private static String normalizar(String raw) {
        String u = raw.trim();
        if (u.isEmpty()) return SERVIDOR_INICIAL;
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
        // Si es red local y no hay puerto, usar 8443.
        Uri parsed = Uri.parse(u);
        if (parsed.getPort() == -1 && "https".equals(parsed.getScheme()) && esRedLocal(parsed.getHost())) {
            u = u.replaceFirst("^(https://[^/]+)", "$1:8443");
        }
        if (!u.endsWith("/")) u += "/";
        return u;
    }

    /**
     * When obligatorio is true, the dialog cannot be dismissed and has no Cancel button; the calls
     * in this class pass false.
     */
    private void pedirServidor(boolean obligatorio) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(servidor());
        input.setSelectAllOnFocus(true);
        FrameLayout caja = new FrameLayout(this);
        // 20 dp converted to pixels for the current screen density.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        caja.setPadding(pad, pad / 2, pad, 0);
        caja.addView(input);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Dirección del sistema")
                .setMessage("Normalmente: " + Uri.parse(SERVIDOR_INICIAL).getHost()
                        + "\nDeje vacío para volver a esa dirección.")
                .setView(caja)
                .setCancelable(!obligatorio)
                .setPositiveButton("Conectar", (d, i) -> {
                    prefs.edit().putString("servidor", normalizar(input.getText().toString())).apply();
                    // Cleared so that a failure of the new address can show its own dialog.
                    errorMostrado = false;
                    web.loadUrl(servidor());
                });
        if (!obligatorio) b.setNegativeButton("Cancelar", null);
        b.show();
    }

    private boolean esDelServidor(Uri url) {
        // Compares hosts without regard to case and ignores scheme and port; a URL without a host
        // never counts as the server.
        return url.getHost() != null && url.getHost().equalsIgnoreCase(Uri.parse(servidor()).getHost());
    }

    private void abrirFuera(Uri url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "No hay una app para abrir: " + url, Toast.LENGTH_LONG).show(); }
    }

    private void mostrarErrorConexion(String detalle) {
        // At most one dialog at a time, and none while the activity is finishing.
        if (errorMostrado || isFinishing()) return;
        errorMostrado = true;
        new AlertDialog.Builder(this)
                .setTitle("Sin conexión con el sistema")
                .setMessage("No se pudo abrir " + servidor() + "\n(" + detalle + ")\n\n"
                        + "Verifique que el celular tenga internet (datos o Wi-Fi) y vuelva a intentar.")
                .setCancelable(false)
                .setPositiveButton("Reintentar", (d, i) -> { errorMostrado = false; web.loadUrl(servidor()); })
                .setNeutralButton("Cambiar dirección", (d, i) -> { errorMostrado = false; pedirServidor(false); })
                .setNegativeButton("Salir", (d, i) -> finish())
                .show();
    }

    // --- certificados ---

    private static String sha256(byte[] der) {
        // Returns 64 uppercase hex characters, or empty on failure, and callers treat empty as no
        // match.
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(der)) h.append(String.format("%02X", x));
            return h.toString();
        } catch (Exception e) { return ""; }
    }

    /** Huella del certificado que se empaqueta en res/raw/servidor (anclaje por defecto). */
    private String huellaCertificadoIncluido() {
        // Parses the bundled X.509 certificate and fingerprints its DER encoding; any failure
        // yields empty.
        try (InputStream in = getResources().openRawResource(R.raw.servidor)) {
            return sha256(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        } catch (Exception e) { return ""; }
    }

    private static byte[] derDe(SslCertificate cert) {
        try {
            // API 29 and later expose the X509Certificate directly; older versions read the DER
            // bytes from the bundle saved by saveState. Returns null on failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cert.getX509Certificate() != null)
                return cert.getX509Certificate().getEncoded();
            return SslCertificate.saveState(cert).getByteArray("x509-certificate");
        } catch (Exception e) { return null; }
    }

    private void decidirCertificado(SslErrorHandler handler, SslError error) {
        byte[] der = derDe(error.getCertificate());
        String huella = der == null ? "" : sha256(der);
        // The stored set is only read here; changes are made on a copy.
        Set<String> guardados = prefs.getStringSet("confiables", new HashSet<>());
        // Se aceptan la huella del certificado empaquetado y las que el usuario ya confió.
        if (!huella.isEmpty() && (huella.equals(huellaIncluida) || guardados.contains(huella))) {
            handler.proceed();
            return;
        }
        // Solo la PC de la oficina (red local) puede pedir confianza; el servidor público nunca.
        if (!esDelServidor(Uri.parse(error.getUrl())) || !esRedLocal(Uri.parse(servidor()).getHost())) { handler.cancel(); return; }
        // Shows the first 16 hex characters, which are the first 8 bytes of the digest.
        String corta = huella.length() >= 16 ? huella.substring(0, 16) : huella;
        new AlertDialog.Builder(this)
                .setTitle("Certificado nuevo del servidor")
                .setMessage("El servidor presenta un certificado no verificado (huella " + corta + "…)."
                        + "\n\nAcéptelo solo si es la PC de la oficina (modo emergencia). En servicio.example nunca debería aparecer.")
                .setCancelable(false)
                .setPositiveButton("Confiar", (d, i) -> {
                    // Copied because the set returned by getStringSet must not be changed in
                    // place.
                    Set<String> nuevo = new HashSet<>(guardados);
                    nuevo.add(huella);
                    prefs.edit().putStringSet("confiables", nuevo).apply();
                    // Saved before proceeding, so later errors with the same certificate pass
                    // without asking.
                    handler.proceed();
                })
                .setNegativeButton("Cancelar", (d, i) -> handler.cancel())
                .show();
    }

    // --- archivos / fotos ---

    private void limpiarCapturasViejas() {
        // listFiles returns null when the folder is missing or unreadable.
        File[] files = CapturaProvider.carpeta(this).listFiles();
        if (files == null) return;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so files older than one day are deleted.
        long limite = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File f : files) if (f.lastModified() < limite) f.delete();
    }

    private Intent intentCamara() {
        // A name stamped with the time keeps each request's file separate; fotoUri is overwritten
        // on every call.
        File foto = new File(CapturaProvider.carpeta(this), "foto_" + System.currentTimeMillis() + ".jpg");
        fotoUri = CapturaProvider.uriPara(foto);
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cam.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
        // The ClipData and the grant flags give the camera app read and write access to the
        // provider Uri.
        cam.setClipData(ClipData.newRawUri("foto", fotoUri));
        cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return cam;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, and results that arrive with no callback pending.
        if (requestCode != REQ_ARCHIVO || archivoCallback == null) return;
        Uri[] resultados = null;
        if (resultCode == RESULT_OK) {
            // Sin selección explícita se usa la foto que la cámara dejó en fotoUri.
            if (data != null && (data.getData() != null || data.getClipData() != null)
                    && !(data.getData() != null && data.getData().equals(fotoUri))) {
                resultados = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            // Falls back to the camera file only if it is non-empty, so a cancelled capture yields
            // null; a missing file also has length 0.
            if (resultados == null && fotoUri != null) {
                File f = new File(CapturaProvider.carpeta(this), fotoUri.getLastPathSegment());
                if (f.length() > 0) resultados = new Uri[]{fotoUri};
            }
        }
        // Null tells the page that nothing was chosen; clearing the field lets the page open a
        // chooser again.
        archivoCallback.onReceiveValue(resultados);
        archivoCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(requestCode, perms, grants);
        // A grant of either fine or coarse location is enough to allow the page.
        if (requestCode == REQ_UBICACION && geoCallback != null) {
            boolean ok = false;
            for (int g : grants) ok |= (g == PackageManager.PERMISSION_GRANTED);
            // retain is false, so the page's origin is asked again on later requests.
            geoCallback.invoke(geoOrigen, ok, false);
            if (!ok) Toast.makeText(this, "Sin permiso de ubicación: actívelo en Ajustes > Apps > ISP-PY", Toast.LENGTH_LONG).show();
            geoCallback = null;
        }
    }

    // --- clientes del WebView ---

    private class Cliente extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri url = req.getUrl();
            String esquema = url.getScheme() == null ? "" : url.getScheme();
            // tel:, mailto:, geo: y dominios ajenos salen por la app correspondiente
            if (esquema.equals("http") || esquema.equals("https")) {
                // Returning false keeps the page on the server's host inside the WebView.
                if (esDelServidor(url)) return false;
            }
            abrirFuera(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            decidirCertificado(handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Only main-frame failures show the dialog; failed subresources are ignored.
            if (req.isForMainFrame()) mostrarErrorConexion(String.valueOf(error.getDescription()));
        }

        @Override
        public void onPageFinished(WebView view, String url) { errorMostrado = false; }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A previous callback still pending is answered with null first, so none is left open.
            if (archivoCallback != null) archivoCallback.onReceiveValue(null);
            archivoCallback = callback;
            Intent chooser;
            // An input that asks for capture goes straight to the camera; otherwise the system
            // chooser is shown with the camera added as an extra option.
            if (params.isCaptureEnabled()) {
                chooser = intentCamara();                       // captura: directo a la cámara
            } else {
                chooser = Intent.createChooser(params.createIntent(), "Elegir archivo");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamara()});
            }
            try { startActivityForResult(chooser, REQ_ARCHIVO); return true; }
            catch (ActivityNotFoundException e) {
                // The callback is dropped and false is returned, so the WebView knows no chooser
                // was shown.
                archivoCallback = null;
                Toast.makeText(MainActivity.this, "No se encontró la cámara", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origen, GeolocationPermissions.Callback callback) {
            // If location is already granted, the page is allowed at once; otherwise the callback
            // is stored until onRequestPermissionsResult answers it.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origen, true, false);
            } else {
                geoOrigen = origen; geoCallback = callback;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_UBICACION);
            }
        }
    }
}
