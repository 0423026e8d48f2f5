package a.MKJoules.VersatilVRT.servicios;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the module: its replies reach the app as Android delivers an SMS, an SMS_RECEIVED
 * broadcast holding 3GPP SMS-DELIVER PDUs, and each service start that the receiver makes is run
 * through ProcesamientodeSMS as Android would run it.
 */
public final class ModuloSimulado {

    private ModuloSimulado() {
    }

    /** The SMS_RECEIVED intent of one message, cut in parts of 70 characters (UCS-2). */
    public static Intent smsRecibido(String remitente, String texto) {
        int partes = Math.max(1, (texto.length() + 69) / 70);
        Object[] pdus = new Object[partes];
        for (int i = 0; i < partes; i++) {
            pdus[i] = pdu(remitente, texto.substring(i * 70, Math.min(texto.length(), (i + 1) * 70)));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** Delivers the SMS to the app's receivers; returns the service start it made, or null. */
    public static Intent recibir(String remitente, String texto) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(smsRecibido(remitente, texto));
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        while (servicio != null && !new ComponentName(app, ProcesamientodeSMS.class).equals(servicio.getComponent())) {
            servicio = shadowOf(app).getNextStartedService();
        }
        return servicio;
    }

    /**
     * Runs recorded starts through the given instance of the service as Android does: each start is
     * queued on the service's worker thread, which then runs until it is idle.
     */
    public static void procesar(ProcesamientodeSMS servicio, Intent... inicios) {
        for (int i = 0; i < inicios.length; i++) {
            if (inicios[i] == null) {
                throw new AssertionError("el SMS no inició ProcesamientodeSMS");
            }
            servicio.onStartCommand(inicios[i], 0, i + 1);
        }
        shadowOf((Looper) ReflectionHelpers.getField(servicio, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ProcesamientodeSMS nuevoServicio() {
        return Robolectric.buildService(ProcesamientodeSMS.class).create().get();
    }

    /** The module replies: the SMS is delivered and the service that it starts reads it. */
    public static void responder(String remitente, String texto) {
        procesar(nuevoServicio(), recibir(remitente, texto));
    }

    private static byte[] pdu(String remitente, String texto) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                       // no SMSC
        pdu.write(0x04);                       // SMS-DELIVER, no more messages
        String digitos = remitente.replaceAll("[^0-9]", "");
        pdu.write(digitos.length());
        pdu.write(remitente.startsWith("+") ? 0x91 : 0x81);
        semiocteto(pdu, digitos.length() % 2 == 0 ? digitos : digitos + "F");
        pdu.write(0x00);                       // PID
        pdu.write(0x08);                       // DCS: UCS-2
        Calendar c = Calendar.getInstance();
        semiocteto(pdu, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(cuerpo.length);
        pdu.write(cuerpo, 0, cuerpo.length);
        return pdu.toByteArray();
    }

    private static void semiocteto(ByteArrayOutputStream salida, String digitos) {
        for (int i = 0; i < digitos.length(); i += 2) {
            int bajo = Character.digit(digitos.charAt(i), 16);
            int alto = Character.digit(digitos.charAt(i + 1), 16);
            salida.write((alto << 4) | bajo);
        }
    }
}
