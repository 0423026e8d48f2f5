/*
 * Tests how the service handles the module's SMS replies, running in Robolectric. Each test first
 * calls modulo(), which creates the app with one module and fills in the id and table-name fields
 * that the other helpers rely on. The test then seeds rows with Tablas.fila and delivers one or
 * more replies through ModuloSimulado. Last, it checks the tables and the texts the app sent back,
 * which it reads from SmsEnviados.TEXTOS.
 */
package a.MKJoules.VersatilVRT.servicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.widget.ListView;

import static a.MKJoules.VersatilVRT.Tablas.fila;
import static a.MKJoules.VersatilVRT.Tablas.filas;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.actividades.Modulos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The module's replies, delivered as Android delivers an SMS (SMS_RECEIVED → ReceptordeSMS →
 * ProcesamientodeSMS), read back from the database. The pending rows are put in place in the form
 * Memoria writes them: "confirmar ..." states in memoria<ID>aux, the confirmed entry in memoria<ID>.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcesamientodeSMSTest {

    /**
     * The module's stored number, which also serves as the sender of its replies; the sender's
     * last ten digits, 4125550000, are what the service matches on.
     */
    private static final String MODULO = "04125550000";
    /**
     * Six dot-separated groups, each from 0 to 255, which is the serial shape the service accepts
     * for a control.
     */
    private static final String SERIAL = "10.20.30.40.50.60";

    /**
     * Null until modulo() runs; memoria() and modulo(columna, valor) build their SQL from these
     * fields.
     */
    private String memoria;
    private String aux;
    private String id;

    /** A new app with the module "Portón" (04125550000, key 1234) added from the Modulos dialog. */
    private Modulos modulo() {
        Modulos modulos = Pantallas.iniciar();
        Pantallas.agregarModulo("Portón", MODULO, "1234");
        // The app holds only the module just added, so the first IDmod is its ID.
        id = filas("select IDmod from modulos").get(0);
        memoria = "memoria" + id;
        aux = memoria + "aux";
        return modulos;
    }

    /**
     * Each call opens a new helper, and callers close it with try-with-resources once their single
     * statement has run.
     */
    private static BasededatosSQL bd() {
        return new BasededatosSQL(RuntimeEnvironment.getApplication(), null, null, 1);
    }

    /**
     * The column name is spliced into the SQL, while the value and the module ID are bound as
     * arguments.
     */
    private void modulo(String columna, Object valor) {
        try (BasededatosSQL bd = bd()) {
            bd.getWritableDatabase().execSQL("update modulos set " + columna + "=? where IDmod=?", new Object[]{valor, id});
        }
    }

    /**
     * Each row comes back as its columns joined with "|", so a null Ncontrol reads as an empty
     * field. Ordering by numero keeps the list stable; in the memoria test, for example, the
     * serial "10.20..." sorts before "4125551234".
     */
    private List<String> memoria() {
        return filas("select titulo,numero,tipo,estado,Ncontrol from " + memoria + " order by numero");
    }

    @Test
    public void grabar_confirmaElAltaPendiente() {
        // The pending row has a null Ncontrol, and after confirmation the entry moves to memoria
        // with an empty Ncontrol.
        modulo();
        fila(aux, "Juan", "4125551234", "telefono", "confirmar agregar", null);

        ModuloSimulado.responder(MODULO, "GRABAR 4125551234");

        assertEquals(Collections.singletonList("Juan|4125551234|telefono|agregado|"), memoria());
        assertEquals(Collections.emptyList(), filas("select * from " + aux));
    }

    @Test
    public void borrar_confirmaElBorradoYLaSuspension() {
        modulo();
        fila(memoria, "Ana", "4125551234", "telefono", "agregado", "1");
        fila(memoria, "Luis", "4125551235", "telefono", "agregado", "2");
        fila(aux, "Ana", "4125551234", "telefono", "confirmar borrar", "1");
        fila(aux, "Luis", "4125551235", "telefono", "confirmar suspender", "2");

        // One reply names both numbers, and each pending row ends as its own "confirmar" state
        // asks: Ana is removed and Luis becomes suspendido.
        ModuloSimulado.responder(MODULO, "BORRAR 4125551234,4125551235");

        assertEquals(Collections.singletonList("Luis|4125551235|telefono|suspendido|"), memoria());
        assertEquals(Collections.emptyList(), filas("select * from " + aux));
    }

    @Test
    public void grabarControl_conPosicion() {
        modulo();
        fila(aux, "Garaje", SERIAL, "control remoto", "confirmar agregar control", null);

        // The position arrives on a second line of the same SMS.
        ModuloSimulado.responder(MODULO, "GRABAR\nCONTROL 5");

        assertEquals(Collections.singletonList("Garaje|" + SERIAL + "|control remoto|agregado|5"), memoria());
        assertEquals(Collections.emptyList(), filas("select * from " + aux));
    }

    /** As Memoria.sincronizar leaves it: module chosen, phones suspended, solicitarmem=ultimaposmem=1. */
    @Test
    public void memoria_sincronizaTelefonoYControlPendienteYPideLaSiguiente() {
        Modulos modulos = modulo();
        // Tapping the first list row selects the module, as Memoria.sincronizar expects.
        Pantallas.tocar((ListView) modulos.findViewById(R.id.listView_modulos), 0);
        fila(memoria, "Juan", "4125551234", "telefono", "suspendido", "");
        fila(aux, "Garaje", SERIAL, "control remoto", "confirmar agregar control", null);
        // The report covers positions 1 and 2, so the follow-up request asks for MEMORIA 3, and
        // ultimaposmem is set to 3 with actualizar set to SI.
        modulo("solicitarmem", 1);
        modulo("ultimaposmem", 1);

        ModuloSimulado.responder(MODULO, "MEMORIA 4125551234 MEM: 1, CONTROL " + SERIAL + " MEM: 2");

        assertEquals(Arrays.asList("Garaje|" + SERIAL + "|control remoto|agregado|2",
                "Juan|4125551234|telefono|agregado|1"), memoria());
        assertEquals(Collections.emptyList(), filas("select * from " + aux));
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 MEMORIA 3"), SmsEnviados.TEXTOS);
        assertEquals(Collections.singletonList("1|3|SI"), filas("select solicitarmem,ultimaposmem,actualizar from modulos"));
    }

    /** A control that the module reports without a serial keeps the placeholder stored at its position. */
    @Test
    public void memoria_controlSinSerialEnPosicionGuardada() {
        modulo();
        // The control is already stored at position 5 under a placeholder serial, so "CONTROL MEM:
        // 5" keeps that row and only sets it to agregado.
        fila(memoria, "CONTROL 5 sin serial", "0.0.0.0.0.5", "control remoto", "suspendido", "5");

        // The phone at position 1 has no stored row, so the service creates one with the title
        // "Agregado desde el módulo".
        ModuloSimulado.responder(MODULO, "MEMORIA 4125551234 MEM: 1, CONTROL MEM: 5");

        assertEquals(Arrays.asList("CONTROL 5 sin serial|0.0.0.0.0.5|control remoto|agregado|5",
                "Agregado desde el m\u00f3dulo|4125551234|telefono|agregado|1"), memoria());
    }

    /** A serial that is no six groups of 0-255 is read as none, and the next message is still handled. */
    @Test
    public void memoria_serialIlegibleYLuegoOtroMensaje() {
        modulo();
        // Both SMS are delivered before either one is processed. The unreadable serial gives a
        // placeholder built from position 2, and the TIEMPO that follows still updates the module.
        Intent reporte = ModuloSimulado.recibir(MODULO, "MEMORIA 4125551234 MEM: 1, CONTROL 281473900400504 MEM: 2");
        Intent tiempo = ModuloSimulado.recibir(MODULO, "TIEMPO 7");

        ModuloSimulado.procesar(ModuloSimulado.nuevoServicio(), reporte, tiempo);

        assertEquals(Arrays.asList("CONTROL 2 sin serial|0.0.0.0.0.2|control remoto|agregado|2",
                "Agregado desde el m\u00f3dulo|4125551234|telefono|agregado|1"), memoria());
        assertEquals(Collections.singletonList("7"), filas("select tiempo from modulos"));
    }

    /** Busqueda leaves the number searched in busqueda and waits for a row 'recibido'. */
    @Test
    public void buscar_encontradoYNoGrabado() {
        modulo();
        fila(memoria, "Juan", "4125551234", "telefono", "agregado", "");
        fila(memoria, "Luis", "4125551235", "telefono", "agregado", "4");
        // Busqueda's pending search is written straight into busqueda, holding only the number.
        try (BasededatosSQL bd = bd()) {
            bd.getWritableDatabase().execSQL("insert into busqueda(numero) values(?)", new Object[]{"4125551234"});
        }

        // "MEM: 7" marks the search as recibido at position 7 and gives Juan Ncontrol 7.
        ModuloSimulado.responder(MODULO, "BUSCAR 4125551234 MEM: 7");
        // "----" means the number is not stored: the search is recorded with Ncontrol 0, and Luis
        // becomes suspendido with an empty Ncontrol.
        ModuloSimulado.responder(MODULO, "BUSCAR 4125551235 MEM: ----");

        assertEquals(Arrays.asList("4125551234|7", "4125551235|0"),
                filas("select numero,Ncontrol from busqueda where estado='recibido' order by IDbus"));
        assertEquals(Arrays.asList("Juan|4125551234|telefono|agregado|7", "Luis|4125551235|telefono|suspendido|"), memoria());
    }

    /** Historial.solicitar_historial stores the window (fechastop, horastop, horaenviada) and sends the end. */
    @Test
    public void historial_guardaLosEventosYPideLosAnteriores() {
        modulo();
        fila(memoria, "Juan", "4125551234", "telefono", "agregado", "1");
        // The window asks for events after 08:00 on 24/05/10.
        modulo("fechastop", "24/05/10");
        modulo("horastop", "08:00");
        modulo("horaenviada", "09:00");

        // Both events fall inside the window. The phone event takes its name from memoria, and the
        // control event, which has no stored entry, gets a placeholder serial and "control NO
        // agregado". The next request asks for history up to 08:19, one minute before the oldest
        // event at 08:20, and horaenviada takes that same time.
        ModuloSimulado.responder(MODULO, "HISTORIAL 24/05/10-08:30 4125551234\n24/05/10-08:20 CONTROL 3");

        assertEquals(Arrays.asList("|4125551234|Juan|24/05/10-08:30", "3|0.0.0.0.0.3|control NO agregado pos:3|24/05/10-08:20"),
                filas("select pos,numero,descripcion,fecha from historial" + id + " order by IDhist"));
        assertEquals(Collections.singletonList(MODULO + "|CLAVE 1234 HISTORIAL 24/05/10-08:19"), SmsEnviados.TEXTOS);
        assertEquals(Collections.singletonList("08:19"), filas("select horaenviada from modulos"));
        assertEquals(Collections.emptyList(), filas("select * from historial" + id + "aux"));
    }

    /** Events outside the window end the request; the stop date is then stored as Historial stores it. */
    @Test
    public void historial_fueraDeRangoSeDetiene() {
        modulo();
        modulo("fechastop", "24/05/10");
        modulo("horastop", "08:00");
        modulo("horaenviada", "09:00");

        // 07:30 is earlier than horastop 08:00, so nothing more is requested.
        ModuloSimulado.responder(MODULO, "HISTORIAL 24/05/10-07:30 4125551234");

        assertTrue(SmsEnviados.TEXTOS.isEmpty());
        assertEquals(Collections.singletonList(new SimpleDateFormat("yy/MM/dd").format(new Date())),
                filas("select fechastop from modulos"));
    }

    /** Stored 04125550000, the SMS comes from +584125550000: the module is found by its last ten digits. */
    @Test
    public void remitenteEnOtraForma_statusClaveYTiempoSeGuardan() {
        modulo();
        // A status was requested; after the status reply, esperandostatus reads 2.
        modulo("esperandostatus", 1);
        String status = "RED 3G: BUENA M.USADAS: 12 M.LIBRES: 988 V2.1";

        // The sender is written in international form but still resolves to MODULO, so the status,
        // the new key and the time all land on that module.
        ModuloSimulado.responder("+584125550000", status);
        ModuloSimulado.responder("+584125550000", "CLAVE NUEVA 4321");
        ModuloSimulado.responder("+584125550000", "TIEMPO 5");

        assertEquals(Collections.singletonList("2|" + status + "|4321|5"),
                filas("select esperandostatus,smsstatus,clave,tiempo from modulos"));
        // The time of the status is stored; only its presence is checked, because its value
        // depends on the clock.
        assertFalse(filas("select fechalaststatus from modulos").get(0).isEmpty());
    }

    /** A GPS device is no module: its report is stored, an incomplete one is passed over; a GRABAR from it touches no module's memory. */
    @Test
    public void remitenteSinModulo_soloSuReporteVrtSeGuarda() {
        modulo();
        fila(aux, "Juan", "4125551234", "telefono", "confirmar agregar", null);

        // No module has this number, so the GRABAR leaves the pending row in aux unconfirmed and
        // sends nothing.
        ModuloSimulado.responder("04249998888", "GRABAR 4125551234");
        ModuloSimulado.responder("04249998888", "Reporte VRT sin posicion");
        ModuloSimulado.responder("04249998888", "Reporte VRT 123456: V1.2 01/02/24 http://maps.google.com/?q=10.5,-66.9");

        assertEquals(Collections.emptyList(), memoria());
        assertEquals(Collections.singletonList("Juan|4125551234|telefono|confirmar agregar|null"),
                filas("select titulo,numero,tipo,estado,Ncontrol from " + aux));
        assertTrue(SmsEnviados.TEXTOS.isEmpty());
        // The report is split into date, IMEI, URL and version, and the URL is stored in upper
        // case.
        assertEquals(Collections.singletonList("01/02/24|04249998888|123456|HTTP://MAPS.GOOGLE.COM/?Q=10.5,-66.9|V1.2"),
                filas("select Fecha,Telefono,IMEI,url,version from GPS"));
    }

    /** An IntentService handles every queued message on the same instance. */
    @Test
    public void dosMensajesEnUnaMismaInstancia() {
        modulo();
        fila(aux, "Juan", "4125551234", "telefono", "confirmar agregar", null);
        Intent grabar = ModuloSimulado.recibir(MODULO, "GRABAR 4125551234");
        // Two starts are queued on a single service instance; the GRABAR is confirmed and the
        // TIEMPO is saved.
        Intent tiempo = ModuloSimulado.recibir(MODULO, "TIEMPO 7");

        ModuloSimulado.procesar(ModuloSimulado.nuevoServicio(), grabar, tiempo);

        assertEquals(Collections.singletonList("Juan|4125551234|telefono|agregado|"), memoria());
        assertEquals(Collections.singletonList("7"), filas("select tiempo from modulos"));
    }

    /** Killed with a message pending, the service is started again with that message, not without one. */
    @Test
    public void reinicio_traeElMensajePendiente() {
        modulo();
        Intent tiempo = ModuloSimulado.recibir(MODULO, "TIEMPO 7");

        // Only the start mode is checked: it makes Android restart the service with the pending
        // intent after a kill.
        assertEquals(Service.START_REDELIVER_INTENT, ModuloSimulado.nuevoServicio().onStartCommand(tiempo, 0, 1));
    }
}
