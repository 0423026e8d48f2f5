/*
 * Configures the currently selected module, which is the row of table modulos whose seleccion is
 * 'true', and sends it SMS commands in the form "CLAVE <password> <command>" through enviarSMJ.
 * onCreate copies the row into fields (Id, telefono, password, memoria, memoriaaux and others),
 * and the button handlers read those fields, so they depend on onCreate having found a selected
 * row. Buttons change the timing value and the password, ask for a status reply, or resynchronize
 * the module's memory table: reenviar applies pending changes and batches numbers into GRABAR
 * messages, then sincronizar marks every entry suspended and sends MEMORIA. A status request
 * writes esperandostatus=1 and starts a Timer whose task polls the row each second until the value
 * is 2, then shows the stored reply and cancels the Timer.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.R;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class Configuraciones extends AppCompatActivity {
    /**
     * Copies of the selected module row's columns. onCreate loads them and botomStatus reloads
     * them. They stay null when no row has seleccion='true', and the send methods then get null
     * for telefono and password.
     */
    public String Id,Tiempo,Buzondemsj,smsstatus,fechalaststatus,telefono,descripcion,password;
    /**
     * Field copy of the row's esperandostatus column. It is 1 after a status request, 2 once a
     * reply has been stored, and 0 again after the polling task shows the reply. The polling task
     * reads its own local copy and does not update this field.
     */
    public int esperandostatus = 0;

    /**
     * Name of the module's memory table, built as "memoria" plus Id, so Id "7" gives memoria7. It
     * is concatenated directly into SQL strings in guardarmodificaciones, reenviar and
     * sincronizar.
     */
    String memoria;
    /**
     * Name of the module's pending-changes table, for example memoria7aux. Only onCreate sets it,
     * because botomStatus recomputes memoria alone. guardarmodificaciones and reenviar therefore
     * rely on onCreate having found a selected row.
     */
    String memoriaaux;
    String nombrearchivo = "VersatilVRT";
    String direccionarchivo = "";

    public String concatenadoagregar = "";            //declaro el string que concatena todos los datos para enviar cuando se confirmen
    public String concatenadoborrar = "";           //declaro el string que concatena todos los datos para borrar cuando se confirmen
    public String concatenadoagregarcontrol = "";            //declaro el string que concatena todos los datos para enviar cuando se confirmen
    public String concatenadoborrarcontrol = "";
    /**
     * Batch buffers for reenviar. reenviar allocates agregartlf and agregarcontrol afresh with 10
     * slots on every call, then fills them in order from index 0.
     */
    public String[] agregartlf;
    public String[] borrar;
    public String[] agregarcontrol;
    public String[] borrarcontrol;
    /**
     * Number of filled slots in the matching buffer. reenviar sets each count back to 0 after
     * every message it sends, so both add counters are 0 when reenviar returns.
     */
    int contagregar = 0;
    int contborrar = 0;
    int contagregarcontrol = 0;
    int contborrarcontrol = 0;

    //Se utilizo el siguiente TimerTask para ejecutar la funcion que verifica si hay que actualizar el status
    Timer timer = new Timer();


    /**
     * Shows a dialog with the SMS-permission message and a single OK button that only dismisses
     * it. onRequestPermissionsResult calls it when RECEIVE_SMS, SEND_SMS or READ_SMS is denied.
     */
    public void alerta_de_permisos_sms() {

        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setMessage(R.string.sin_permisos);
        dialogo1.setPositiveButton("OK", null);
        AlertDialog dialog = dialogo1.create();
        dialog.show();

    }

    /**
     * Same kind of dismiss-only dialog, using the storage-permission message. It is shown when
     * READ_EXTERNAL_STORAGE or WRITE_EXTERNAL_STORAGE is denied.
     */
    public void alerta_de_permisos_storage() {

        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setMessage(R.string.sin_permisos_alamacenamiento);
        dialogo1.setPositiveButton("OK", null);
        AlertDialog dialog = dialogo1.create();
        dialog.show();

    }
    /**
     * Dismiss-only dialog shown when READ_PHONE_STATE is denied. Its text comes from the string
     * resource sin_permisos_sms.
     */
    public void alerta_de_permisos_tlf() {

        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setMessage(R.string.sin_permisos_sms);
        dialogo1.setPositiveButton("OK", null);
        AlertDialog dialog = dialogo1.create();
        dialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // When the user cancels the request, both arrays are empty, so the loop body never runs
        // and no dialog appears.
        for (int n = 0; n <grantResults.length; n++) {
            Log.d("*MKJ*", "requestCode="+requestCode);
            Log.d("*MKJ*", "permissions="+permissions[n]);
            Log.d("*MKJ*", "grantResults="+grantResults[n]);
            switch (permissions[n]){
                case Manifest.permission.RECEIVE_SMS:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                case Manifest.permission.SEND_SMS:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                case Manifest.permission.READ_SMS:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if ((grantResults.length > 0) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    break;
                default:
                    if ((grantResults.length > 0) && ((permissions[n].equals(Manifest.permission.RECEIVE_SMS)) || (permissions[n].equals(Manifest.permission.SEND_SMS)) || (permissions[n].equals(Manifest.permission.READ_SMS))) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }

                    if ((grantResults.length > 0) && ((permissions[n].equals(Manifest.permission.READ_PHONE_STATE))) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de TELEFONO  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de TELEFONO  NEGADO");
                        alerta_de_permisos_tlf();
                    }

                    if ((grantResults.length > 0) && ((permissions[n].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) || (permissions[n].equals(Manifest.permission.READ_EXTERNAL_STORAGE))) && (grantResults[n] == PackageManager.PERMISSION_GRANTED)) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  NEGADO");
                        alerta_de_permisos_storage();
                    }
                    return;
            }
        }
    }
    /**
     * Turns a Modulos.permiso value into a runtime permission request. The request codes are 0 for
     * SMS, 1 for storage, 2 for the phone state and 1234 for all six permissions at once. Below
     * API 23 (M) nothing is requested, because permissions are granted at install time. A value
     * with no case below requests nothing.
     */
    public void SolicitarPermisos(Modulos.permiso permisode) {
        Log.d("*MKJ*", "permisode="+permisode);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //Verifica la versión actual de android que está corriendo el dispositivo
            switch (permisode){
                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 0);
                    return;
                case SMS_SEND:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
                    return;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 0);
                    return;
                case SD_READ:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    return;
                case SD_WRITE:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                case TLF:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                    return;
                case TODO:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 1234);
                    return;
            }
        }
    }

    /**
     * Back does not simply finish this screen. It starts Memoria with FLAG_ACTIVITY_CLEAR_TOP,
     * which, if Memoria is already in the task, finishes the activities above it, this one
     * included. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button
        Log.d("*MKJ*", "se presiono atras");
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent I = new Intent(this,Memoria.class);
            I.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(I);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        Log.i("*MKJ*", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i("*MKJ*", "onStop");
        super.onStop();
        // Stops status polling once the screen is hidden. Neither onStart nor onResume restarts
        // the Timer, so after returning the user has to press the status button again to resume
        // waiting.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        Log.i("*MKJ*", "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.i("*MKJ*", "onRestart");
        super.onRestart();
    }
    @Override
    protected void onResume() {
        Log.i("*MKJ*", "onResume");
        super.onResume();

    }
    /**
     * On every start, checks that some module row is selected. If none is, it opens Memoria
     * without calling finish on this activity.
     */
    @Override
    protected void onStart() {
        Log.i("*MKJ*", "onStart");
        super.onStart();
        // Each database access in this class creates its own BasededatosSQL helper and closes it
        // before returning, so no connection is held between calls.
        BasededatosSQL Modulos = new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bdmodulos = Modulos.getWritableDatabase();

        // Only existence matters here; the selected columns are never read.
        Cursor fila = bdmodulos.rawQuery("select IDmod,telefono,descripcion,clave from modulos where seleccion='true'", null);
        if (!fila.moveToFirst()) {
            bdmodulos.close();
            Modulos.close();
            fila.close();
            Log.d("*MKJ*", "no existe ningun modulo" );
            Intent i1 = new Intent(this,Memoria.class);
            startActivity(i1);
        }

        bdmodulos.close();
        Modulos.close();
        fila.close();
        Log.d("*MKJ*", "On Start Configuracion" );

    }

    /**
     * Fills the fields from the first row with seleccion='true', then initializes the check box,
     * the time and password inputs and the status text from those fields. If the database throws,
     * the method logs and returns before any view is touched, so the check box gets no listener.
     * If no row is selected, the fields stay null and the views get their defaults and the
     * empty-status text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("*MKJ*", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracion);

        try {
            BasededatosSQL admin = new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bd = admin.getWritableDatabase();

            Cursor fila = bd.rawQuery("select * from modulos where seleccion='true'",null);
            // moveToFirst can be called repeatedly; each call just repositions the cursor, so the
            // test below still sees the first row.
            Log.i("*MKJ*", " fila.moveToFirst()="+fila.moveToFirst());

            if(fila.moveToFirst()){
                Id = fila.getString(fila.getColumnIndex("IDmod"));
                descripcion = fila.getString(fila.getColumnIndex("descripcion"));
                telefono = fila.getString(fila.getColumnIndex("telefono"));
                password = fila.getString(fila.getColumnIndex("clave"));
                Tiempo = fila.getString(fila.getColumnIndex("tiempo"));
                Buzondemsj = fila.getString(fila.getColumnIndex("Buzondemsj"));
                esperandostatus = fila.getInt(fila.getColumnIndex("esperandostatus"));
                smsstatus = fila.getString(fila.getColumnIndex("smsstatus"));
                fechalaststatus = fila.getString(fila.getColumnIndex("fechalaststatus"));

                // The table names follow from the module id: Id "3" gives memoria3 and
                // memoria3aux.
                memoria = "memoria"+Id;
                memoriaaux = "memoria"+Id+"aux";
                Log.d("*MKJ*", "ID:"+Id+ " descrpcion:" +descripcion+" telefono:" +telefono+" password:****"+" tiempo:"+Tiempo+" Buzondemsj:"+Buzondemsj+" esperandostatus:"+esperandostatus+" smsstatus:"+smsstatus+" fechalaststatus:"+fechalaststatus );
            }
            fila.close();
            admin.close();
            bd.close();

        }
        catch (Exception e){
            Log.e("*MKJ*", "ERROR:"+e );
            e.printStackTrace();
            return;
        }

        CheckBox CBbuzondemsj = (CheckBox) findViewById(R.id.checkbox_buzondemsj);

        // Only the exact text "1" checks the box; null or any other value leaves it unchecked.
        if(Buzondemsj!=null  && Buzondemsj.equals("1")){
            CBbuzondemsj.setChecked(true);

        }
        else{

            CBbuzondemsj.setChecked(false);
        }
        // The listener is attached after setChecked, so setting the initial state neither writes
        // to the database nor shows a toast.
        CBbuzondemsj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                cambiarconfiguraciondeguardarmsj(buttonView.isChecked());

            }
        });


        if(Tiempo!=null) {
            EditText tiempo = (EditText) findViewById(R.id.ETtiempo);
            if (tiempo != null) {
                tiempo.setText(Tiempo);
            }
        }


        // Pre-fills the password input with the stored clave, so pressing the password button
        // without editing sends the current value as the new one.
        if (password!=null) {
            EditText clv = (EditText) findViewById(R.id.ETclave);
            if (clv != null) {
                clv.setText(password);
            }
        }
        TextView textStatus = (TextView) findViewById(R.id.text_status);
        // The status shows as the date, a blank line, then the reply, but only when both are
        // non-null and non-empty; any other combination shows the empty-status string.
        if((fechalaststatus!=null && smsstatus!=null)) {
            if ((fechalaststatus.length() > 0 && smsstatus.length() > 0)) {
                Log.i("*MKJ*", "text smsstatus=" + smsstatus);
                Log.i("*MKJ*", "text textStatus=" + textStatus);
                if (textStatus != null) {
                    String textaux = fechalaststatus + "\n\n" + smsstatus;
                    Log.i("*MKJ*", "textaux=" + textaux);
                    textStatus.setText(textaux);

                }
            }
            else{
                Log.e("*MKJ*","fechalaststatus || smsstatus vacios");
                textStatus.setText(R.string.smsstatus_vacio);
            }
        }
        else {
            Log.e("*MKJ*","fechalaststatus || smsstatus null");
            textStatus.setText(R.string.smsstatus_vacio);

        }
        // getActionBar returns the platform action bar, not the support one; the null check skips
        // setting the logo when there is none.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.telefono);
        }


    }

    /**
     * Writes the check-box state to Buzondemsj on every selected row, and the update count picks
     * the toast. Exactly 1 updated row shows the saved or not-saved message. Zero rows, or more
     * than one, show the fixed "Cambio mas de uno" text.
     */
    private void cambiarconfiguraciondeguardarmsj(boolean checked) {

        BasededatosSQL admin = new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        ContentValues registro = new ContentValues();
        // The Boolean is bound as 1 or 0, so reading the column back as text gives "1" when
        // enabled, which is what onCreate and Crear_copia_del_smj compare against.
        registro.put("Buzondemsj", checked);
        int cant = bd.update("modulos",registro,"seleccion='true'",null);
        if(cant==1) {
            if(checked) {
                ToastPersonalizado(getApplicationContext(), getString(R.string.Toast_se_guardaran_sms), 0, Toast.LENGTH_LONG);
            }
            else {
                ToastPersonalizado(getApplicationContext(), getString(R.string.Toast_no_se_guardaran_sms), 0, Toast.LENGTH_LONG);
            }
        }
        else {
            ToastPersonalizado(getApplicationContext(),"Cambio mas de uno",R.drawable.telefono,Toast.LENGTH_LONG);

        }


        admin.close();
        bd.close();


    }

    /**
     * Accepts whole numbers from 1 to 10 inclusive and sends "tiempo N". Text that is not an int,
     * such as a number too long for one, is out of range.
     */
    public void modificartiempo(View v){

        // Only SEND_SMS is checked here. enviarSMJ also checks READ_SMS and RECEIVE_SMS before it
        // actually sends.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {


            EditText tiempo = (EditText) findViewById(R.id.ETtiempo);
            String tiempoS;
            if(tiempo!=null && tiempo.getText().toString().length() != 0){
                tiempoS = tiempo.getText().toString();
                Log.d("*MKJ*", "el tiempo es "+tiempoS);
                int tiempoN;
                // The raw text is checked as an int, but the raw text is what gets sent. For
                // example, "05" parses to 5, passes the range check, and goes out as "tiempo 05".
                try { tiempoN = Integer.parseInt(tiempoS); } catch (NumberFormatException e) { tiempoN = 0; }
                if(tiempoN>=1 && tiempoN<=10) {
                    // With password 1234 and input 5, the SMS body becomes "CLAVE 1234 tiempo 5".
                    enviarSMJ(telefono, password, "tiempo " + tiempoS);
                    Toast.makeText(this, (getString(R.string.Toast_cambio_de_tiempo) + " " + tiempoS), Toast.LENGTH_LONG).show();

                }
                else{
                    Toast.makeText(this, R.string.Toast_tiempo_fuera_de_rango, Toast.LENGTH_LONG).show();

                }

            }
            else{
                Log.d("*MKJ*", "El campo tiempo es vacio");
                Toast.makeText(this, R.string.campo_tiempo_vacio, Toast.LENGTH_LONG).show();
            }

        } else {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

    /**
     * Strips non-digits from the input, then requires 4 to 6 digits. For example, "12-34" becomes
     * "1234" and is sent as "clave nueva 1234", authenticated with the current password field.
     * This method changes neither the password field nor the clave column, so later commands keep
     * using the stored value.
     */
    public void modificarclave(View v){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {


            EditText clave = (EditText) findViewById(R.id.ETclave);
            String claveS;
            if(clave != null && clave.getText().toString().length() != 0)  {
                claveS = clave.getText().toString();
                claveS = convertir_todo_solo_a_numero(claveS);
                Log.d("*MKJ*", "la clave es ****");
                // The length is checked after stripping, so "12ab" becomes "12" and is rejected as
                // out of range.
                if(claveS.length()>=4 && claveS.length()<=6) {
                    enviarSMJ(telefono, password, "clave nueva " + claveS);
                    Toast.makeText(this, getString(R.string.Toast_clave_cambiada)+claveS, Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(this, R.string.Toast_clave_fuera_de_rango, Toast.LENGTH_LONG).show();

                }

            }
            else{
                Log.d("*MKJ*", "El campo es clave es vacio");
                Toast.makeText(this, R.string.campo_de_clave_vacio, Toast.LENGTH_LONG).show();
            }
        } else {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

    /**
     * Keeps only the characters '0' through '9', in their original order. For example, "a1b2 3"
     * gives "123", and input with no digits gives "". A null argument throws NullPointerException
     * at entrada.length().
     */
    public String convertir_todo_solo_a_numero(String entrada){

        String entradaprocesada="";

        for (int n = 0; n < entrada.length(); n++) {
            if (entrada.charAt(n) == '0'|| entrada.charAt(n) == '1'||
                    entrada.charAt(n) == '2'|| entrada.charAt(n) == '3'||
                    entrada.charAt(n) == '4'|| entrada.charAt(n) == '5'||
                    entrada.charAt(n) == '6'|| entrada.charAt(n) == '7'||
                    entrada.charAt(n) == '8'|| entrada.charAt(n) == '9')
            {
                entradaprocesada+=entrada.charAt(n);

            }
        }
        return entradaprocesada;
    }



    /**
     * Only opens the confirmation dialog; nothing is sent until the user confirms.
     */
    public void botomSincronizar(View v){

        dialogosincronizar(Id,telefono,password);
    }

    /**
     * Reloads the selected row, sets its esperandostatus to 1, sends a bare "CLAVE <password> "
     * with an empty command, shows the waiting text and starts polling. Buzondemsj and memoriaaux
     * are not reloaded here.
     */
    public void botomStatus(View v){

        ContentValues registro;
        Log.i("*MKJ*","pulso botomStatus" );

        try {
            BasededatosSQL admin = new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bd = admin.getWritableDatabase();

            Cursor fila = bd.rawQuery("select * from modulos  where seleccion='true'",null);


            // If no row is selected, the fields keep their values from onCreate and the request is
            // still sent with them.
            if(fila.moveToFirst()){
                Id = fila.getString(fila.getColumnIndex("IDmod"));
                descripcion = fila.getString(fila.getColumnIndex("descripcion"));
                telefono = fila.getString(fila.getColumnIndex("telefono"));
                password = fila.getString(fila.getColumnIndex("clave"));
                Tiempo = fila.getString(fila.getColumnIndex("tiempo"));
                esperandostatus = fila.getInt(fila.getColumnIndex("esperandostatus"));
                smsstatus = fila.getString(fila.getColumnIndex("smsstatus"));
                fechalaststatus = fila.getString(fila.getColumnIndex("fechalaststatus"));

                memoria = "memoria"+Id;
                Log.d("*MKJ*", "ID:"+Id+ " descrpcion:" +descripcion+" telefono:" +telefono+" password:****"+" tiempo:"+Tiempo+" Buzondemsj:"+Buzondemsj+" esperandostatus:"+esperandostatus+" smsstatus:"+smsstatus+" fechalaststatus:"+fechalaststatus );

            }



            registro = new ContentValues();
            registro.clear();

            registro.put("esperandostatus", 1);

            // The row is matched by Id. If Id is null, String.valueOf gives the text "null", which
            // matches no IDmod, so no row is marked as waiting.
            bd.update("modulos",registro,"IDmod=?",new String[]{String.valueOf(Id)});

            // With an empty command, the body is "CLAVE <password> " with a trailing space.
            enviarSMJ(telefono,password,"");
            TextView textStatus = (TextView) findViewById(R.id.text_status);

            textStatus.setText(R.string.espera_status);

            //Activar TimerTask
            timer.cancel();
            timer = new Timer();
            // A cancelled Timer cannot take new tasks, and both onStop and the polling task cancel
            // it, so a fresh Timer is made on every status request, after the previous one is
            // cancelled so that only one keeps polling.
            TimerTask actualizarstatus = new actualizarstatus();

            // The first check runs after 100 ms and then every 1000 ms until necesita_actualizar
            // cancels the Timer or onStop does.
            timer.schedule(actualizarstatus, 100, 1000);

            fila.close();
            admin.close();
            bd.close();

        }
        catch (Exception e){
            Log.e("*MKJ*", "ERROR:"+e );
            e.printStackTrace();
        }

    }

    /**
     * Applies the pending-changes table to the memory table, one aux row at a time, depending on
     * its estado. "agregado" and "suspendido" rows are removed from aux. "modificar agregado" and
     * "modificar suspendido" copy their final state into the memory row with the same numero and
     * are then removed from aux. The three "modificar agregar..." and "modificar suspender" rows
     * have their aux estado rewritten to the pending action.
     */
    public void guardarmodificaciones()
    {
        try {

            BasededatosSQL db2 = new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoria = db2.getWritableDatabase();

            BasededatosSQL db1 = new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoriaaux = db1.getWritableDatabase();

            String tit,num,tip,est;

            ContentValues registro = new ContentValues();

            Cursor fila = bdmemoriaaux.rawQuery("select * from "+memoriaaux, null); //Aqui se guardaron todos los datos que se van a modificar temoralmente si se resetea se borraran
            while(fila.moveToNext()) {
                fila.getString(fila.getColumnIndex("IDmem"));
                tit = fila.getString(fila.getColumnIndex("titulo"));
                num = fila.getString(fila.getColumnIndex("numero"));
                tip = fila.getString(fila.getColumnIndex("tipo"));
                est = fila.getString(fila.getColumnIndex("estado"));

                // registro is reused across rows, but titulo, numero and tipo are overwritten on
                // every row, and estado is set in each case that writes registro.
                registro.put("titulo",tit);
                registro.put("numero",num);
                registro.put("tipo",tip);

                String[] numArg = new String[]{String.valueOf(num)};

                // A null estado throws NullPointerException in this switch, which ends the whole
                // pass and shows the "ERROR" toast. Values with no case leave their rows
                // untouched.
                switch(est){
                    case "agregado": //El tlf fue agregado en memoria eliminarlo de memoria aux
                        bdmemoriaaux.delete(memoriaaux,"numero=?",numArg);
                        break;
                    case "suspendido": //fue borrado en la memoria se que necesito eliminarlo de memoria aux
                        bdmemoriaaux.delete(memoriaaux,"numero=?",numArg);
                        break;
                    case "modificar agregado": //Lo acaban de agregar a la memoria por lo tanto se debe cambiar el status en la memoria
                        registro.put("estado","agregado");
                        bdmemoria.update(memoria,registro,"numero=?",numArg);
                        bdmemoria.delete(memoriaaux,"numero=?",numArg);
                        break;
                    case "modificar suspendido": //Lo acaban de borrar por  lo tanto se debe cambiar el status en la memoria
                        registro.put("estado","suspendido");
                        bdmemoria.update(memoria,registro,"numero=?",numArg);
                        bdmemoria.delete(memoriaaux,"numero=?",numArg);
                        break;
                    case "modificar agregar": //Hubo un cambio se debe cambiar el status en la memoriaaux se queda el mismo significa que debe ser agregado en memoria
                        registro.put("estado","agregar");
                        bdmemoria.update(memoriaaux,registro,"numero=?",numArg);
                        break;
                    case "modificar agregar control": //Hubo un cambio se debe cambiar el status en la memoriaaux se queda el mismo significa que debe ser agregado en memoria
                        registro.put("estado","agregar control");
                        bdmemoria.update(memoriaaux,registro,"numero=?",numArg);
                        break;
                    case "modificar suspender": //Hubo un cambio se debe cambiar el status en la memoriaaux se queda el mismo significa que debe ser eliminado en memoria
                        registro.put("estado","suspender");
                        bdmemoria.update(memoriaaux,registro,"numero=?",numArg);
                        break;
                }

            }

            db1.close();
            db2.close();
            bdmemoriaaux.close();
            bdmemoria.close();
            fila.close();


        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),"ERROR", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * First applies pending changes, then scans the memory table for "agregado" rows. A "telefono"
     * row is queued and its memory row set to "suspendido". A "control remoto" row with a valid
     * serial is queued and its aux row set to "confirmar agregar control". Phones are sent 10 per
     * "GRABAR" message and controls 5 per "GRABAR CONTROL" message, with a shorter final message
     * for any leftovers. For example, 23 phones produce three messages of 10, 10 and 3.
     */
    public void reenviar()
    {
        guardarmodificaciones();




        // New 10-slot buffers on every call, so no entries survive from a previous run.
        agregartlf = new String [10];
        agregarcontrol = new String [10];


        BasededatosSQL admin = new BasededatosSQL(this,null,null,1);

        SQLiteDatabase bdpend = admin.getWritableDatabase();

        String titulo,numero,tipo,estado,Ncontrol;

        ContentValues registro = new ContentValues();

        Cursor fila = bdpend.rawQuery("select * from "+memoria, null);
        while(fila.moveToNext()) {
            fila.getString(fila.getColumnIndex("IDmem"));

            titulo = fila.getString(fila.getColumnIndex("titulo"));
            numero = fila.getString(fila.getColumnIndex("numero"));
            tipo = fila.getString(fila.getColumnIndex("tipo"));
            estado = fila.getString(fila.getColumnIndex("estado"));
            Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));


            registro.put("titulo",titulo);
            registro.put("numero",numero);
            registro.put("tipo",tipo);
            registro.put("estado",estado);

            Log.d("*MKJ*", "numero "+numero+" numero= "+estado);

            // A null estado throws out of reenviar, which has no catch, so the dialog's following
            // sincronizar call does not run.
            switch (estado){
                case "agregado": //Se agrego en memoria se debe agregar en los moviles
                    if(tipo.equals("telefono")) {
                        agregartlf[contagregar]=numero;
                        contagregar++;
                        registro.put("estado","suspendido");
                        bdpend.update(memoria,registro,"numero=?",new String[]{String.valueOf(numero)});
                    }
                    else if(tipo.equals("control remoto")) {
                        // A number starting with "0.0.0.0.0." is not queued; a toast names the
                        // control, and neither of its rows is changed.
                        if (!numero.startsWith("0.0.0.0.0.")) {
                            agregarcontrol[contagregarcontrol]=numero;
                            contagregarcontrol++;
                            registro.put("Ncontrol",Ncontrol);
                            registro.put("estado","confirmar agregar control");
                            if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{String.valueOf(numero)})!=1){
                                Log.d("*MKJ*", "ERROR agregar control");
                            }
                        }
                        else{
                            Toast.makeText(this, ("El control remoto "+titulo+" no puede ser agregado debido a que no posee un serial valido\rSolo puede ser borrado o suspendido"), Toast.LENGTH_LONG).show();
                        }

                    }
                    break;

            }
            // Checked after every row, so a phone batch goes out the moment the tenth number
            // arrives. Slots 1 to 9 are cleared; slot 0 is overwritten by the next batch's first
            // number.
            if(contagregar==10) { //Number of elements of every transmission.
                Log.d("*MKJ*", "entro en agregar 10");
                concatenadoagregar = agregartlf[0];//Se concatena para enviar el SMJ
                for (int a = 1; a < 10; a++)//Number of elements of every transmission.
                {
                    concatenadoagregar = concatenadoagregar + "," + agregartlf[a];//Se concatena para enviar el SMJ
                    agregartlf[a] = null;
                }
                Log.d("*MKJ*", "envio el msj agregar "+concatenadoagregar );
                enviarSMJ(telefono,password,"GRABAR "+concatenadoagregar);
                contagregar=0;

            }

            // Control batches flush at 5 entries even though the buffer has 10 slots. The null
            // check skips the empty slots 5 to 9, so the message carries entries 0 to 4.
            if(contagregarcontrol==5) { //Number of elements of every transmission.
                Log.d("*MKJ*", "entro en agregar control 5");
                concatenadoagregarcontrol = agregarcontrol[0];//Se concatena para enviar el SMJ
                for (int a = 1; a < 10; a++)
                {
                    if(agregarcontrol[a]!=null) {
                        concatenadoagregarcontrol = concatenadoagregarcontrol + "," + agregarcontrol[a];//Se concatena para enviar el SMJ
                    }
                    agregarcontrol[a] = null;
                }
                Log.d("*MKJ*", "envio el msj agregar control"+concatenadoagregarcontrol );
                enviarSMJ(telefono,password,"GRABAR CONTROL "+concatenadoagregarcontrol);
                contagregarcontrol=0;

            }


        }
        Log.d("*MKJ*", "despues del while cuantos agregar "+contagregar );

        // Leftover flush. With 3 queued phones, slots 0 to 2 are joined and the null slots
        // skipped, giving "GRABAR a,b,c". Earlier full batches cleared slots 1 to 9, and slot 0
        // was overwritten by this batch, so no number from a previous batch is repeated.
        if(contagregar>0){
            concatenadoagregar = agregartlf[0];//Se concatena para enviar el SMJ
            for (int a = 1; a < agregartlf.length; a++)
            {
                if(agregartlf[a]!=null){
                    concatenadoagregar=concatenadoagregar+","+agregartlf[a];//Se concatena para enviar el SMJ
                }

                agregartlf[a]=null;
            }
            Log.d("*MKJ*", "envio el msj agregar "+concatenadoagregar );
            enviarSMJ(telefono,password,"GRABAR "+concatenadoagregar);
            contagregar=0;
        }

        Log.d("*MKJ*", "despues del while cuantos agregar control "+contagregarcontrol );

        if(contagregarcontrol>0){
            concatenadoagregarcontrol = agregarcontrol[0];//Se concatena para enviar el SMJ
            for (int a = 1; a < agregarcontrol.length; a++)
            {
                if(agregarcontrol[a]!=null){
                    concatenadoagregarcontrol=concatenadoagregarcontrol+","+agregarcontrol[a];//Se concatena para enviar el SMJ
                }

                agregarcontrol[a]=null;
            }
            Log.d("*MKJ*", "envio el msj agregar control "+concatenadoagregarcontrol );
            enviarSMJ(telefono,password,"GRABAR CONTROL "+concatenadoagregarcontrol);
            contagregarcontrol=0;
        }



        admin.close();
        bdpend.close();

        fila.close();

    }

    /**
     * Sets estado to "suspendido" on every row of the memory table, then sends "MEMORIA". The
     * dialog calls it right after reenviar, so the GRABAR messages are handed to SmsManager first.
     */
    public void sincronizar()
    {
        BasededatosSQL ad = new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bd = ad.getWritableDatabase();
        ContentValues registro = new ContentValues();

        registro.put("estado","suspendido"); //Se ponen todos en suspendido
        bd.update(memoria,registro,null,null);
        ad.close();
        bd.close();
        enviarSMJ(telefono,password,"MEMORIA");
    }

    /**
     * Confirm runs reenviar and then sincronizar on the UI thread. Cancel, or dismissing the
     * dialog, does nothing.
     */
    public void dialogosincronizar(final String ID,final String tlf,final String clv)
    {


        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle(R.string.titulo_dialogo_reenviar);
        dialogo1.setMessage(R.string.mensaje_dialogo_reenviar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo1, int id) {

                reenviar();
                sincronizar();
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogo1, int id) {

            }
        });
        dialogo1.show();
    }

    public void Crear_copia_del_smj( String address, String body ){
        BasededatosSQL admin = new BasededatosSQL(getApplicationContext(),null,null,1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();

        try{
            Cursor fila = bdmodulos.rawQuery("select Buzondemsj from modulos where seleccion='true'", null);
            if(fila.moveToFirst()){
                if(fila.getString(fila.getColumnIndex("Buzondemsj")).equals("1")){
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);

                    getContentResolver().insert( Uri.parse("content://sms/sent"), values );


                }
            }
            fila.close();
            bdmodulos.close();
            admin.close();
        }
        catch (Exception e){
            Log.d("*MKJ*", "Error abriendo base de datos para buzon de msj");
            e.printStackTrace();

        }

    }



    /**
     * Sends only when READ_SMS, RECEIVE_SMS and SEND_SMS are all granted; if any is missing, it
     * requests all six permissions and sends nothing. It sends "CLAVE <clave> <comando>" to
     * phoneNo with a sent PendingIntent. A receiver registered for the "ENVIADO" action maps the
     * result and, on success, stores a copy with the password masked. For example, clave 1234 with
     * comando "tiempo 5" sends "CLAVE 1234 tiempo 5" and stores "CLAVE xxxx tiempo 5".
     */
    public void enviarSMJ(final String phoneNo,final String clave,String comando ) {

        boolean mostrar_status = false;//Para mostrar status (toast) individual de cada envio. false=no mostrar status
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {

                    String SENT = "ENVIADO";
                    String DELIVERED = "RECIBIDO";

                    Intent sentIntent = new Intent(SENT);

                    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same
                    // PendingIntent for the "ENVIADO" action.
                    PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
                            sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    //Create Delivery Intent
                    Intent deliveryIntent = new Intent(DELIVERED);

                    PendingIntent deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
                            deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Copied into a final local so the anonymous receiver can capture it. Its
                    // value is false, so the per-message toasts stay off.
                    final boolean finalMostrar_status = mostrar_status;
                    // The receiver is registered before sending so the sent broadcast cannot
                    // arrive before anything is listening for it.
                    registerReceiver(new BroadcastReceiver()
                    {
                        @Override
                        public void onReceive(Context arg0, Intent arg1) {
                            String result;
                            // getResultCode is the code the SMS stack attached to the sent
                            // broadcast: RESULT_OK when the message left the device, otherwise an
                            // SmsManager error code.
                            switch (getResultCode())
                            {

                                case Activity.RESULT_OK:
                                    result = getString(R.string.Toast_mensaje_enviado);
                                    // The copy uses "xxxx" in place of the password, so the saved
                                    // message never contains it.
                                    Crear_copia_del_smj(phoneNo,"CLAVE "+"xxxx "+comando);
                                    break;
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    result = getString(R.string.Toast_mensaje_no_enviado);

                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    result = getString(R.string.Toast_sin_cobertura);
                                    break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    result = getString(R.string.Toast_sin_servicio);
                                    break;
                                default:
                                    result = getString(R.string.toast_error_envio_sms);
                                    break;
                            }
                            if(finalMostrar_status) {//Para mostrar status (toast) individual de cada envio. false=no mostrar status
                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                            }
                            // The receiver unregisters itself after its first broadcast, so each
                            // registration handles a single result.
                            unregisterReceiver(this);


                        }
                    }, new IntentFilter(SENT));

                    // An empty phone number shows the invalid-phone toast instead of sending. A
                    // null phoneNo, as when no module is selected, throws here and is not caught.
                    if (phoneNo.length() > 0) {
                        try {
                            // Enviar mensaje SMS
                            SmsManager smsManager = SmsManager.getDefault();
                            // The delivery-report argument is null, so only the sent result is
                            // reported back.
                            smsManager.sendTextMessage(phoneNo,null, "CLAVE " + clave + " " + comando, sentPI,null);
                            Toast.makeText(getApplicationContext(), R.string.Toast_procesando, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.Toast_sms_intente_nuevamente, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getBaseContext(),R.string.telefono_invalido, Toast.LENGTH_LONG).show();
                    }

                } else {

                    SolicitarPermisos(Modulos.permiso.TODO);
                }
            } else {
                SolicitarPermisos(Modulos.permiso.TODO);
            }
        } else {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }
    /**
     * Inflates the toastpersonalizado layout, puts the Imagen resource and the text into it, and
     * shows it as a Toast with the given duration. Text and image go into the layout's txtMensaje
     * and imgIcono views.
     */
    public void ToastPersonalizado(Context donde, String Texto, int Imagen, int Duracion) {
        //Toast personalizado
        Toast toast3 = new Toast(donde);

        LayoutInflater inflater = getLayoutInflater();
        //get the custom toast layout
        View layout = inflater.inflate(R.layout.toastpersonalizado,(ViewGroup)findViewById(R.id.ToastPer));

        //set text in TextView in custom layout
        TextView txtMsg=(TextView)layout.findViewById(R.id.txtMensaje);
        ImageView imagen=(ImageView)layout.findViewById(R.id.imgIcono);
        // Set image  in ImageView
        imagen.setImageResource(Imagen); //   <-----------SE CARGA LA IMAGEN
        txtMsg.setText(Texto);              //   <-----------SE LE PONE EL TEXTO AL LADO DE LA IMAGEN EN EL TOAST

        //Duracion del Toast
        toast3.setDuration(Duracion);
        toast3.setView(layout);
        toast3.show();      //Muestra el toast personalizado
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configuracion, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs on the Timer's background thread and posts each check to the UI thread, because
     * necesita_actualizar both reads the database and updates a TextView.
     */
    class actualizarstatus extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(necesita_actualizar()) {
                        Log.w("*MKJ*","actualizo status");
                    }

                }
            });
        }
        /**
         * Reads the selected row. When esperandostatus is 2, it copies the reply and date into the
         * fields, resets the column to 0 for that IDmod, shows the text and cancels whichever
         * Timer the field currently holds. Database errors are caught and logged, and polling
         * continues.
         */
        public boolean necesita_actualizar(){

            Boolean NecesitaActualizar = false;

            BasededatosSQL admin = new BasededatosSQL(getApplicationContext(),null,null,1);
            SQLiteDatabase bdmodulos = admin.getWritableDatabase();
            try{
                Cursor fila = bdmodulos.rawQuery("select * from modulos where seleccion='true'", null);

                ContentValues registro = new ContentValues();

                if(fila.moveToFirst()){
                    // This local copy shadows the activity field, which this method does not
                    // update.
                    int esperandostatus = fila.getInt(fila.getColumnIndex("esperandostatus"));
                    Log.e("*MKJ*","necesita_actualizar esperandostatus:"+esperandostatus);
                    // This class writes 1 to esperandostatus when a status is requested. Polling
                    // ends on 2, which marks that a status reply has been stored in the row, and
                    // writes it back to 0.
                    if(esperandostatus==2){
                        smsstatus = fila.getString(fila.getColumnIndex("smsstatus"));
                        fechalaststatus = fila.getString(fila.getColumnIndex("fechalaststatus"));

                        registro.clear();
                        registro.put("esperandostatus", 0);
                        bdmodulos.update("modulos",registro,"IDmod=?",new String[]{fila.getString(fila.getColumnIndex("IDmod"))});
                        // Shown as the reply first, then the date, separated by a single newline.
                        String textaux = smsstatus+"\n"+fechalaststatus;
                        TextView textStatus = (TextView) findViewById(R.id.text_status);
                        textStatus.setText(textaux);
                        //Desactivar TimerTask
                        timer.cancel();

                    }
                }


                admin.close();
                bdmodulos.close();
                fila.close();
            }
            catch (Exception e){
                Log.e("*MKJ*","ERROR ACTUALIZANDO:"+e);
            }
            return  NecesitaActualizar;
        }
    }
}
