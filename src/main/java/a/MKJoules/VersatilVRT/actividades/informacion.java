/*
 * Shows an about screen: the name field gets the app's name and the version field gets a formatted
 * string built from the installed package's version name and version code. If the PackageManager
 * cannot find the app's own package, the stack trace is printed and the version field keeps what
 * the layout gave it.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.R;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen: the app's name and its version name and code, read from the PackageManager as
 * Modulos reads them.
 */
public class informacion extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacion);
        setTitle(R.string.menu_informacion);
        TextView nombre = (TextView) findViewById(R.id.informacion_nombre);
        TextView version = (TextView) findViewById(R.id.informacion_version);
        nombre.setText(R.string.app_name);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // informacion_version takes the version name, then the version code, as its two format
            // arguments.
            version.setText(getString(R.string.informacion_version, pInfo.versionName, pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
