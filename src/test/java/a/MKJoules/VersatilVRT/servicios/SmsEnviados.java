package a.MKJoules.VersatilVRT.servicios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's SmsManager keeps only the last text sent; this one also keeps every text, in order,
 * as "<destination>|<text>", so that a test reads all that the app sent to the module. Anfitrion
 * empties it as each test starts the app.
 */
@Implements(SmsManager.class)
public class SmsEnviados extends ShadowSmsManager {

    public static final List<String> TEXTOS = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destino, String centro, String texto, PendingIntent enviado, PendingIntent entregado) {
        TEXTOS.add(destino + "|" + texto);
        super.sendTextMessage(destino, centro, texto, enviado, entregado);
    }

    /** The radio reports the last text as sent: its sent PendingIntent fires with RESULT_OK. */
    public static void informarEnviado(Context contexto) throws PendingIntent.CanceledException {
        ((ShadowSmsManager) Shadow.extract(SmsManager.getDefault())).getLastSentTextMessageParams().getSentIntent().send(contexto, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
