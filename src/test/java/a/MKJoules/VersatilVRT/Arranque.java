/*
 * Test that gets the launch intent from the package manager, builds and fully sets up that
 * activity under Robolectric, and prints its title, the text of each row of the module list and,
 * if a dialog is showing, that dialog's info text and visible buttons. It then asserts that the
 * title is "Módulos" and that the dialog reads "Agregar módulo". textos and botones walk a view
 * tree depth first to collect what is printed.
 */
package a.MKJoules.VersatilVRT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the Android launcher does (the manifest's MAIN/LAUNCHER activity) and prints
 * what its first screen shows. README: mvn -B test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancaComoElLanzador() throws Exception {
        // The host is prepared before the activity is built, so storage, the data folder link and
        // the granted permissions are in place when onCreate runs.
        Anfitrion.preparar();
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("el manifiesto no declara MAIN/LAUNCHER", lanzador);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
        Activity pantalla = Robolectric.buildActivity(clase, lanzador).setup().get();

        StringBuilder salida = new StringBuilder("== " + pantalla.getTitle() + " ==\n");
        ListView lista = pantalla.findViewById(R.id.listView_modulos);
        for (int i = 0; i < lista.getCount(); i++) {
            // Each row is inflated afresh with a null convertView, so the printout does not depend
            // on which rows the ListView has laid out.
            salida.append("  ").append(textos(lista.getAdapter().getView(i, null, lista))).append('\n');
        }
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            View vista = dialogo.findViewById(R.id.info_text);
            salida.append("[diálogo] ").append(((TextView) vista).getText()).append('\n');
            salida.append("  botones: ").append(botones(dialogo.getWindow().getDecorView())).append('\n');
        }
        System.out.print(salida);

        assertEquals("Módulos", pantalla.getTitle().toString());
        // dialogo is used here without the null check above: the test expects a dialog to have
        // been shown at start.
        assertEquals("Agregar módulo", ((TextView) dialogo.findViewById(R.id.info_text)).getText().toString());
    }

    /**
     * Joins the text of every TextView under the view, each followed by a space. A TextView's
     * children are not visited, and Buttons are TextViews, so their labels appear here too.
     */
    private static String textos(View vista) {
        if (vista instanceof TextView) {
            return ((TextView) vista).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                s.append(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return s.toString();
    }

    private static String botones(View vista) {
        // Hidden branches are skipped whole, so only buttons the user could see are listed.
        if (!vista.isShown()) {
            return "";
        }
        if (vista instanceof Button) {
            return "[" + ((Button) vista).getText() + "] ";
        }
        StringBuilder s = new StringBuilder();
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                s.append(botones(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
