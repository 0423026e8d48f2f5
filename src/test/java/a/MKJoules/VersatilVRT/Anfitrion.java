package a.MKJoules.VersatilVRT;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as a device gives it: an external storage whose public
 * folders (Download/...) lie under it, and the permissions the user grants at the prompts.
 */
public final class Anfitrion {

    private Anfitrion() {
    }

    public static void preparar() {
        try {
            Path externo = Files.createTempDirectory("almacenamiento");
            File tarjeta = ShadowEnvironment.addExternalDir(externo.toString());
            ShadowEnvironment.setExternalStorageDirectory(tarjeta.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(tarjeta.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
