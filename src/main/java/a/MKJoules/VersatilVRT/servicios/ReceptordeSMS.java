/*
 * Joins the parts of an incoming SMS into one body, in the order of the pdus array, and starts
 * ProcesamientodeSMS with the sender and that body in the extras "remitente" and "contenido". A
 * broadcast with no extras or an empty pdus array starts nothing.
 */
package a.MKJoules.VersatilVRT.servicios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Receives every incoming SMS and hands its sender and whole body, with its parts joined in
 * order, to ProcesamientodeSMS, which reads the module's replies.
 */
public class ReceptordeSMS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return;
        }
        String formato = intent.getStringExtra("format");
        String remitente = null;
        StringBuilder contenido = new StringBuilder();
        for (Object pdu : pdus) {
            // From API 23 the two-argument createFromPdu decodes each part with the broadcast's
            // "format" extra; older platforms only offer the one-argument form.
            SmsMessage parte = Build.VERSION.SDK_INT >= 23
                    ? SmsMessage.createFromPdu((byte[]) pdu, formato)
                    : SmsMessage.createFromPdu((byte[]) pdu);
            // The sender is taken from the first part; the addresses of later parts are not
            // checked.
            if (remitente == null) {
                remitente = parte.getOriginatingAddress();
            }
            contenido.append(parte.getMessageBody());
        }
        Intent procesar = new Intent(context, ProcesamientodeSMS.class);
        procesar.putExtra("remitente", remitente);
        procesar.putExtra("contenido", contenido.toString());
        context.startService(procesar);
    }
}
