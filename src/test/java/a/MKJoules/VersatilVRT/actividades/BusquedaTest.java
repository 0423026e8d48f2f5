/*
 * Robolectric tests of Busqueda reached the way a user reaches it: a fresh app, one module added
 * in Modulos, its row tapped to open Memoria, then Memoria's Buscar menu item. Each test seeds the
 * module's memoria<Idmod> and memoria<Idmod>aux tables through Tablas, drives the search field,
 * the result list and the edit dialogs, and checks the tables, the listed results, the SMS
 * recorded by SmsEnviados and the handling of replies injected through ModuloSimulado. The table
 * helpers query the database afresh, so assertions never rely on the screen's cached state.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.Tablas;
import a.MKJoules.VersatilVRT.listas.Lista_memoria;
import a.MKJoules.VersatilVRT.servicios.ModuloSimulado;
import a.MKJoules.VersatilVRT.servicios.SmsEnviados;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Busqueda opened as the app opens it: Memoria's menu Buscar, one module "Portón". */
@RunWith(RobolectricTestRunner.class)
public class BusquedaTest {

    private static final String MODULO = "04125550000";
    private Busqueda b;

    @Before
    public void abrir() {
        // Runs before each test, so each test gets a new app, a new database and a new Busqueda;
        // the module's phone and key 1234 reappear in the expected SMS texts.
        b = Pantallas.porMenu(Pantallas.memoriaDeUnModulo(MODULO, "1234"), R.id.Buscar, Busqueda.class);
    }

    // --- helpers ---

    private String mem() { return "memoria" + b.Idmod; }

    /**
     * Pending changes live in the aux table beside the memory table; both names come from the
     * Idmod that Busqueda holds for the selected module.
     */
    private String aux() { return "memoria" + b.Idmod + "aux"; }

    /** A phone row as Memoria writes it (memoria: agregado/suspendido with its position; aux: pending). */
    private void fila(String tabla, String titulo, String numero, String estado, String ncontrol) {
        // The type is always "telefono" here; a null ncontrol leaves the Ncontrol column unset.
        Tablas.fila(tabla, titulo, numero, "telefono", estado, ncontrol);
    }

    /** titulo|estado of the number's row in tabla, or null. */
    private String fila(String tabla, String numero) {
        // Only the first match is returned, for example "Ana|agregado"; null means the number has
        // no row in that table.
        List<String> r = Tablas.filas("select titulo,estado from " + tabla + " where numero=?", numero);
        return r.isEmpty() ? null : r.get(0);
    }

    private int filas(String tabla) {
        return Tablas.filas("select * from " + tabla).size();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Types the text and presses the Buscar button (android:onClick="pul_buscar"). */
    private void buscar(String texto) {
        ((EditText) b.findViewById(R.id.text_a_buscar)).setText(texto);
        ((ViewGroup) b.findViewById(R.id.pantalla_busqueda)).getChildAt(1).performClick();
        // Idling the main looper runs whatever the click queued on the main thread before the list
        // is read.
        idle();
    }

    private ListView lista() { return (ListView) b.findViewById(R.id.lista_de_busqueda); }

    /** "numero estado" of each listed result. */
    private List<String> resultados() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lista().getAdapter().getCount(); i++) {
            // Items are the Lista_memoria entries themselves, because Lista_adaptador.getItem
            // returns the entry.
            Lista_memoria e = (Lista_memoria) lista().getAdapter().getItem(i);
            r.add(e.get_numero() + " " + e.get_estado());
        }
        return r;
    }

    /**
     * Finds a row by its number so that tests do not depend on result order; a missing number
     * fails the test.
     */
    private int posicion(String numero) {
        for (int i = 0; i < lista().getAdapter().getCount(); i++) {
            if (((Lista_memoria) lista().getAdapter().getItem(i)).get_numero().equals(numero)) return i;
        }
        throw new AssertionError(numero + " no listado");
    }

    /** Taps the result and presses a button of its edit dialog. */
    private void editar(String numero, int boton) {
        Pantallas.tocar(lista(), posicion(numero));
        // The tap opens the entry's edit dialog; the given button, such as eliminar_boton or
        // buscar_boton, is found in that latest dialog and clicked.
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        idle();
    }

    private void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits (bounded) for the Timer's actualizardatos to read the reply; returns the wait dialog's text. */
    private String esperarRespuesta() throws InterruptedException {
        // mMessageView is the wait dialog's private message view, read by reflection to see the
        // text that the Timer sets.
        TextView mensaje = ReflectionHelpers.getField(b.progressDialog, "mMessageView");
        // A Timer runs its task on its own thread, so the loop sleeps and idles for at most 100
        // rounds of 50 ms, about 5 s, until the text starts with "usuario". After that it returns
        // whatever text is shown.
        for (int i = 0; i < 100 && !mensaje.getText().toString().startsWith("usuario"); i++) {
            Thread.sleep(50);
            idle();
        }
        return mensaje.getText().toString();
    }

    /** The radio reports the last SMS as sent; returns the bodies copied to the sent box so far. */
    private List<String> radioEnvio() throws Exception {
        // Reports the pending SMS as sent, which is when the app copies it to the sent box if
        // Buzondemsj is set. Insert statements accumulate, so the list holds every copy made on
        // this resolver.
        SmsEnviados.informarEnviado(b);
        List<String> copias = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(b.getContentResolver()).getInsertStatements()) {
            copias.add(s.getContentValues().getAsString("body"));
        }
        return copias;
    }

    // --- jobs ---

    @Test
    public void buscarPorTexto_listaCoincidenciasYSinNingunaLoDice() {
        // Ana and Beto are in memory, Beto also has a pending suspender in aux, and Carla exists
        // only as a pending addition.
        fila(mem(), "Ana", "4125551111", "agregado", "1");
        fila(mem(), "Beto", "4125552222", "agregado", "2");
        fila(aux(), "Beto", "4125552222", "suspender", "2");
        fila(aux(), "Carla", "4145553333", "agregar", null);

        buscar("412555");
        // the pending row stands for its number; Carla's number does not match
        assertEquals(Arrays.asList("4125551111 agregado", "4125552222 suspender"), resultados());
        // The match here ignores case on the title: "carla" finds Carla.
        buscar("carla");
        assertEquals(Arrays.asList("4145553333 agregar"), resultados());

        // With no match the list is empty and the help text says so.
        buscar("zzz");
        assertEquals(0, lista().getAdapter().getCount());
        TextView ayuda = (TextView) b.findViewById(R.id.textodeayuda);
        assertEquals(View.VISIBLE, ayuda.getVisibility());
        assertEquals("No existe ninguna coincidencia", ayuda.getText().toString());
    }

    @Test
    public void tocarResultado_modificarEnColaYEliminarTrasConfirmar() {
        fila(mem(), "Ana", "4125551111", "agregado", "1");
        fila(mem(), "Eva", "4125555555", "agregado", "5");
        buscar("412");

        Pantallas.tocar(lista(), posicion("4125551111"));
        // getRootView climbs from a known field to the dialog's root, so the other fields and
        // buttons are found in the same window.
        View dialogo = ShadowDialog.getLatestDialog().findViewById(R.id.descripcion_input).getRootView();
        assertEquals("Ana", ((EditText) dialogo.findViewById(R.id.descripcion_input)).getText().toString());
        assertEquals("4125551111", ((EditText) dialogo.findViewById(R.id.telefono_input)).getText().toString());
        ((EditText) dialogo.findViewById(R.id.descripcion_input)).setText("Ana María");
        dialogo.findViewById(R.id.modificar_boton).performClick();
        idle();
        // Modificar only queues the change: aux gets the new title with the state "modificar"
        // followed by the old state, while memoria is untouched.
        assertEquals("Ana María|modificar agregado", fila(aux(), "4125551111"));
        assertEquals("Ana|agregado", fila(mem(), "4125551111"));

        editar("4125555555", R.id.eliminar_boton);
        assertEquals("Eva|agregado", fila(mem(), "4125555555"));   // not before the confirmation
        // After confirming, neither table holds Eva's number, and the list shows only the
        // remaining match with its aux state.
        confirmar();
        assertNull(fila(mem(), "4125555555"));
        assertNull(fila(aux(), "4125555555"));
        assertEquals(Arrays.asList("4125551111 modificar agregado"), resultados());
    }

    @Test
    public void tocarResultado_SuspActSuspendeActivaODeshacePorEstado() {
        fila(mem(), "Ana", "4125551111", "agregado", "1");
        fila(mem(), "Beto", "4125552222", "suspendido", null);
        fila(mem(), "Dora", "4125554444", "agregado", "4");
        fila(aux(), "Dora", "4125554444", "suspender", "4");
        buscar("412");

        // Susp_Act acts by state: an active entry gets a pending suspender, a suspended one gets a
        // pending agregar, and an entry already pending suspender loses that aux row while memoria
        // keeps it active.
        editar("4125551111", R.id.Susp_Act);
        confirmar();
        assertEquals("Ana|suspender", fila(aux(), "4125551111"));

        editar("4125552222", R.id.Susp_Act);
        confirmar();
        assertEquals("Beto|agregar", fila(aux(), "4125552222"));

        editar("4125554444", R.id.Susp_Act);
        confirmar();
        assertNull(fila(aux(), "4125554444"));
        assertEquals("Dora|agregado", fila(mem(), "4125554444"));
    }

    @Test
    public void buscarEnElModulo_envioBUSCARyLaRespuestaDiceActivoONoGrabado() throws Exception {
        fila(mem(), "Ana", "4125551111", "agregado", "5");
        fila(mem(), "Beto", "4125552222", "agregado", "6");
        try (BasededatosSQL bd = new BasededatosSQL(b, null, null, 1)) {
            // Setting Buzondemsj on the selected module makes each sent command be copied to the
            // sent box, with the key masked as xxxx.
            bd.getWritableDatabase().execSQL("update modulos set Buzondemsj=1 where seleccion='true'");
        }
        buscar("412");

        editar("4125551111", R.id.buscar_boton);
        assertTrue(SmsEnviados.TEXTOS.isEmpty());                 // not before the confirmation
        confirmar();
        // The SMS goes to the module's phone with the real key; only the sent-box copy hides it.
        assertEquals(Arrays.asList(MODULO + "|CLAVE 1234 BUSCAR 4125551111"), SmsEnviados.TEXTOS);
        assertEquals(Arrays.asList("CLAVE xxxx BUSCAR 4125551111"), radioEnvio());
        // The wait dialog stays open until the reply is read.
        assertTrue(b.progressDialog.isShowing());
        ModuloSimulado.responder(MODULO, "BUSCAR 4125551111 MEM: 5");
        // A reply with a position after "MEM:" is shown as ACTIVO; the second search shows that
        // one with nothing after it reads NO grabado.
        assertEquals("usuario: 4125551111 ACTIVO", esperarRespuesta());
        assertEquals(0, filas("busqueda"));                       // the reply is consumed: the wait ended

        editar("4125552222", R.id.buscar_boton);
        confirmar();
        assertEquals(MODULO + "|CLAVE 1234 BUSCAR 4125552222", SmsEnviados.TEXTOS.get(1));
        // each search is copied to the sent box once: the first is not copied again
        assertEquals(Arrays.asList("CLAVE xxxx BUSCAR 4125551111", "CLAVE xxxx BUSCAR 4125552222"), radioEnvio());
        ModuloSimulado.responder(MODULO, "BUSCAR 4125552222 MEM:");
        assertEquals("usuario 4125552222 NO grabado", esperarRespuesta());
        // The result stays on screen until Aceptar is pressed, which closes the dialog.
        b.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Aceptar
        idle();
        assertFalse(b.progressDialog.isShowing());
    }

    /** Also the mend: the long press looked the entry up by Ncontrol, so nothing happened. */
    @Test
    public void mantenerPulsado_suspendeActivaODeshacePorEstado() {
        fila(mem(), "Ana", "4125551111", "agregado", "7");
        fila(mem(), "Beto", "4125552222", "suspendido", null);
        fila(aux(), "Carla", "4125553333", "agregar", null);
        buscar("412");

        // The long press follows the same rules as Susp_Act: active gets suspender in aux,
        // suspended gets agregar, and a pending addition is dropped, so Carla leaves the results.
        Pantallas.mantener(lista(), posicion("4125551111"));
        confirmar();
        assertEquals("Ana|suspender", fila(aux(), "4125551111"));
        assertEquals("Ana|agregado", fila(mem(), "4125551111"));

        Pantallas.mantener(lista(), posicion("4125552222"));
        confirmar();
        assertEquals("Beto|agregar", fila(aux(), "4125552222"));

        Pantallas.mantener(lista(), posicion("4125553333"));
        confirmar();
        assertNull(fila(aux(), "4125553333"));
        assertEquals(Arrays.asList("4125551111 suspender", "4125552222 agregar"), resultados());
    }

    @Test
    public void menus_abrenConfiguracionesEHistorial() {
        // Each porMenu call throws an AssertionError if the item does not start the expected
        // activity.
        Pantallas.porMenu(b, R.id.configuraciones, Configuraciones.class);
        Pantallas.porMenu(b, R.id.historial, Historial.class);
    }

    // --- faults ---

    /** A number of fewer than ten digits comes back empty: it is refused and the entry keeps its number. */
    @Test
    public void modificarConMenosDeDiezDigitos_seRechazaYConservaElNumero() {
        // Eva exists only as a pending addition, so the refusal is checked against aux alone.
        fila(aux(), "Eva", "4125555555", "agregar", null);
        buscar("Eva");

        Pantallas.tocar(lista(), 0);
        View dialogo = ShadowDialog.getLatestDialog().findViewById(R.id.telefono_input).getRootView();
        ((EditText) dialogo.findViewById(R.id.telefono_input)).setText("12345");
        dialogo.findViewById(R.id.modificar_boton).performClick();
        idle();
        // The too-short number gives its toast, and aux still holds exactly one unchanged row.
        assertEquals(b.getString(R.string.numero_menor_a_10_digitos), ShadowToast.getTextOfLatestToast());
        assertEquals("Eva|agregar", fila(aux(), "4125555555"));
        assertEquals(1, filas(aux()));
    }
}
