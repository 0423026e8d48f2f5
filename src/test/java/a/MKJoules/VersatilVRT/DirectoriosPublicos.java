package a.MKJoules.VersatilVRT;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host's part: on a device a public directory, even one asked for as "/VersatilApp/", lies
 * under the external storage, where Robolectric's shadow would resolve that one from "/".
 * Registered for every test in robolectric.properties.
 */
@Implements(Environment.class)
public class DirectoriosPublicos extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String tipo) {
        File tarjeta = Environment.getExternalStorageDirectory();
        return tipo == null ? tarjeta : new File(tarjeta, tipo);
    }
}
