/*
 * Drives the ExportareImportar screen under Robolectric through the Pantallas helpers. Each test
 * opens Modulos with one module and enters the export and import screen from its menu. It then
 * calls the screen's handlers directly and checks files on disk, toasts and started intents. An
 * export must match the live database byte for byte, both in the app's external files folder and
 * in the public Download/VersatilApp folder. An import is judged by the main database bytes, the
 * backup copy it leaves, and the rows Modulos shows after the back key.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** Export, share and import of the database (menu exportareimportar of Modulos), and the file explorer. */
@RunWith(RobolectricTestRunner.class)
public class ExportareImportarTest {

    /**
     * Matches names such as VersatilVRT(d-m-yyyy-h_m).db, with one or two digits per field, so
     * conFecha can find a date-named copy without knowing the clock time of the export.
     */
    private static final Pattern CON_FECHA = Pattern.compile("VersatilVRT\\(\\d{1,2}-\\d{1,2}-\\d{4}-\\d{1,2}_\\d{1,2}\\)\\.db");

    /**
     * Kept from abrir so later steps can use Modulos' menu, for example to add a module after an
     * export, while ExportareImportar stays open.
     */
    private Modulos modulos;

    /** The app with module Portón, and ExportareImportar opened from Modulos' menu. */
    private ExportareImportar abrir() {
        modulos = Pantallas.iniciar();
        // Only this module exists when the backups are made, so a restore must leave the list as
        // "Portón;" even after Garaje is added.
        Pantallas.agregarModulo("Portón", "04141234567", "1234");
        return Pantallas.porMenu(modulos, R.id.exportareimportar, ExportareImportar.class);
    }

    private static File descargas() {
        // The public folder the export writes to and the explorer browses; the tests delete it or
        // drop extra files into it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VersatilApp");
    }

    private static File baseDeDatos(String nombre) {
        // The app's databases live here; the tests read VersatilVRT.db and copiadeseguridad.db,
        // and one test makes a folder with the backup's name.
        return new File(Environment.getDataDirectory(), "data/a.mkjappdev.vrtadmin/databases/" + nombre);
    }

    private static byte[] bytes(File archivo) throws Exception {
        return Files.readAllBytes(archivo.toPath());
    }

    private static EditText campo(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The next activity the screen started with this action (the settings screen of onCreate comes first). */
    private static Intent iniciada(Activity a, String accion) {
        Intent i;
        // Each call pops one intent from the shadow's queue, so other actions are skipped and
        // consumed, and a later lookup only sees intents started after this match.
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && !accion.equals(i.getAction()));
        // The queue ran out without an intent of this action.
        if (i == null) {
            throw new AssertionError(accion + " no se inició");
        }
        return i;
    }

    /** Both copies equal the database, and the share chooser offers the public one through the FileProvider. */
    private static void exportado(ExportareImportar e, String nombre) throws Exception {
        // Read after the export, so both copies must equal the database as it is now.
        byte[] bd = bytes(baseDeDatos("VersatilVRT.db"));
        assertArrayEquals(bd, bytes(new File(e.getExternalFilesDir("/VersatilApp/"), nombre)));
        assertArrayEquals(bd, bytes(new File(descargas(), nombre)));
        // The chooser carries the SEND intent in EXTRA_INTENT; only that inner intent holds the
        // stream.
        Intent envio = iniciada(e, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        // The expected authority and versatilapp segment come from the FileProvider setup; the
        // name goes through Uri.encode so date-named copies compare too.
        assertEquals("content://a.MKJoules.VersatilVRT/versatilapp/" + Uri.encode(nombre), uri.toString());
    }

    private static String conFecha() {
        // Returns the first matching name, so the tests keep at most one date-named copy in the
        // folder.
        for (String nombre : descargas().list()) {
            if (CON_FECHA.matcher(nombre).matches()) {
                return nombre;
            }
        }
        throw new AssertionError("no hay copia con fecha en " + descargas());
    }

    /** Modulos as the back key of ExportareImportar opens it: the rows' descriptions. */
    private static String modulosMostrados(ExportareImportar e) {
        // The key is sent straight to onKeyDown; the screen reacts by starting Modulos, which
        // siguiente picks up.
        e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ListView lista = Pantallas.siguiente(e, Modulos.class).findViewById(R.id.listView_modulos);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lista.getCount(); i++) {
            // Each row view is built from the adapter and its description is joined with ';', so
            // "Portón;" means exactly one row.
            s.append(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.descrilista)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void exportarConNombreOFechaYCompartir() throws Exception {
        ExportareImportar e = abrir();
        EditText nombre = campo(e, R.id.archivoaexportar);
        descargas().delete();   // the user removed Download/VersatilApp: the export makes it again

        nombre.setText("copia");
        e.exportar_db(null);
        exportado(e, "copia.db");

        // compartir ignores the typed name
        e.compartir(null);
        // compartir writes a date-named copy and shares it.
        String fecha = conFecha();
        exportado(e, fecha);

        // Removes that copy so the next export's date-named file is the only match for conFecha.
        new File(descargas(), fecha).delete();
        // An empty name makes the export fall back to a date name.
        nombre.setText("");
        e.exportar_db(null);
        exportado(e, conFecha());
    }

    @Test
    public void explorarEscogerEImportar() throws Exception {
        ExportareImportar e = abrir();
        campo(e, R.id.archivoaexportar).setText("respaldo");
        e.exportar_db(null);
        // A non-.db file in the same folder, used to trigger the explorer's rejection toast.
        Files.write(new File(descargas(), "nota.txt").toPath(), "hola".getBytes());
        modulos.onOptionsItemSelected(new RoboMenuItem(R.id.agregar));
        Pantallas.agregarModulo("Garaje", "04147654321", "4321");
        // Taken after Garaje is added, so it differs from the exported backup, which lacks Garaje.
        byte[] antes = bytes(baseDeDatos("VersatilVRT.db"));

        exploradordearchivos x = Pantallas.porMenu(e, R.id.explorador, exploradordearchivos.class);
        // VersatilApp/ of the storage does not exist: it falls back to the storage root
        assertEquals("Estas en: " + Environment.getExternalStorageDirectory(), ((TextView) x.findViewById(R.id.rutaActual)).getText().toString());
        tocar(x, "/Download");
        tocar(x, "/VersatilApp");
        tocar(x, "nota.txt");
        assertEquals("El archivo debe terminar en .db", ShadowToast.getTextOfLatestToast());
        tocar(x, "respaldo.db");

        // Picking a .db file returns to a new ExportareImportar with the path already filled in.
        ExportareImportar e2 = Pantallas.siguiente(x, ExportareImportar.class);
        File respaldo = new File(descargas(), "respaldo.db");
        assertEquals(respaldo.getPath(), campo(e2, R.id.archivoaimportar).getText().toString());
        e2.importar_db(null);
        assertEquals("respaldo.db \n fue restaurado CORRECTAMENTE", ShadowToast.getTextOfLatestToast());
        // The database as it was before the import is kept as copiadeseguridad.db, and the main
        // file then takes the backup's bytes.
        assertArrayEquals(antes, bytes(baseDeDatos("copiadeseguridad.db")));
        assertArrayEquals(bytes(respaldo), bytes(baseDeDatos("VersatilVRT.db")));
        assertEquals("Portón;", modulosMostrados(e2));
    }

    /**
     * Finds the entry whose list text equals the name and taps it; on failure it reports the
     * folder the explorer shows.
     */
    private static void tocar(exploradordearchivos x, String nombre) {
        ListView lista = x.getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            if (nombre.equals(lista.getItemAtPosition(i))) {
                Pantallas.tocar(lista, i);
                return;
            }
        }
        throw new AssertionError(nombre + " no está en " + ((TextView) x.findViewById(R.id.rutaActual)).getText());
    }

    @Test
    public void importarRechazaOtroArchivoYCampoVacio() throws Exception {
        ExportareImportar e = abrir();
        File otra = new File(descargas(), "otra.db");
        // A valid SQLite file with an unrelated table, so the import must reject it on content,
        // not on the file format.
        SQLiteDatabase ajena = SQLiteDatabase.openOrCreateDatabase(otra, null);
        ajena.execSQL("create table clientes(nombre text)");
        ajena.close();
        byte[] antes = bytes(baseDeDatos("VersatilVRT.db"));

        campo(e, R.id.archivoaimportar).setText(otra.getPath());
        e.importar_db(null);
        assertEquals("La base de datos a importar esta dañada o no es compatible, ERROR DE IMPORTACION", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(antes, bytes(baseDeDatos("VersatilVRT.db")));

        // The backup cannot be written (a folder holds its name): the import stops before the copy.
        baseDeDatos("copiadeseguridad.db").delete();
        baseDeDatos("copiadeseguridad.db").mkdir();
        e.importar_db(null);
        // No toast is checked here, only that the main database kept its bytes.
        assertArrayEquals(antes, bytes(baseDeDatos("VersatilVRT.db")));

        campo(e, R.id.archivoaimportar).setText("");
        e.importar_db(null);
        assertEquals("El campo esta vacio ingrese el archivo a importar ", ShadowToast.getTextOfLatestToast());
        assertEquals("Portón;", modulosMostrados(e));
    }

    @Test
    public void importarLoQueElSelectorDaComoUriContent() throws Exception {
        ExportareImportar e = abrir();
        campo(e, R.id.archivoaexportar).setText("respaldo");
        e.exportar_db(null);
        File respaldo = new File(descargas(), "respaldo.db");
        modulos.onOptionsItemSelected(new RoboMenuItem(R.id.agregar));
        Pantallas.agregarModulo("Garaje", "04147654321", "4321");

        e.buscarimportar(null);
        // The picker intent started by buscarimportar; its result is fed back below.
        Intent selector = iniciada(e, Intent.ACTION_PICK);
        Uri uri = FileProvider.getUriForFile(e, "a.MKJoules.VersatilVRT", respaldo);
        // The picker answers with a content URI from the app's own FileProvider rather than a file
        // path.
        shadowOf(e).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(uri));
        // Result delivery is posted to the main looper, so idling it runs onActivityResult before
        // the import.
        shadowOf(Looper.getMainLooper()).idle();
        e.importar_db(null);
        assertEquals("respaldo.db \n fue restaurado CORRECTAMENTE", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes(respaldo), bytes(baseDeDatos("VersatilVRT.db")));
        assertEquals("Portón;", modulosMostrados(e));
    }

    @Test
    public void buscarimportarLlenaElCampoConLaRutaEscogida() {
        ExportareImportar e = abrir();
        e.buscarimportar(null);
        Intent selector = iniciada(e, Intent.ACTION_PICK);
        // The picker is asked for the MIME type application/db.
        assertEquals("application/db", selector.getType());
        File escogido = new File(descargas(), "copia.db");
        // A file URI becomes its plain path in the field; the file need not exist for this.
        shadowOf(e).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(escogido)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(escogido.getPath(), campo(e, R.id.archivoaimportar).getText().toString());
    }
}
