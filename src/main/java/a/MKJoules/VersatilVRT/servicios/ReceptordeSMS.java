package a.MKJoules.VersatilVRT.servicios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives every incoming SMS and hands its sender and whole body, with its parts joined in
 * order, to ProcesamientodeSMS, which reads the module's replies.
 */
public class ReceptordeSMS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] partes = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (partes == null || partes.length == 0) {
            return;
        }
        StringBuilder contenido = new StringBuilder();
        for (SmsMessage parte : partes) {
            contenido.append(parte.getMessageBody());
        }
        Intent procesar = new Intent(context, ProcesamientodeSMS.class);
        procesar.putExtra("remitente", partes[0].getOriginatingAddress());
        procesar.putExtra("contenido", contenido.toString());
        context.startService(procesar);
    }
}
