package a.MKJoules.VersatilVRT;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import a.MKJoules.VersatilVRT.servicios.SmsEnviados;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as a device gives it: an external storage whose public
 * folders (Download/...) lie under it, the data folder (Environment.getDataDirectory()) whose
 * data/<package> is the app's own data folder, and the permissions the user grants at the prompts.
 */
public final class Anfitrion {

    /** What ANDROID_DATA names for this JVM: Environment.getDataDirectory(). */
    private static File datos;

    private Anfitrion() {
    }

    public static void preparar() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Path externo = Files.createTempDirectory("almacenamiento");
            File tarjeta = ShadowEnvironment.addExternalDir(externo.toString());
            ShadowEnvironment.setExternalStorageDirectory(tarjeta.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(tarjeta.toPath());
            // Environment reads ANDROID_DATA in its static initializer, which Robolectric runs while
            // it builds the app, before any test code: so it gets here the folder that variable names.
            if (datos == null) {
                datos = Files.createTempDirectory("android_data").toFile();
            }
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA_PATH", datos.getPath());
            ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", datos);
            // Each test has a new app with a new data folder: data/<package> leads to this one's.
            Path enlace = datos.toPath().resolve("data").resolve(app.getPackageName());
            Files.createDirectories(enlace.getParent());
            Files.deleteIfExists(enlace);
            Files.createSymbolicLink(enlace, app.getDatabasePath("VersatilVRT.db").getParentFile().getParentFile().toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // A new app process has read no FileProvider roots yet; the last test's storage is gone.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        SmsEnviados.TEXTOS.clear();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
