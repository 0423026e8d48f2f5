/*
 * Tests the Historial screen as opened from Memoria's menu for a module with phone TLF and key
 * 1234. Module replies are injected through ModuloSimulado and arrive as incoming SMS. The
 * screen's Timer is not waited on: tick runs one actualizarpantalla pass by hand and then idles
 * the main looper so posted UI work runs. Requests the screen sends are read from
 * SmsEnviados.TEXTOS as "phone|text" strings. Date and hour pickers and the menu's confirm dialogs
 * are pressed through their real dialog buttons.
 */
package a.MKJoules.VersatilVRT.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import a.MKJoules.VersatilVRT.Pantallas;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.Tablas;
import a.MKJoules.VersatilVRT.servicios.ModuloSimulado;
import a.MKJoules.VersatilVRT.servicios.SmsEnviados;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Historial as the app opens it (Memoria's menu). The module's replies go through the SMS receiver
 * to ProcesamientodeSMS; the sent SMS are read from SmsEnviados.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * The module's phone; replies from any other number must be ignored.
     */
    private static final String TLF = "04125550000";
    private Historial h;

    @Before
    public void abrir() {
        h = Pantallas.porMenu(Pantallas.memoriaDeUnModulo(TLF, "1234"), R.id.historial, Historial.class);
        // Cleared after the screen opens, so TEXTOS indexes count only messages sent during each
        // test.
        SmsEnviados.TEXTOS.clear();
    }

    @After
    public void cerrar() {
        // The screen's Timer keeps a background thread, so it is cancelled after every test.
        h.timer.cancel();
    }

    // ---- ayudas ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module replies: the SMS goes through the app's receiver to ProcesamientodeSMS. */
    private static void responder(String texto) {
        ModuloSimulado.responder(TLF, texto);
    }

    /** What the screen's Timer does on each tick. */
    private void tick() {
        // The task is an inner class of the activity, so it is built on h and run on the test
        // thread.
        h.new actualizarpantalla().run();
        idle();
    }

    private ListView lista() {
        return h.findViewById(R.id.listView_historial);
    }

    /** One row as shown: "fecha hora | numero | descripcion". */
    private String fila(int i) {
        // A fresh row view from the adapter, so the text is what the current adapter renders.
        android.view.View v = lista().getAdapter().getView(i, null, lista());
        return texto(v, R.id.fechaLista) + " " + texto(v, R.id.HoraLista) + " | " + texto(v, R.id.SerialLista)
                + " | " + texto(v, R.id.DescripListaLista);
    }

    private static String texto(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String mostrado(int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    private void elegirFecha(int ano, int mes0, int dia) {
        h.findViewById(R.id.fecha_mostrada).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // mes0 is zero-based as in Calendar, so 2 selects the third month.
        d.updateDate(ano, mes0, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void elegirHora(int vista, int hora, int minuto) {
        h.findViewById(vista).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hora, minuto);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The accept button as Android 4.1 to 7.1 (minSdkVersion 16) wire it: the dialog's own button
     * handler runs the listener that setButton gave for it.
     */
    private void aceptarHoraAntesDeAndroid8(int vista, int hora, int minuto) {
        h.findViewById(vista).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hora, minuto);
        // Routes the positive button through AlertController's own mButtonHandler instead of the
        // listener wired on newer releases.
        Object alerta = ReflectionHelpers.getField(d, "mAlert");
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ReflectionHelpers.getField(alerta, "mButtonHandler"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The "Solicitar historial" button. */
    private void solicitar() {
        ((ViewGroup) lista().getParent()).getChildAt(2).performClick();
        idle();
    }

    /**
     * Opens the menu item, then presses the given button on the confirm dialog it shows.
     */
    private void menu(int id, int boton) {
        h.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(boton).performClick();
        idle();
    }

    // ---- los trabajos ----

    @Test
    public void listaMasRecientePrimeroYSeRecargaTrasUnaRespuesta() {
        assertEquals(0, lista().getCount());
        // Each reply line is yy/mm/dd-hh:mm followed by a phone or "CONTROL n". Rows show the date
        // as dd/mm/yy and the time in 12-hour form, so 22:00 becomes 10:00 PM, and CONTROL 3 shows
        // as serial 0.0.0.0.0.3.
        responder("HISTORIAL\n24/03/04-22:00 4125550001\n24/03/05-09:15 CONTROL 3");
        tick();
        assertEquals(2, lista().getCount());
        assertEquals("05/03/24 09:15 AM | 0.0.0.0.0.3 | control NO agregado pos:3", fila(0));
        assertEquals("04/03/24 10:00 PM | 4125550001 | tlf NO agregado 4125550001", fila(1));
        // The row IDs follow the table ordered by fecha descending, newest first.
        assertEquals(Tablas.filas("select IDhist from historial1 order by fecha desc"),
                List.of(texto(lista().getAdapter().getView(0, null, lista()), R.id.IdLista),
                        texto(lista().getAdapter().getView(1, null, lista()), R.id.IdLista)));
        ListAdapter antes = lista().getAdapter();
        tick();
        assertSame("con actualizar=NO el Timer no recarga", antes, lista().getAdapter());
    }

    @Test
    public void fechaYHorasPorSusDialogosYUnInicioNoAnteriorAlFinSeRechaza() {
        // The 24-hour picks below are shown in 12-hour form, so 18:45 becomes 06:45 PM.
        elegirFecha(2024, 2, 5);
        assertEquals("05/03/2024", mostrado(R.id.fecha_mostrada));
        elegirHora(R.id.hora_desde_mostrada, 8, 30);
        assertEquals("08:30 AM", mostrado(R.id.hora_desde_mostrada));
        elegirHora(R.id.hora_hasta_mostrada, 18, 45);
        assertEquals("06:45 PM", mostrado(R.id.hora_hasta_mostrada));

        // A start equal to the end is rejected like a later one: the old value stays and a toast
        // explains why.
        elegirHora(R.id.hora_desde_mostrada, 18, 45);   // igual al fin
        assertEquals("08:30 AM", mostrado(R.id.hora_desde_mostrada));
        assertEquals(h.getString(R.string.Toast_horaIni_menor_horafin), ShadowToast.getTextOfLatestToast());
        // Reset so the next toast check cannot pass on the previous toast.
        ShadowToast.reset();
        elegirHora(R.id.hora_hasta_mostrada, 8, 0);     // antes del inicio
        assertEquals("06:45 PM", mostrado(R.id.hora_hasta_mostrada));
        assertEquals(h.getString(R.string.Toast_horaIni_menor_horafin), ShadowToast.getTextOfLatestToast());

        aceptarHoraAntesDeAndroid8(R.id.hora_desde_mostrada, 9, 15);
        assertEquals("09:15 AM", mostrado(R.id.hora_desde_mostrada));
        aceptarHoraAntesDeAndroid8(R.id.hora_hasta_mostrada, 20, 0);
        assertEquals("08:00 PM", mostrado(R.id.hora_hasta_mostrada));
    }

    @Test
    public void unaPausaSinDetenerseYLaReanudacionCancelanElTimerAnterior() {
        Timer anterior = h.timer;
        // Pause without stop, then resume; onResume must replace the Timer without leaving the old
        // one running.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(h);   // p. ej. un diálogo de permisos
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(h);
        assertNotSame(anterior, h.timer);
        // Timer.schedule throws IllegalStateException only on a cancelled Timer, so this proves
        // the old Timer was cancelled.
        assertThrows("el Timer anterior sigue activo", IllegalStateException.class, () -> anterior.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void solicitarEnviaElDiaYHorasYPideLaParteAnteriorMientrasLosEventosEstenEnElRango() {
        elegirFecha(2024, 2, 5);
        elegirHora(R.id.hora_desde_mostrada, 8, 0);
        elegirHora(R.id.hora_hasta_mostrada, 18, 0);
        solicitar();
        // The request carries the end of the range: the chosen day as yy/mm/dd plus the "hasta"
        // time of 18:00.
        assertEquals(TLF + "|CLAVE 1234 HISTORIAL 24/03/05-18:00", SmsEnviados.TEXTOS.get(0));

        responder("HISTORIAL\n24/03/05-17:20 4125550001\n24/03/05-09:15 CONTROL 3");
        // The oldest event, 09:15, is still inside 08:00–18:00, so the next page is asked for one
        // minute earlier, at 09:14.
        assertEquals(TLF + "|CLAVE 1234 HISTORIAL 24/03/05-09:14", SmsEnviados.TEXTOS.get(1));

        responder("HISTORIAL\n24/03/05-07:50 4125550001");
        // The reply's oldest event, 07:50, is before 08:00, so paging stops.
        assertEquals("fuera del rango no pide más", 2, SmsEnviados.TEXTOS.size());

        tick();
        // The out-of-range event is still stored and listed, giving three rows.
        assertEquals(3, lista().getCount());
        assertTrue(fila(0).startsWith("05/03/24 05:20 PM"));
        assertTrue(fila(2).startsWith("05/03/24 07:50 AM"));
    }

    @Test
    public void borrarVaciaElHistorialSoloTrasConfirmar() {
        responder("HISTORIAL\n24/03/05-09:15 4125550001");
        tick();
        assertEquals(1, lista().getCount());
        // Cancelling the confirm dialog leaves the row in place.
        menu(R.id.borrar, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, lista().getCount());
        menu(R.id.borrar, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lista().getCount());
        // Reloading after the clear still shows nothing, so the rows were removed from storage,
        // not only from the list.
        h.actualizar();
        assertEquals(0, lista().getCount());
    }

    @Test
    public void compartirEscribeCsvOTxtYLoComparte() throws Exception {
        responder("HISTORIAL\n24/03/05-09:15 4125550001");
        tick();
        // The dialog's positive button writes CSV and its negative button writes plain text.
        String csv = compartido(DialogInterface.BUTTON_POSITIVE, ".csv");
        assertTrue(csv, csv.startsWith("Reporte de Historial,,,"));
        assertTrue(csv, csv.contains("Modulo,Porton,,"));
        assertTrue(csv, csv.contains("24/03/05-09:15,,4125550001,tlf NO agregado 4125550001"));
        String txt = compartido(DialogInterface.BUTTON_NEGATIVE, ".txt");
        assertTrue(txt, txt.startsWith("Reporte de Historial"));
        // The text report pads its columns with spaces and separates them with " - ".
        assertTrue(txt, txt.contains("24/03/05-09:15 -      - 4125550001               - tlf NO agregado 4125550001"));
    }

    /** Presses the format button and returns the shared file's text, checking the share intent. */
    private String compartido(int boton, String extension) throws Exception {
        menu(R.id.compartirhistorial, boton);
        // The share chooser is expected as the next started activity here, with no other intent
        // before it.
        Intent chooser = shadowOf(h).getNextStartedActivity();
        assertNotNull("no se compartió", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://a.MKJoules.VersatilVRT/"));
        assertTrue(uri.toString(), uri.getLastPathSegment().startsWith("Hist_Porton_"));
        assertTrue(uri.toString(), uri.getLastPathSegment().endsWith(extension));
        // The shared file is read back from Download/VersatilApp by the URI's last segment, which
        // carries the module name without its accent.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "VersatilApp/" + uri.getLastPathSegment());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---- reglas ----

    @Test
    public void porDefectoHoyTodoElDiaYLasHorasVanEn24hConLosLimitesDelRangoIncluidos() {
        Calendar hoy = Calendar.getInstance();
        assertEquals(String.format("%02d/%02d/%04d", hoy.get(Calendar.DAY_OF_MONTH), hoy.get(Calendar.MONTH) + 1,
                hoy.get(Calendar.YEAR)), mostrado(R.id.fecha_mostrada));
        // Midnight is shown as "00:00 AM", not as 12, and the default range runs to 11:59 PM.
        assertEquals("00:00 AM", mostrado(R.id.hora_desde_mostrada));
        assertEquals("11:59 PM", mostrado(R.id.hora_hasta_mostrada));
        solicitar();
        // The year goes out in two digits (year % 100), and the default end sends 23:59.
        assertEquals(TLF + String.format("|CLAVE 1234 HISTORIAL %02d/%02d/%02d-23:59", hoy.get(Calendar.YEAR) % 100,
                hoy.get(Calendar.MONTH) + 1, hoy.get(Calendar.DAY_OF_MONTH)), SmsEnviados.TEXTOS.get(0));

        elegirFecha(2024, 2, 5);
        elegirHora(R.id.hora_hasta_mostrada, 12, 30);   // mediodía: 12:30 PM sigue siendo 12
        assertEquals("12:30 PM", mostrado(R.id.hora_hasta_mostrada));
        solicitar();
        assertEquals(TLF + "|CLAVE 1234 HISTORIAL 24/03/05-12:30", SmsEnviados.TEXTOS.get(1));
        // Eventos justo en el fin (12:30) y en el inicio (00:00 AM = 00:00): dentro, pide lo anterior.
        responder("HISTORIAL\n24/03/05-12:30 4125550001\n24/03/05-00:00 CONTROL 3");
        // The oldest event falls at 00:00 of the day, so one minute earlier crosses midnight into
        // the previous day at 23:59.
        assertEquals(TLF + "|CLAVE 1234 HISTORIAL 24/03/04-23:59", SmsEnviados.TEXTOS.get(2));
    }

    @Test
    public void unEventoRepetidoNoSeDuplicaPeroSigueLaPaginacionYOtroRemitenteSeIgnora() {
        // Sent from another number, so the screen must ignore it, leaving one row.
        ModuloSimulado.responder("04125559999", "HISTORIAL\n24/03/05-10:00 4125550002");
        responder("HISTORIAL\n24/03/05-09:15 4125550001");
        tick();
        assertEquals(1, lista().getCount());
        ListAdapter antes = lista().getAdapter();

        elegirFecha(2024, 2, 5);
        solicitar();
        // The same event arrives again: it is not stored twice, yet its 09:15 still moves the next
        // request to 09:14.
        responder("HISTORIAL\n24/03/05-09:15 4125550001");
        assertEquals(TLF + "|CLAVE 1234 HISTORIAL 24/03/05-09:14", SmsEnviados.TEXTOS.get(1));
        tick();
        // With no new row the tick keeps the same adapter instead of reloading.
        assertSame("nada nuevo: no recarga", antes, lista().getAdapter());
        assertEquals(1, lista().getCount());
    }
}
