/*
 * Robolectric tests start the module list with Pantallas.iniciar and check its SQLite state
 * through Tablas.filas. They cover schema creation and upgrade of an older database, adding,
 * editing, deleting and duplicating modules along with each module's memoriaN, memoriaNaux,
 * historialN and historialNaux tables, selection by tap, and the menus. Dialogs are reached
 * through ShadowDialog's latest dialog, and each click is followed by idling the main looper so
 * queued work finishes before the assertions. Queries join a row's columns with '|' into one
 * string so each row compares as a single value.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.Tablas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The module list as the app starts it: first start, add, edit mode, tap, menu. */
@RunWith(RobolectricTestRunner.class)
public class ModulosTest {

    /**
     * Application context, used for string resources and the database path.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // ---- jobs ----

    @Test
    public void primerInicioCreaYVerificaElEsquemaYAbreAgregar() {
        // With no modules stored, the add dialog opens by itself, showing añadir and hiding
        // modificar.
        Modulos modulos = Pantallas.iniciar();
        List<String> tablas = consulta("select name from sqlite_master where type='table'");
        assertTrue(tablas.toString(), tablas.contains("modulos") && tablas.contains("GPS") && tablas.contains("busqueda"));
        List<String> columnas = columnas("modulos");
        // Each listed column must exist; extra columns do not fail the test.
        for (String c : new String[]{"IDmod", "descripcion", "telefono", "clave", "seleccion", "fechastop", "horaenviada",
                "horastop", "tiempo", "actualizar", "solicitarmem", "ultimaposmem", "Buzondemsj", "esperandostatus",
                "smsstatus", "fechalaststatus", "version"}) {
            assertTrue(c, columnas.contains(c));
        }
        assertTrue(columnas("GPS").containsAll(List.of("Fecha", "Telefono", "IMEI", "url", "version", "cliente", "ciudad")));
        assertTrue(columnas("busqueda").containsAll(List.of("IDbus", "estado", "numero", "Ncontrol")));
        assertEquals(0, ((ListView) modulos.findViewById(R.id.listView_modulos)).getCount());
        Dialog d = dialogo();
        assertTrue(d.isShowing());
        assertEquals(ctx.getString(R.string.TextViewAgregarModulo), titulo(d));
        assertTrue(d.findViewById(R.id.añadir_boton).isShown());
        assertFalse(d.findViewById(R.id.modificar_boton).isShown());
    }

    @Test
    public void agregarGuardaElModuloYCreaSusTablas() {
        Modulos modulos = Pantallas.iniciar();
        Dialog d = dialogo();
        // The key "12-34" is stored as "1234"; the first module gets IDmod 1, mailbox 0, version
        // 3.3 and tables named after that id.
        Pantallas.agregarModulo("Portón", "5551234", "12-34");
        assertFalse(d.isShowing());
        assertEquals(ctx.getString(R.string.Toast_modulo_añadido), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("1|Portón|5551234|1234|0|3.3"),
                consulta("select IDmod||'|'||descripcion||'|'||telefono||'|'||clave||'|'||Buzondemsj||'|'||version from modulos"));
        assertTrue(consulta("select name from sqlite_master").containsAll(List.of("memoria1", "memoria1aux", "historial1", "historial1aux")));
        ListView lista = modulos.findViewById(R.id.listView_modulos);
        assertEquals(1, lista.getCount());
        // Builds the first row's view through the adapter to read the shown description.
        assertEquals("Portón", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.descrilista)).getText().toString());
    }

    @Test
    public void agregarRechazaClaveFueraDeRangoTelefonoVacioYNumeroDeOtro() {
        Modulos modulos = Pantallas.iniciar();
        Dialog d = dialogo();
        // Keys of 3 and 7 digits are refused and an empty phone is refused; the dialog stays open
        // and nothing is saved.
        Pantallas.agregarModulo("A", "5551", "123");
        assertEquals(ctx.getString(R.string.Toast_clave_fuera_de_rango), ShadowToast.getTextOfLatestToast());
        Pantallas.agregarModulo("A", "5551", "1234567");
        assertEquals(ctx.getString(R.string.Toast_clave_fuera_de_rango), ShadowToast.getTextOfLatestToast());
        Pantallas.agregarModulo("A", "", "1234");
        assertEquals(ctx.getString(R.string.numero_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(0, cuenta("modulos"));

        // A 6-digit key is accepted, as is 4 elsewhere; a second module with the same phone is
        // refused.
        Pantallas.agregarModulo("A", "5551", "123456");
        shadowOf(modulos).clickMenuItem(R.id.agregar);
        Dialog otro = dialogo();
        Pantallas.agregarModulo("B", "5551", "1234");
        assertEquals(ctx.getString(R.string.Toast_existe_numero_en_el_modulo), ShadowToast.getTextOfLatestToast());
        assertTrue(otro.isShowing());
        assertEquals(List.of("A|123456"), consulta("select descripcion||'|'||clave from modulos"));
    }

    @Test
    public void agregarSinClaveUsa0000YSinDescripcionElNombrePorDefecto() {
        Modulos modulos = Pantallas.iniciar();
        // An empty key saves 0000 with the factory-key toast; "abc" also ends up as 0000.
        Pantallas.agregarModulo("", "5551", "");
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.Toast_clave_de_fabrica)));
        shadowOf(modulos).clickMenuItem(R.id.agregar);
        Pantallas.agregarModulo("", "5552", "abc");
        // Default names carry 0 and 1 for the first and second modules.
        assertEquals(List.of("Versátil RT 0|0000", "Versátil RT 1|0000"),
                consulta("select descripcion||'|'||clave from modulos order by IDmod"));
    }

    @Test
    public void modificarDesdeElMenuEditarConSusReglasYSuPropioNumero() {
        Modulos modulos = conModulos("A", "5551", "B", "5552");
        // Without a selection, editar only shows a toast, yet the next tap opens the edit dialog
        // instead of Memoria.
        shadowOf(modulos).clickMenuItem(R.id.editar);
        assertEquals(ctx.getString(R.string.Toast_seleccione_modulo), ShadowToast.getTextOfLatestToast());
        Pantallas.tocar(lista(modulos), 0);
        assertNull("en edición un toque no abre Memoria", siguienteMemoria(modulos));
        Dialog d = dialogo();
        assertEquals(ctx.getString(R.string.TextViewEditaroEliminarmodulo), titulo(d));
        assertEquals("5551", texto(d, R.id.telefono_input));

        // Taking B's number is refused; keeping its own number is allowed, as the last attempt
        // shows.
        llenarYPulsar(d, "A2", "5552", "9999", R.id.modificar_boton);
        assertEquals(ctx.getString(R.string.Toast_existe_numero_en_el_modulo), ShadowToast.getTextOfLatestToast());
        // In edit an empty key is refused with a different message, unlike add, which falls back
        // to 0000.
        llenarYPulsar(d, "A2", "5551", "", R.id.modificar_boton);
        assertEquals(ctx.getString(R.string.longitud_de_clave_invalida), ShadowToast.getTextOfLatestToast());
        llenarYPulsar(d, "A2", "", "9999", R.id.modificar_boton);
        assertEquals(ctx.getString(R.string.numero_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        llenarYPulsar(d, "A2", "5551", "9999", R.id.modificar_boton);
        assertEquals(ctx.getString(R.string.Toast_se_modifico_modulo), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        assertEquals(List.of("1|A2|5551|9999", "2|B|5552|1234"),
                consulta("select IDmod||'|'||descripcion||'|'||telefono||'|'||clave from modulos order by IDmod"));
        // Edit mode is left once a change is saved.
        assertEquals(0, modulos.editar);
    }

    @Test
    public void eliminarTrasConfirmarBorraSusTablasYSinNingunoReabreAgregar() {
        Modulos modulos = conModulos("A", "5551", "B", "5552");
        Pantallas.mantener(lista(modulos), 0);
        Dialog edicion = dialogo();
        assertEquals(ctx.getString(R.string.TextViewEditaroEliminarmodulo), titulo(edicion));
        // Eliminar closes the edit dialog and opens a confirmation; the negative button leaves
        // both modules.
        edicion.findViewById(R.id.Eliminar).performClick();
        idle();
        android.support.v7.app.AlertDialog confirmar = (android.support.v7.app.AlertDialog) dialogo();
        assertFalse(edicion.isShowing());
        confirmar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, cuenta("modulos"));

        Pantallas.mantener(lista(modulos), 0);
        borrarConfirmando();
        assertEquals(List.of("B"), consulta("select descripcion from modulos"));
        List<String> tablas = consulta("select name from sqlite_master");
        // Deleting module 1 drops its four tables while module 2's stay.
        assertFalse(tablas.contains("memoria1") || tablas.contains("memoria1aux") || tablas.contains("historial1") || tablas.contains("historial1aux"));
        assertTrue(tablas.contains("memoria2"));
        assertEquals(1, lista(modulos).getCount());
        assertFalse("con módulos restantes no se abre Agregar", dialogo().isShowing());

        Pantallas.mantener(lista(modulos), 0);
        borrarConfirmando();
        assertEquals(0, cuenta("modulos"));
        assertEquals(0, lista(modulos).getCount());
        assertTrue(dialogo().isShowing());
        assertEquals(ctx.getString(R.string.TextViewAgregarModulo), titulo(dialogo()));
        // With the table emptied, the next module gets IDmod 1 again.
        Pantallas.agregarModulo("C", "5553", "1234");
        assertEquals(List.of("1"), consulta("select IDmod from modulos"));
    }

    @Test
    public void duplicarCopiaLaMemoriaAlDuplicado() {
        Modulos modulos = conModulos("Portón", "5551");
        SQLiteDatabase bd = new BasededatosSQL(ctx, null, null, 1).getWritableDatabase();
        // Rows are inserted straight into module 1's memory and aux tables, so the copy can be
        // checked.
        bd.execSQL("insert into memoria1(titulo,numero,tipo,estado,Ncontrol) values(?,?,?,?,?)", new Object[]{"Ana", "04141234567", "usuario", "ok", 1});
        bd.execSQL("insert into memoria1aux(titulo,numero,tipo,estado,Ncontrol) values(?,?,?,?,?)", new Object[]{"Luis", "04241234567", "usuario", "pendiente", 2});
        bd.close();
        Pantallas.mantener(lista(modulos), 0);
        dialogo().findViewById(R.id.duplicar_boton).performClick();
        idle();
        // The duplicate gets the next id, " copia" after the name, an empty phone and the same
        // key.
        assertEquals(List.of("1|Portón|5551|1234", "2|Portón copia||1234"),
                consulta("select IDmod||'|'||descripcion||'|'||telefono||'|'||clave from modulos order by IDmod"));
        // Both the memory and the aux rows are copied into the new id's tables.
        assertEquals(List.of("Ana|04141234567|1"), consulta("select titulo||'|'||numero||'|'||Ncontrol from memoria2"));
        assertEquals(List.of("Luis|04241234567|2"), consulta("select titulo||'|'||numero||'|'||Ncontrol from memoria2aux"));
        assertTrue(consulta("select name from sqlite_master").containsAll(List.of("historial2", "historial2aux")));
        assertEquals(2, lista(modulos).getCount());
    }

    @Test
    public void tocarFueraDeEdicionLoSeleccionaSoloAElYAbreMemoria() {
        Modulos modulos = conModulos("A", "5551", "B", "5552");
        Pantallas.tocar(lista(modulos), 0);
        // Each tap outside edit mode leaves only the tapped module selected and opens Memoria.
        Pantallas.tocar(lista(modulos), 1);
        assertEquals(List.of("1|false", "2|true"), consulta("select IDmod||'|'||seleccion from modulos order by IDmod"));
        assertNotNull(Pantallas.siguiente(modulos, Memoria.class));
    }

    @Test
    public void menuAbreExportareImportarEInformacion() {
        Modulos modulos = conModulos("A", "5551");
        assertNotNull(Pantallas.porMenu(modulos, R.id.exportareimportar, ExportareImportar.class));
        informacion info = Pantallas.porMenu(modulos, R.id.informacion, informacion.class);
        // The information screen shows the same version stored for modules.
        assertTrue(((TextView) info.findViewById(R.id.informacion_version)).getText().toString().contains("3.3"));
    }

    // ---- faults in the rules and branches ----

    @Test
    public void cancelarElDialogoDeAgregarDejaEditarConUnaPulsacionLarga() {
        Modulos modulos = conModulos("A", "5551");
        shadowOf(modulos).clickMenuItem(R.id.agregar);
        // Backing out of the add dialog must not leave the screen in add mode; the long press
        // below shows the edit buttons.
        dialogo().cancel(); // atrás
        idle();
        Pantallas.mantener(lista(modulos), 0);
        Dialog d = dialogo();
        assertEquals(ctx.getString(R.string.TextViewEditaroEliminarmodulo), titulo(d));
        assertTrue(d.findViewById(R.id.modificar_boton).isShown());
        assertFalse(d.findViewById(R.id.añadir_boton).isShown());
    }

    @Test
    public void baseAntiguaSinBuzondemsjYGpsSinCiudadLosRecibenAlIniciar() {
        // Builds an older database: modulos without Buzondemsj, GPS without ciudad, schema version
        // 1.
        File archivo = ctx.getDatabasePath("VersatilVRT.db");
        archivo.getParentFile().mkdirs();
        SQLiteDatabase vieja = SQLiteDatabase.openOrCreateDatabase(archivo, null);
        vieja.execSQL("create table modulos(IDmod integer primary key AUTOINCREMENT, descripcion text, telefono text, clave text,"
                + " seleccion text, fechastop text, horaenviada text, horastop text, tiempo text, actualizar text,"
                + " solicitarmem integer, ultimaposmem integer, esperandostatus integer, smsstatus text, fechalaststatus text, version text)");
        vieja.execSQL("insert into modulos(descripcion,telefono,clave) values(?,?,?)", new Object[]{"Viejo", "5551", "1234"});
        vieja.execSQL("create table GPS(IDgps integer primary key AUTOINCREMENT, Fecha text, Telefono text, IMEI text, url text, version text, cliente text)");
        vieja.execSQL("create table busqueda(IDbus integer primary key AUTOINCREMENT, estado text, numero text, Ncontrol integer)");
        vieja.setVersion(1);
        vieja.close();

        // Starting up adds Buzondemsj (and no column named Buzonsmj), keeps the existing row and
        // adds ciudad to GPS only.
        Modulos modulos = Pantallas.iniciar();
        assertTrue(columnas("modulos").contains("Buzondemsj"));
        assertFalse(columnas("modulos").contains("Buzonsmj"));
        assertEquals(1, lista(modulos).getCount());
        assertTrue(consulta("select name from sqlite_master").containsAll(List.of("GPS", "busqueda")));
        assertTrue(columnas("GPS").contains("ciudad"));
        assertFalse(columnas("busqueda").contains("ciudad"));
    }

    @Test
    public void unArchivoGuardadoEnLaCarpetaDeLaAppSigueTrasOtroInicio() throws Exception {
        Modulos modulos = Pantallas.iniciar();
        // A file in the app's external folder must survive another start of the screen, unchanged.
        File guardado = new File(modulos.getExternalFilesDir("/VersatilApp/"), "copia.db");
        Files.write(guardado.toPath(), "datos".getBytes());
        Robolectric.buildActivity(Modulos.class).setup();
        assertTrue(guardado.exists());
        assertEquals("datos", new String(Files.readAllBytes(guardado.toPath())));
    }

    // ---- helpers ----

    /** Two modules (desc, tel pairs) added through the first-start dialog and menu agregar, key 1234. */
    private static Modulos conModulos(String... descTel) {
        // Arguments come in description and phone pairs, so an odd count overruns the array; the
        // first module goes through the first-start dialog, the rest through menu agregar.
        Modulos modulos = Pantallas.iniciar();
        for (int i = 0; i < descTel.length; i += 2) {
            if (i > 0) {
                shadowOf(modulos).clickMenuItem(R.id.agregar);
            }
            Pantallas.agregarModulo(descTel[i], descTel[i + 1], "1234");
        }
        return modulos;
    }

    private void borrarConfirmando() {
        // Eliminar opens the confirmation, and its positive button deletes.
        dialogo().findViewById(R.id.Eliminar).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static android.content.Intent siguienteMemoria(Modulos modulos) {
        android.content.Intent i;
        // Consumes started intents until one targets Memoria; any others are dropped.
        while ((i = shadowOf(modulos).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Memoria.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Fills all three fields, then clicks the given button and lets queued work run.
     */
    private static void llenarYPulsar(Dialog d, String desc, String tel, String clave, int boton) {
        ((EditText) d.findViewById(R.id.descripcion_input)).setText(desc);
        ((EditText) d.findViewById(R.id.telefono_input)).setText(tel);
        ((EditText) d.findViewById(R.id.clave_input)).setText(clave);
        d.findViewById(boton).performClick();
        idle();
    }

    private static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    private static String titulo(Dialog d) {
        return texto(d, R.id.info_text);
    }

    private static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static ListView lista(Modulos m) {
        return m.findViewById(R.id.listView_modulos);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int cuenta(String tabla) {
        // count(*) returns a single row, read as an integer.
        return Integer.parseInt(consulta("select count(*) from " + tabla).get(0));
    }

    private List<String> columnas(String tabla) {
        return consulta("select name from pragma_table_info('" + tabla + "')");
    }

    private List<String> consulta(String sql) {
        return Tablas.filas(sql);
    }
}
