package py.isp.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Entrega por content:// las fotos de la cámara: la cámara las escribe y la web las sube. */
public class CapturaProvider extends ContentProvider {

    /**
     * Must match the provider authority the app declares, or URIs from uriPara will not resolve.
     */
    private static final String AUTORIDAD = BuildConfig.APPLICATION_ID + ".capturas";

    /**
     * mkdirs creates the folder on first use; its false result when the folder already exists is
     * ignored.
     */
    static File carpeta(Context c) {
        File d = new File(c.getCacheDir(), "capturas");
        d.mkdirs();
        return d;
    }

    static Uri uriPara(File f) {
        return new Uri.Builder().scheme("content").authority(AUTORIDAD).appendPath(f.getName()).build();
    }

    private File archivo(Uri uri) { return new File(carpeta(getContext()), uri.getLastPathSegment()); }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "w" into flags; the camera writes through this
        // and the page reads through it.
        return ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public String getType(Uri uri) { return "image/jpeg"; }

    // La WebView pide nombre y tamaño del archivo que sube.
    @Override
    public Cursor query(Uri uri, String[] columnas, String sel, String[] args, String orden) {
        File f = archivo(uri);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Exactly one row; File.length gives 0 for a missing file, so an unwritten capture reports
        // size 0.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) { return null; }

    @Override
    public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }

    @Override
    public int delete(Uri uri, String sel, String[] args) { return 0; }
}
