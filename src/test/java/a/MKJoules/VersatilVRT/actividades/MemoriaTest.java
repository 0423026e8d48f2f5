/*
 * Robolectric tests drive the Memoria screen for one chosen module through its add and edit
 * dialogs, list taps, long presses, menu items and the accept-and-send button. They then check
 * each row's status string, the status counters and the SMS texts captured in SmsEnviados.TEXTOS.
 * Module replies go in through ModuloSimulado.responder, and the screen's actualizarpantalla task
 * is run by hand so the list reloads from the database. Helpers always act on ShadowDialog's
 * latest dialog, so each step works on whichever dialog opened last. enviados() drains the
 * captured texts, so each assertion sees only the sends made since the previous drain.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.listas.Lista_memoria;
import a.MKJoules.VersatilVRT.servicios.ModuloSimulado;
import a.MKJoules.VersatilVRT.servicios.SmsEnviados;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Memoria as the app opens it (module "Portón", 04125550000, key 1234, chosen in Modulos): each job
 * of the screen, the SMS it sends read from SmsEnviados and the module's replies delivered through
 * the SMS receiver. The list is reloaded by running the screen's own timer task once.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoriaTest {
    /**
     * Number of the module; every captured SMS is this number, a '|' and the command text.
     */
    private static final String MODULO = "04125550000";
    /**
     * Ten-digit form the screen stores: "+58 412-555-1234" and "0412 555 1234" both land on this
     * value, which the duplicate check in the first test relies on.
     */
    private static final String ANA = "4125551234";
    private static final String BETO = "4125552222";
    /**
     * Serial of a remote control, stored and looked up as typed.
     */
    private static final String SERIAL = "10.20.30.40.50.60";

    /**
     * Screen under test, rebuilt before each test.
     */
    private Memoria m;

    @Before
    public void abrir() {
        // Key 1234 given here is the one each "CLAVE 1234" command carries.
        m = Pantallas.memoriaDeUnModulo(MODULO, "1234");
        // TEXTOS is static, so sends left by earlier tests or by opening the screen would
        // otherwise show up in this test's first enviados().
        SmsEnviados.TEXTOS.clear();
    }

    @After
    public void cerrar() {
        // Stops the screen's timer so its periodic task does not outlive the test.
        m.timer.cancel();
    }

    @Test
    public void agregarTelefonoYControl_rechazaNumeroCortoORepetido() {
        agregar("Ana", "+58 412-555-1234", false);
        agregar("Portón", SERIAL, true);
        assertEquals("agregar", estado(ANA));
        assertEquals("telefono", fila(ANA).get_tipo());
        assertEquals("agregar control", estado(SERIAL));
        assertEquals("control remoto", fila(SERIAL).get_tipo());
        // Both new rows count as pending before anything is sent.
        assertEquals("2", texto(R.id.estatus_pen));
        assertEquals(View.VISIBLE, m.findViewById(R.id.Baceptoyenvio).getVisibility());

        // "555-1234" has 7 digits, under the 10 required; the dialog stays open, so the next
        // agregar reuses it instead of opening another.
        agregar("Corto", "555-1234", false);
        assertEquals(m.getString(R.string.numero_menor_a_10_digitos), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        agregar("Otra vez", "0412 555 1234", false);
        assertEquals(m.getString(R.string.telefono_ya_agregado), ShadowToast.getTextOfLatestToast());
        // Rejected numbers add no rows, and nothing is sent until accept-and-send.
        assertEquals(2, m.lista.getCount());
        assertTrue(SmsEnviados.TEXTOS.isEmpty());
    }

    @Test
    public void aceptarYEnviar_laRespuestaDelModuloAsientaActivoSuspendidoOBorrado() throws Exception {
        agregar("Ana", ANA, false);
        agregar("Portón", SERIAL, true);
        aceptarYEnviar();
        // One command per pending row, in list order: a phone by its number, a control by its
        // serial.
        assertEquals(Arrays.asList(MODULO + "|CLAVE 1234 GRABAR " + ANA,
                MODULO + "|CLAVE 1234 GRABAR CONTROL " + SERIAL), enviados());
        assertEquals("confirmar agregar", estado(ANA));
        assertEquals("confirmar agregar control", estado(SERIAL));
        assertEquals(View.GONE, m.findViewById(R.id.Baceptoyenvio).getVisibility());
        // Once the radio reports the sends, no receiver of them is left registered.
        SmsEnviados.informarEnviado(m);
        // Counts receivers still registered for the sent and delivered actions.
        assertEquals(0, receptores("ENVIADO") + receptores("RECIBIDO"));

        // A bare GRABAR confirms the phone; "CONTROL MEM: 3" confirms the control and gives it
        // memory position 3, used later to delete it.
        responder("GRABAR\n" + ANA);
        responder("GRABAR\nCONTROL MEM: 3");
        assertEquals("Activo", estado(ANA));
        assertEquals("Activo", estado(SERIAL));
        assertEquals("3", fila(SERIAL).get_posicion());
        assertEquals("2", texto(R.id.estatus_act));
        assertEquals("0", texto(R.id.estatus_pen));

        // A tap on an Activo phone asks to suspend; a long press on the control, then eliminar,
        // asks to delete it.
        Pantallas.tocar(m.lista, posicion(ANA));
        confirmar();
        Pantallas.mantener(m.lista, posicion(SERIAL));
        boton(R.id.eliminar_boton);
        confirmar();
        assertEquals("suspender", estado(ANA));
        assertEquals("borrar control", estado(SERIAL));
        Pantallas.mantener(m.lista, posicion(SERIAL));
        // Changing only the description of a row pending deletion prefixes "modificar " to its
        // state.
        escribir(R.id.descripcion_input, "Portón viejo");
        boton(R.id.modificar_boton);
        assertEquals("modificar borrar control", estado(SERIAL));
        aceptarYEnviar();
        // Suspension is sent as BORRAR with the number; the control is deleted by its position 3,
        // not its serial.
        assertEquals(Arrays.asList(MODULO + "|CLAVE 1234 BORRAR " + ANA, MODULO + "|CLAVE 1234 BORRAR CONTROL 3"), enviados());
        assertEquals("confirmar suspender", estado(ANA));
        assertEquals("confirmar borrar control", estado(SERIAL));
        assertEquals(View.GONE, m.findViewById(R.id.Baceptoyenvio).getVisibility());

        // BORRAR leaves the phone Suspendido but removes the control row outright.
        responder("BORRAR\n" + ANA);
        responder("BORRAR\nCONTROL 3");
        assertEquals("Suspendido", estado(ANA));
        assertNull(fila(SERIAL));
        assertEquals("1", texto(R.id.estatus_sus));
    }

    @Test
    public void tocar_suspendeActivaDeshaceOEliminaTrasSuDialogo() {
        // Replies for numbers not yet listed add them as rows, so the setup needs no dialogs.
        responder("GRABAR\n" + ANA);
        responder("GRABAR\n" + BETO);
        responder("BORRAR\n" + BETO);
        assertEquals("Activo", estado(ANA));
        assertEquals("Suspendido", estado(BETO));

        // The dialog alone does not change the state; only confirming it does.
        Pantallas.tocar(m.lista, posicion(ANA));
        assertEquals(m.getString(R.string.titulo_dialogo_suspender), tituloDelDialogo());
        assertEquals("Activo", estado(ANA));
        confirmar();
        assertEquals("suspender", estado(ANA));
        Pantallas.tocar(m.lista, posicion(BETO));
        assertEquals(m.getString(R.string.titulo_dialogo_activar), tituloDelDialogo());
        confirmar();
        assertEquals("agregar", estado(BETO));

        // Tapping a row with a pending change offers to undo it, restoring Activo or Suspendido.
        Pantallas.tocar(m.lista, posicion(ANA));
        assertEquals(m.getString(R.string.titulo_dialogo_deshacer), tituloDelDialogo());
        confirmar();
        assertEquals("Activo", estado(ANA));
        Pantallas.tocar(m.lista, posicion(BETO));
        confirmar();
        assertEquals("Suspendido", estado(BETO));

        agregar("Caro", "4125553333", false);
        aceptarYEnviar();
        // A row already sent but not yet confirmed offers elimination, which removes it without
        // waiting for the module.
        Pantallas.tocar(m.lista, posicion("4125553333"));
        assertEquals(m.getString(R.string.titulo_dialogo_eliminar), tituloDelDialogo());
        confirmar();
        assertNull(fila("4125553333"));
    }

    @Test
    public void mantener_dialogoDeEdicion_modificaSuspendeEliminaOCancela() {
        responder("GRABAR\n" + ANA);
        Pantallas.mantener(m.lista, posicion(ANA));
        Dialog d = ShadowDialog.getLatestDialog();
        // For an Activo row the phone field is locked and the toggle button reads Suspender.
        assertEquals(m.getString(R.string.TextViewEditaroEliminarUsuarioMemoria), ((TextView) d.findViewById(R.id.info_text)).getText().toString());
        assertFalse(d.findViewById(R.id.telefono_input).isEnabled());
        assertEquals("Suspender", ((Button) d.findViewById(R.id.Susp_Act)).getText().toString());
        escribir(R.id.descripcion_input, "Ana Casa");
        boton(R.id.modificar_boton);
        // A description-only change needs no SMS: accept sends nothing and returns the row to
        // Activo with its new title.
        assertEquals("modificar agregado", estado(ANA));
        aceptarYEnviar();
        assertTrue(enviados().isEmpty());
        assertEquals("Activo", estado(ANA));
        assertEquals("Ana Casa", fila(ANA).get_titulo());

        agregar("Beto", BETO, false);
        Pantallas.mantener(m.lista, posicion(BETO));
        // A row still pending addition allows a new number; the row moves to the normalized
        // number, 4125554444, in state "modificar agregar".
        escribir(R.id.telefono_input, "(412) 555-4444");
        boton(R.id.modificar_boton);
        assertNull(fila(BETO));
        assertEquals("modificar agregar", estado("4125554444"));

        Pantallas.mantener(m.lista, posicion(ANA));
        boton(R.id.cancelar_boton);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Activo", estado(ANA));

        Pantallas.mantener(m.lista, posicion(ANA));
        // Susp_Act followed by confirmation has the same effect as a tap.
        boton(R.id.Susp_Act);
        confirmar();
        assertEquals("suspender", estado(ANA));
        Pantallas.mantener(m.lista, posicion(ANA));
        // Eliminar on a row pending suspension asks to delete it and marks it "borrar".
        boton(R.id.eliminar_boton);
        assertEquals(m.getString(R.string.titulo_dialogo_borrar), tituloDelDialogo());
        confirmar();
        assertEquals("borrar", estado(ANA));
        Pantallas.mantener(m.lista, posicion("4125554444"));
        // Eliminar on a never-sent addition offers to undo it, which removes the row.
        boton(R.id.eliminar_boton);
        assertEquals(m.getString(R.string.titulo_dialogo_deshacer), tituloDelDialogo());
        confirmar();
        assertNull(fila("4125554444"));

        // The deletion is sent; the module's BORRAR for it removes the phone.
        aceptarYEnviar();
        assertEquals("confirmar borrar", estado(ANA));
        // Writes the module's BORRAR for ANA straight through the screen's own method and reloads
        // with actualizar, without the receiver path that responder uses.
        m.enviar_telefonos_al_SQLmemorias("BORRAR", ANA);
        m.actualizar();
        assertNull(fila(ANA));
    }

    @Test
    public void modificar_rechazaNumeroCortoOYaRegistradoYElNumeroQueda() {
        responder("GRABAR\n" + ANA);
        agregar("Beto", BETO, false);

        Pantallas.mantener(m.lista, posicion(BETO));
        // Six digits; the toast appears, the row keeps its number and no row with an empty number
        // appears.
        escribir(R.id.telefono_input, "555-12");
        boton(R.id.modificar_boton);
        assertEquals(m.getString(R.string.numero_menor_a_10_digitos), ShadowToast.getTextOfLatestToast());
        assertEquals("agregar", estado(BETO));
        assertNull(fila(""));

        // ANA already belongs to an Activo row, so taking her number is refused.
        escribir(R.id.telefono_input, ANA);
        boton(R.id.modificar_boton);
        assertEquals(m.getString(R.string.numero_ya_resgistrado), ShadowToast.getTextOfLatestToast());
        assertEquals("agregar", estado(BETO));
        assertEquals("Activo", estado(ANA));
    }

    @Test
    public void enviarPendientes_reenviaLoQueEsperaConfirmacion() {
        agregar("Ana", ANA, false);
        aceptarYEnviar();
        // Drains the first send so the check below sees only the resend.
        enviados();
        assertEquals(View.VISIBLE, m.findViewById(R.id.EnviarPendientes).getVisibility());
        m.findViewById(R.id.EnviarPendientes).performClick();
        // Lets the sends the click schedules on the main looper within 600 ms run; plain idle()
        // would not advance the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 GRABAR " + ANA), enviados());
        assertEquals("confirmar agregar", estado(ANA));
    }

    @Test
    public void reenviarTodo_reenviaCadaActivoYLaRespuestaLoReactiva() {
        responder("GRABAR\n" + ANA);
        responder("GRABAR\n" + BETO);
        responder("BORRAR\n" + BETO);
        menu(R.id.reenviartodo);
        confirmar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Only the Activo row is resent; Suspendido BETO is left alone.
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 GRABAR " + ANA), enviados());
        assertEquals("confirmar agregar", estado(ANA));
        assertEquals("Suspendido", estado(BETO));
        responder("GRABAR\n" + ANA);
        assertEquals("Activo", estado(ANA));
    }

    @Test
    public void sincronizar_pideLaMemoriaYLaRespuestaLaRehaceYPideLaSiguientePagina() {
        responder("GRABAR\n" + ANA);
        menu(R.id.sincronizar);
        confirmar();
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 MEMORIA"), enviados());
        // Requesting the memory marks the existing rows Suspendido until the module lists them.
        assertEquals("Suspendido", estado(ANA));

        // Two entries at positions 1 and 2: ANA is reactivated at 1, BETO added with the default
        // title, and the next page is requested from 3, one past the last position received.
        responder("MEMORIA\n" + ANA + " MEM: 1\n" + BETO + " MEM: 2");
        assertEquals("Activo", estado(ANA));
        assertEquals("1", fila(ANA).get_posicion());
        assertEquals("Activo", estado(BETO));
        assertEquals("Agregado desde el módulo", fila(BETO).get_titulo());
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 MEMORIA 3"), enviados());
    }

    @Test
    public void compartirMemoria_escribeCsvOTxtYLoComparte() throws Exception {
        responder("GRABAR\n" + ANA);
        menu(R.id.compartirmemoria);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String csv = compartido("Mem_de_Porton_", ".csv");
        assertTrue(csv, csv.contains("Posicion,Serial,Descripcion,Estatus"));
        assertTrue(csv, csv.contains("," + ANA + ",Agregado desde el modulo,agregado"));

        menu(R.id.compartirmemoria);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        String txt = compartido("Mem_Porton_", ".txt");
        assertTrue(txt, txt.contains("Módulo: Portón"));
        // The TXT lists each number and its status on separate lines ending in CRLF.
        assertTrue(txt, txt.contains("T: " + ANA + "\r\nE: activo"));
    }

    @Test
    public void sinModuloElegido_abreModulos() {
        ContentValues v = new ContentValues();
        v.put("seleccion", "false");
        // Clears seleccion on every module, so a newly opened Memoria finds none chosen.
        try (BasededatosSQL bd = new BasededatosSQL(RuntimeEnvironment.getApplication(), null, null, 1)) {
            bd.getWritableDatabase().update("modulos", v, null, null);
        }
        Memoria otra = Robolectric.buildActivity(Memoria.class).setup().get();
        // @After only cancels m's timer, so this instance's timer is cancelled here.
        otra.timer.cancel();
        assertEquals(Modulos.class.getName(), shadowOf(otra).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menus_abrenConfiguracionesHistorialYBuscar() {
        // porMenu returns the activity a menu item starts; non-null means it opened.
        assertNotNull(Pantallas.porMenu(m, R.id.configuraciones, Configuraciones.class));
        assertNotNull(Pantallas.porMenu(m, R.id.historial, Historial.class));
        assertNotNull(Pantallas.porMenu(m, R.id.Buscar, Busqueda.class));
    }

    // ---------------------------------------------------------------------------------------------

    private void idle() {
        // Runs tasks queued and already due on the main looper; delayed sends need idleFor
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        m.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void agregar(String descripcion, String numero, boolean control) {
        Dialog d = ShadowDialog.getLatestDialog();
        // After a rejected number the dialog is still showing and is reused; otherwise the menu
        // opens a fresh one.
        if (d == null || !d.isShowing()) {
            menu(R.id.agregar);
        }
        escribir(R.id.descripcion_input, descripcion);
        escribir(R.id.telefono_input, numero);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBox)).setChecked(control);
        boton(R.id.añadir_boton);
    }

    private void escribir(int id, String texto) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(texto);
    }

    private void boton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String tituloDelDialogo() {
        // alertTitle is the title view inside the AlertDialog's layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private void aceptarYEnviar() {
        m.findViewById(R.id.Baceptoyenvio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The module's reply reaches the receiver, which starts ProcesamientodeSMS; then the screen's
     * timer task runs once, as it does every ten seconds.
     */
    private void responder(String texto) {
        ModuloSimulado.responder(MODULO, texto);
        // Runs one tick of the screen's timer task so the list reloads from the database.
        m.new actualizarpantalla().run();
        idle();
    }

    private int receptores(String accion) {
        // Counts application receivers whose filter matches the action.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(accion)).size();
    }

    private List<String> enviados() {
        // Copies before clearing so the caller keeps this batch and the next call starts empty.
        List<String> textos = new java.util.ArrayList<>(SmsEnviados.TEXTOS);
        SmsEnviados.TEXTOS.clear();
        return textos;
    }

    private String texto(int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
    }

    private Lista_memoria fila(String numero) {
        int i = posicion(numero);
        // Null when the number is not listed; estado() then throws, so it assumes the row exists.
        return i < 0 ? null : (Lista_memoria) m.lista.getItemAtPosition(i);
    }

    private String estado(String numero) {
        return fila(numero).get_estado();
    }

    private int posicion(String numero) {
        // Linear scan by stored number; the first match wins.
        for (int i = 0; i < m.lista.getCount(); i++) {
            if (numero.equals(((Lista_memoria) m.lista.getItemAtPosition(i)).get_numero())) {
                return i;
            }
        }
        return -1;
    }

    /** The file written in Download/VersatilApp and the share intent that offers it. */
    private String compartido(String prefijo, String extension) throws Exception {
        // Lets the export and the share start finish before the file is looked for.
        idle();
        File carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VersatilApp");
        // The CSV and TXT prefixes do not overlap, so the CSV left by the first export does not
        // match the TXT lookup.
        File[] archivos = carpeta.listFiles((dir, nombre) -> nombre.startsWith(prefijo) && nombre.endsWith(extension));
        assertNotNull(archivos);
        assertEquals(1, archivos.length);
        // The share goes out wrapped in a chooser, whose inner SEND intent's stream Uri must end
        // with the written file's name.
        Intent selector = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().endsWith("/" + archivos[0].getName()));
        return new String(Files.readAllBytes(archivos[0].toPath()), StandardCharsets.UTF_8);
    }
}
