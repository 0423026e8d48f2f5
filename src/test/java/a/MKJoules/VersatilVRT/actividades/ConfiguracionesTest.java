/*
 * Robolectric tests of Configuraciones, each screen opened anew from Memoria's menu after a fresh
 * app with one module whose key is 1234. They call the screen's button handlers directly with a
 * null view, read the SMS texts that SmsEnviados records as "phone|body", inject module replies
 * through ModuloSimulado, and check the selected module's row in modulos and its memoria tables.
 * Opening a second screen is how the tests see what was stored.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.Tablas;
import a.MKJoules.VersatilVRT.servicios.ModuloSimulado;
import a.MKJoules.VersatilVRT.servicios.SmsEnviados;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Configuraciones opened from Memoria's menu, as the app opens it, with the module "04125550000", key 1234. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionesTest {

    private static final String TLF = "04125550000";
    private Memoria memoria;

    @Before
    public void abrirApp() {
        memoria = Pantallas.memoriaDeUnModulo(TLF, "1234");
        // Adding the module and opening Memoria may already have recorded SMS; clearing the list
        // leaves only what each test sends.
        SmsEnviados.TEXTOS.clear();
    }

    private Configuraciones abrir() {
        // Each call starts a new Configuraciones and pauses then stops memoria, the way a real
        // start does.
        return Pantallas.porMenu(memoria, R.id.configuraciones, Configuraciones.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(Configuraciones c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    private static void escribir(Configuraciones c, int id, String valor) {
        ((EditText) c.findViewById(id)).setText(valor);
    }

    private static String ultimoSms() {
        List<String> t = SmsEnviados.TEXTOS;
        // Texts are kept in send order, so the last one is the newest; the result is null when
        // nothing was sent.
        return t.isEmpty() ? null : t.get(t.size() - 1);
    }

    /** The module replies: the SMS goes through the app's receiver to ProcesamientodeSMS. */
    private static void responder(String texto) {
        ModuloSimulado.responder(TLF, texto);
    }

    /** A column of the selected module's row. */
    private static String modulo(String columna) {
        // Assumes that one module has seleccion 'true' and returns that column of its row as text,
        // for example "10" after the TIEMPO reply.
        return Tablas.filas("select " + columna + " from modulos where seleccion='true'").get(0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Presses a button of the latest dialog. */
    private static void pulsarDialogo(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        idle();
    }

    /** Adds a row to the module's table (memoria or memoria aux). */
    private static void fila(String tabla, String numero, String tipo, String estado) {
        // Titles are "t" plus the number and each row gets Ncontrol 3, which is why the
        // invalid-control toast reads "t0.0.0.0.0.9".
        Tablas.fila(tabla, "t" + numero, numero, tipo, estado, "3");
    }

    /** "numero=estado" of every row of a table, in order. */
    private static List<String> filas(String tabla) {
        // SQLite's || concatenation builds each value, for example "4125551111=suspendido".
        return Tablas.filas("select numero||'='||estado from " + tabla);
    }

    @Test
    public void muestraClaveEstadoVacioYCasilla() {
        Configuraciones c = abrir();
        // A new module shows its key, an empty time field, the empty-status text and an unchecked
        // mailbox box.
        assertEquals("1234", texto(c, R.id.ETclave));
        assertEquals("", texto(c, R.id.ETtiempo));
        assertEquals(c.getString(R.string.smsstatus_vacio), texto(c, R.id.text_status));
        assertFalse(((CheckBox) c.findViewById(R.id.checkbox_buzondemsj)).isChecked());
    }

    @Test
    public void casillaGuardaBuzonYCopiaCadaComandoConLaClaveOculta() throws Exception {
        Configuraciones c = abrir();
        CheckBox casilla = c.findViewById(R.id.checkbox_buzondemsj);
        casilla.setChecked(true);
        idle();
        // Checking the box is stored at once: a second screen shows it checked.
        assertTrue(((CheckBox) abrir().findViewById(R.id.checkbox_buzondemsj)).isChecked());

        escribir(c, R.id.ETtiempo, "5");
        // The handler is called directly with a null view; it takes the time from the field set
        // just before.
        c.modificartiempo(null);
        SmsEnviados.informarEnviado(c);
        List<ShadowContentResolver.InsertStatement> copias = shadowOf(c.getContentResolver()).getInsertStatements();
        assertEquals(1, copias.size());
        assertEquals("content://sms/sent", copias.get(0).getUri().toString());
        ContentValues v = copias.get(0).getContentValues();
        assertEquals(TLF, v.getAsString("address"));
        assertEquals("CLAVE xxxx tiempo 5", v.getAsString("body"));
        assertEquals(TLF + "|CLAVE 1234 tiempo 5", ultimoSms());

        // A second command gets its own copy only: the first one is not copied again.
        escribir(c, R.id.ETtiempo, "6");
        c.modificartiempo(null);
        SmsEnviados.informarEnviado(c);
        copias = shadowOf(c.getContentResolver()).getInsertStatements();
        assertEquals(2, copias.size());
        assertEquals("CLAVE xxxx tiempo 6", copias.get(1).getContentValues().getAsString("body"));

        // Unchecked: stored too, and what is sent next is not copied.
        casilla.setChecked(false);
        idle();
        assertFalse(((CheckBox) abrir().findViewById(R.id.checkbox_buzondemsj)).isChecked());
        // After unchecking, the clave command resends the key in the field unchanged, and no third
        // copy appears.
        c.modificarclave(null);
        SmsEnviados.informarEnviado(c);
        assertEquals(TLF + "|CLAVE 1234 clave nueva 1234", ultimoSms());
        assertEquals(2, shadowOf(c.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void modificartiempoDe1a10YLaRespuestaTIEMPOLoGuarda() throws Exception {
        Configuraciones c = abrir();
        String[][] rechazos = {{"", c.getString(R.string.campo_tiempo_vacio)},
                {"0", c.getString(R.string.Toast_tiempo_fuera_de_rango)},
                {"11", c.getString(R.string.Toast_tiempo_fuera_de_rango)}};
        // Empty input gives the empty-field toast, while 0 and 11 give the out-of-range toast.
        // Each case is labelled by its input, and none of them sends an SMS.
        for (String[] r : rechazos) {
            escribir(c, R.id.ETtiempo, r[0]);
            c.modificartiempo(null);
            assertEquals(r[0], r[1], toast());
        }
        assertTrue(SmsEnviados.TEXTOS.isEmpty());

        // Both ends of the range, 1 and 10, are sent; the toast names the last time sent.
        escribir(c, R.id.ETtiempo, "1");
        c.modificartiempo(null);
        escribir(c, R.id.ETtiempo, "10");
        c.modificartiempo(null);
        assertEquals(Arrays.asList(TLF + "|CLAVE 1234 tiempo 1", TLF + "|CLAVE 1234 tiempo 10"), SmsEnviados.TEXTOS);
        assertEquals(c.getString(R.string.Toast_cambio_de_tiempo) + " 10", toast());

        // The reply goes through the receiver to ProcesamientodeSMS, which writes the module's
        // tiempo column; a newly opened screen shows that value.
        responder("TIEMPO 10");
        assertEquals("10", modulo("tiempo"));
        assertEquals("10", texto(abrir(), R.id.ETtiempo));
    }

    @Test
    public void modificarclaveDe4a6DigitosYLaRespuestaCLAVELaGuarda() throws Exception {
        Configuraciones c = abrir();
        String[][] rechazos = {{"", c.getString(R.string.campo_de_clave_vacio)},
                {"123", c.getString(R.string.Toast_clave_fuera_de_rango)},
                {"1234567", c.getString(R.string.Toast_clave_fuera_de_rango)}};
        // Keys must be 4 to 6 digits long: 3 and 7 digits are refused, while 4 and 6 are sent.
        for (String[] r : rechazos) {
            escribir(c, R.id.ETclave, r[0]);
            c.modificarclave(null);
            assertEquals(r[0], r[1], toast());
        }
        assertTrue(SmsEnviados.TEXTOS.isEmpty());

        escribir(c, R.id.ETclave, "4321");
        c.modificarclave(null);
        escribir(c, R.id.ETclave, "654321");
        c.modificarclave(null);
        assertEquals(Arrays.asList(TLF + "|CLAVE 1234 clave nueva 4321", TLF + "|CLAVE 1234 clave nueva 654321"), SmsEnviados.TEXTOS);

        // The module confirms: the screen shows the new key and the next command goes with it.
        responder("CLAVE 654321");
        assertEquals("654321", modulo("clave"));
        c = abrir();
        assertEquals("654321", texto(c, R.id.ETclave));
        escribir(c, R.id.ETtiempo, "3");
        c.modificartiempo(null);
        // The prefix now carries 654321, so each command takes the key stored for the module.
        assertEquals(TLF + "|CLAVE 654321 tiempo 3", ultimoSms());
    }

    @Test
    public void botomStatusEsperaYMuestraLaRespuestaDelModulo() throws Exception {
        Configuraciones c = abrir();
        c.botomStatus(null);
        idle();
        // A status request is the bare key prefix with nothing after it.
        assertEquals(TLF + "|CLAVE 1234 ", ultimoSms());
        String espera = c.getString(R.string.espera_status);
        assertEquals(espera, texto(c, R.id.text_status));

        // What the screen's Timer runs: nothing changes until the reply is stored.
        Configuraciones.actualizarstatus sondeo = c.new actualizarstatus();
        // Polling before any reply leaves the waiting text in place.
        sondeo.necesita_actualizar();
        assertEquals(espera, texto(c, R.id.text_status));

        String estado = "RED 3G: BUENA M.LIBRES: 990 V1.2";
        responder(estado);
        sondeo.necesita_actualizar();
        // The reply is shown first, followed by a line break and more text.
        assertTrue(texto(c, R.id.text_status).startsWith(estado + "\n"));

        // Opened again, the screen shows the last status under its date.
        String guardado = texto(abrir(), R.id.text_status);
        // A reopened screen shows the stored status last, after a blank line.
        assertTrue(guardado, guardado.endsWith("\n\n" + estado));
    }

    @Test
    public void botomSincronizarIncorporaPendientesReenviaActivosYPideMemoria() {
        Configuraciones c = abrir();
        // c.Id names the selected module's tables: memoria<Id> and its aux.
        String mem = "memoria" + c.Id, aux = mem + "aux";
        // An active phone, a suspended phone pending a change to agregado, an active phone pending
        // a change to suspendido, and an active control.
        fila(mem, "4125551111", "telefono", "agregado");
        fila(mem, "4125552222", "telefono", "suspendido");
        fila(aux, "4125552222", "telefono", "modificar agregado");
        fila(mem, "4125553333", "telefono", "agregado");
        fila(aux, "4125553333", "telefono", "modificar suspendido");
        fila(mem, "281.473.900.400.504", "control remoto", "agregado");

        // The handler only asks for confirmation; nothing is sent until the positive button is
        // pressed.
        c.botomSincronizar(null);
        idle();
        assertTrue(SmsEnviados.TEXTOS.isEmpty());
        pulsarDialogo(DialogInterface.BUTTON_POSITIVE);

        // Phones whose pending or stored state is agregado are sent, so 4125551111 and 4125552222
        // go but not 4125553333; the control and MEMORIA follow. Afterwards aux is empty and every
        // memoria row is suspendido.
        assertEquals(Arrays.asList(TLF + "|CLAVE 1234 GRABAR 4125551111,4125552222",
                TLF + "|CLAVE 1234 GRABAR CONTROL 281.473.900.400.504",
                TLF + "|CLAVE 1234 MEMORIA"), SmsEnviados.TEXTOS);
        assertTrue(filas(aux).isEmpty());
        assertEquals(Arrays.asList("4125551111=suspendido", "4125552222=suspendido", "4125553333=suspendido",
                "281.473.900.400.504=suspendido"), filas(mem));
    }

    @Test
    public void reenviarEnLotesDe10TelefonosY5ControlesSinSerialesInvalidos() {
        Configuraciones c = abrir();
        String mem = "memoria" + c.Id, aux = mem + "aux";
        StringBuilder lote = new StringBuilder();
        // i from 0 to 10 gives 11 ten-digit phones, 4125550110 to 4125550120. Ten of them plus
        // nine commas make 109 characters, so the eleventh goes in a second command.
        for (int i = 0; i <= 10; i++) {
            fila(mem, "41255501" + (10 + i), "telefono", "agregado");
            lote.append(i == 0 ? "" : ",").append("41255501").append(10 + i);
        }
        StringBuilder controles = new StringBuilder();
        // Six 19-character controls, 281.473.900.400.500 to 505: five of them plus four commas
        // make 99 characters, so the sixth gets its own command.
        for (int i = 0; i <= 5; i++) {
            fila(mem, "281.473.900.400.50" + i, "control remoto", "agregado");
            controles.append(i == 0 ? "" : ",").append("281.473.900.400.50").append(i);
        }
        // The first control also has a pending "modificar agregar control" row in aux.
        fila(aux, "281.473.900.400.500", "control remoto", "modificar agregar control");
        // A control with serial 0.0.0.0.0.9 is refused with a toast and is sent in no command.
        fila(mem, "0.0.0.0.0.9", "control remoto", "agregado");

        c.botomSincronizar(null);
        idle();
        pulsarDialogo(DialogInterface.BUTTON_POSITIVE);

        String p = TLF + "|CLAVE 1234 ";
        assertEquals(Arrays.asList(p + "GRABAR " + lote.substring(0, 109), p + "GRABAR CONTROL " + controles.substring(0, 99),
                p + "GRABAR 4125550120", p + "GRABAR CONTROL 281.473.900.400.505", p + "MEMORIA"), SmsEnviados.TEXTOS);
        assertTrue(ShadowToast.showedToast("El control remoto t0.0.0.0.0.9 no puede ser agregado debido a que no posee"
                + " un serial valido\rSolo puede ser borrado o suspendido"));
        // The resent control waits in memoria aux for the module's confirmation.
        assertEquals(Arrays.asList("281.473.900.400.500=confirmar agregar control"), filas(aux));
    }

    @Test
    public void sincronizarCanceladoNoEnviaNiTocaLaMemoria() {
        Configuraciones c = abrir();
        String mem = "memoria" + c.Id;
        fila(mem, "4125551111", "telefono", "agregado");
        c.botomSincronizar(null);
        idle();
        // Cancelling the confirmation sends nothing and leaves the row agregado.
        pulsarDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SmsEnviados.TEXTOS.isEmpty());
        assertEquals(Arrays.asList("4125551111=agregado"), filas(mem));
    }
}
