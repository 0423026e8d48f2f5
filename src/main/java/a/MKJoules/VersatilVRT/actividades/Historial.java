/*
 * Shows the stored history of the module whose modulos row has seleccion='true', lets the user
 * pick a date and a time range that goes to the module as a HISTORIAL SMS command, and exports the
 * history as a txt or csv report shared from Downloads/VersatilApp. onCreate reads the selected
 * module, builds the per-module table names from its IDmod, creates the two history tables, shows
 * a default range for the current day and fills the list through actualizar. From onResume until
 * onStop a timer task polls the module's actualizar flag every 10 seconds and calls actualizar
 * when it reads SI; a successful actualizar writes NO back, which clears the request. The identity
 * and table-name fields set in onCreate are shared by borrar, the exports, solicitar_historial and
 * the refresh, so those only have a table to work on after a module was found. SMS and file work
 * first check runtime permissions and otherwise request them.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.listas.Lista_adaptador;
import a.MKJoules.VersatilVRT.listas.Lista_historial;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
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
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Historial extends AppCompatActivity {

    /**
     * Suffix chosen by the most recent hora_formato_nacional call. Being a field, each call
     * overwrites it, and the returned string already contains it, so callers never need to read
     * it.
     */
    String am_O_fm = "AM";
    /**
     * The ano/mes/dia/hora/minutos strings are written as side effects by fecha_Formato_nacional
     * and hora_formato_nacional and keep the padded parts of the last value formatted.
     * fechaString, horadesdeString and horahastaString only carry the texts first shown by
     * onCreate.
     */
    public String fechaString, horaString, anoString, mesString, diaString, horadesdeString, horahastaString, minutosString;
    /**
     * Range ends in 24-hour values. The two time dialogs compare a pick against the opposite end
     * as minutes since midnight, so horadesde:minutosdesde always stays strictly before
     * horahasta:minutoshasta. onCreate starts them at 0:00 and 23:59.
     */
    public int horadesde, horahasta, minutosdesde, minutoshasta;
    boolean fechaaceptada=false;
    boolean horaaceptada=false;      //Se usa para saber si se pulso el boton de aceptar en el dialogo de hora.

    /**
     * diaogofecha reloads the date here with mes_actual 0-based (January is 0), as
     * DatePickerDialog expects, while onCreate stores it 1-based. hora_actual and minuto_actual
     * are only set in onCreate, so both time dialogs open at the time the activity was created.
     */
    private int ano_actual, mes_actual, dia_actual, hora_actual,minuto_actual;        //Tiempo actual
    public int ano, mes, dia;     //ano, mes, dia tiempo seleccionado

    /**
     * Identity of the selected module, read once in onCreate. telefono is the SMS destination and
     * contrasena follows CLAVE in every command sent. All stay null when no module is selected.
     */
    public String Id,descripcion,telefono,contrasena;
    /**
     * Per-module table names derived from Id: for Id 3 they are memoria3, memoria3aux, historial3
     * and historial3aux. verificar_base_de_datos reuses these fields for every module it walks, so
     * after it runs they name the tables of the last module in modulos.
     */
    String memoria,memoriaaux,historial,historialaux;


    TextView fecha_mostrada,hora_desde_mostrada,hora_hasta_mostrada;
    Timer timer;
    /**
     * Polling period in milliseconds: 10000 gives one read of the modulos.actualizar flag every 10
     * seconds until onStop cancels the timer.
     */
    final int tiempodeactualizacion= 10000;

    /**
     * Gets a new adapter on each actualizar call, so the shown rows always come from a fresh query
     * rather than from an updated list.
     */
    public ListView lista;


    /**
     * Nothing is ever scheduled on this timer; onResume cancels and replaces it first.
     */
    public Historial() {
        timer = new Timer();
    }


    /**
     * Shows a message dialog whose OK button has no listener, so pressing it only closes the
     * dialog. It is used for denied SMS permissions. The two builders below work the same way with
     * their own message resource.
     */
    public void alerta_de_permisos_sms(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void alerta_de_permisos_storage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos_alamacenamiento);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called when READ_PHONE_STATE is denied in onRequestPermissionsResult.
     */
    public void alerta_de_permisos_tlf(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos_sms);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Every entry of the result arrays is examined, and the branch is picked by
     * permission name. requestCode is only logged, so the codes passed in SolicitarPermisos steer
     * nothing. An empty grantResults array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){
        for (int i = 0; i < grantResults.length; i++){   //se evalua cada resultado
            Log.d("*MKJ*","requestCode="+requestCode);
            Log.d("*MKJ*","permissions="+permissions[i]);
            Log.d("*MKJ*","grantResults="+grantResults[i]);

            switch (permissions[i]){
                case Manifest.permission.RECEIVE_SMS:
                case Manifest.permission.SEND_SMS:
                case Manifest.permission.READ_SMS:
                    if (grantResults.length > 0
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*","Permiso de SMS  Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults.length > 0
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*","Permiso de  Memoria Externa Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de  Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults.length > 0
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*","Permiso de TELEFONO Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de  TELEFONO NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    break;
                default:
                    if (grantResults.length > 0 &&
                            (permissions[i].equals(Manifest.permission.RECEIVE_SMS) || permissions[i].equals(Manifest.permission.SEND_SMS) || permissions[i].equals(Manifest.permission.READ_SMS))
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*","Permiso de SMS  Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    if (grantResults.length > 0 &&
                            permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*","Permiso de TELEFONO  Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de TELEFONO  NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    if (grantResults.length > 0 &&
                            (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {   //si no puede escribir no vale nada
                        Log.d("*MKJ*","Permiso de  Memoria Externa  Otorgado");
                    } else{
                        Log.d("*MKJ*","Permiso de  Memoria Externa  NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
            }
        }
    }  //onRequestPermissionsResult

    public void SolicitarPermisos(Modulos.permiso permisode){
        Log.d("*MKJ*","permisode="+permisode);
        if (Build.VERSION.SDK_INT >= 23) {
            switch (permisode)
            {
                case TODO:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS,
                            Manifest.permission.READ_SMS,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE }, 1234);
                    break;
                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECEIVE_SMS},0);
                    break;
                case SMS_SEND:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.SEND_SMS},0);
                    break;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_SMS},0);
                    break;
                case SD_READ:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    break;
                case SD_WRITE:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    break;
                case TLF:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                    break;
            }
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the polling once the activity is no longer visible. onResume builds a fresh timer,
        // and the cancel it calls on an already cancelled Timer has no effect.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled Timer cannot be scheduled again, so onResume makes a new one each time. The
        // one it replaces is cancelled first, as a pause without a stop leaves it running. The
        // first check runs after 1 s, then every tiempodeactualizacion.
        timer.cancel();
        timer = new Timer();
        TimerTask actualizarpantalla = new actualizarpantalla();
        timer.scheduleAtFixedRate(actualizarpantalla, 1000,tiempodeactualizacion);
    }

    /**
     * Runs on every start, including on return from another activity. If no modulos row is
     * selected, it opens the Modulos activity so one can be chosen. This activity is not finished
     * by that step.
     */
    @Override
    protected void onStart(){
        super.onStart();
        BasededatosSQL Modulos = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = Modulos.getWritableDatabase();
        ContentValues registro = new ContentValues();
        Cursor fila = bdmodulos.rawQuery("select IDmod,telefono,descripcion,clave from modulos where seleccion='true'", null);
        if (!fila.moveToFirst()){
            bdmodulos.close();
            Modulos.close();
            fila.close();
            Log.d("*MKJ*","no existe ningun modulo");
            Intent i = new Intent(this, Modulos.class);
            startActivity(i);
        }
        fila.close();
        bdmodulos.close();
        Modulos.close();
        Log.d("*MKJ*","On Start historial");

    }
    /**
     * Back is consumed. Instead of finishing, it starts Memoria with FLAG_ACTIVITY_CLEAR_TOP, so
     * an existing Memoria instance in the task is brought forward and the activities above it,
     * this one included, are closed. Every other key falls through to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {


            case KeyEvent.KEYCODE_BACK:
                Log.d("*MKJ*", "se presiono atras");
                    Intent a1 = new Intent(this, Memoria.class);
                    a1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(a1);
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The set-up order matters. The selected module must be read first, because the history tables
     * are named from its Id. actualizar runs last, because it needs both the table names and the
     * inflated views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historial);

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila = bd.rawQuery("select * from modulos where seleccion='true'", null);

        // Only the first selected row is used. If several rows carry seleccion='true', the others
        // are ignored.
        if (fila.moveToFirst()) {
            Id = fila.getString(fila.getColumnIndex("IDmod"));
            descripcion = fila.getString(fila.getColumnIndex("descripcion"));
            telefono = fila.getString(fila.getColumnIndex("telefono"));
            contrasena = fila.getString(fila.getColumnIndex("clave"));

            memoria = "memoria" + Id;
            memoriaaux = "memoria" + Id + "aux";
            historial = "historial" + Id;
            historialaux = "historial" + Id + "aux";


            // create table if not exists leaves an existing history untouched. If creation throws,
            // borrar drops both tables and builds them again empty, losing the stored entries.
            try {

                bd.execSQL("create table if not exists " + historial + "(IDhist integer primary key AUTOINCREMENT ,pos text no null,numero text no null,descripcion text no null,fecha text no null)");
                bd.execSQL("create table if not exists " + historialaux + "(IDhist integer primary key AUTOINCREMENT ,pos text no null,numero text no null,descripcion text no null,fecha text no null)");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("*MKJ*","Error try onCreate");
                borrar();
            }


            Log.d("*MKJ*", "Id:" + Id + " descripcion:" + descripcion + " telefono:" + telefono);
        } else {
            // Without a selected module, the identity and table-name fields remain null. onStart
            // also reacts to this case by opening the Modulos activity.
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }

        admin.close();
        bd.close();
        fila.close();

        fecha_mostrada = (TextView) findViewById(R.id.fecha_mostrada);
        hora_desde_mostrada = (TextView) findViewById(R.id.hora_desde_mostrada);
        hora_hasta_mostrada = (TextView) findViewById(R.id.hora_hasta_mostrada);

        final Calendar c = Calendar.getInstance();
        ano_actual = c.get(Calendar.YEAR);
        mes_actual = c.get(Calendar.MONTH) + 1;
        dia_actual = c.get(Calendar.DAY_OF_MONTH);


        hora_actual = c.get(Calendar.HOUR_OF_DAY);
        minuto_actual = c.get(Calendar.MINUTE);

        //desde:00:00     hasta:23:59


        ano = ano_actual;
        mes = mes_actual + 1;
        dia = dia_actual;
        horadesde = 0;
        minutosdesde = 0;
        horahasta = 23;
        minutoshasta = 59;


        // The first shown date uses mes_actual, the 1-based current month, and the full four-digit
        // year: on 5 March 2024 the text is 05/03/2024.
        fechaString = fecha_Formato_nacional(ano, mes_actual, dia);
        // Through hora_formato_nacional the defaults read 00:00 AM and 11:59 PM.
        // solicitar_historial later converts them back to 00:00 and 23:59.
        horadesdeString = hora_formato_nacional(horadesde, minutosdesde);
        horahastaString = hora_formato_nacional(horahasta, minutoshasta);


        fecha_mostrada.setText(fechaString);
        hora_desde_mostrada.setText(horadesdeString);
        hora_hasta_mostrada.setText(horahastaString);


        getActionBar();
        setTitle("Historial \n\f" + descripcion);

        // Filling the list here shows the stored history at once, instead of waiting for the first
        // timer tick after onResume.
        actualizar();
    }    //comienza el programa

    public boolean verificarColumnaExistente(String nombreTabla, String nombreColumna) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getReadableDatabase();


        //la consulta SQL para obtener información de las columnas de una tabla
        String consulta = "PRAGMA table_info(" + nombreTabla + ")";

        Cursor cursor = bd.rawQuery(consulta, null);

        boolean columnaExistente = false;

        if (cursor != null) {
            // La columna "name" contiene el nombre de las columnas
            int nombreColumnaIndex = cursor.getColumnIndex("name");

            // Recorre todas las columnas para verificar si nombreColumna está presente
            while (cursor.moveToNext()) {
                String nombre = cursor.getString(nombreColumnaIndex);
                if (nombre.equals(nombreColumna)) {
                    columnaExistente = true;
                    break;
                }
            }

            // Cierra el cursor al final
            cursor.close();
        }

        bd.close();
        admin.close();

        if (columnaExistente==false){Log.d("*MKJ*","nombreColumna:"+nombreColumna+ " NO encontrada");}

        return columnaExistente;
    }


    /**
     * Adds to modulos each column that verificarColumnaExistente reports as absent, with one ALTER
     * TABLE per column. Present columns are never touched, so on a complete table the method
     * changes nothing. Rows that already exist get NULL in any added column.
     */
    public void corregir_base_de_datos_modulos(){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        if(verificarColumnaExistente("modulos","IDmod")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN IDmod integer primary key AUTOINCREMENT");}
        if(verificarColumnaExistente("modulos","descripcion")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN descripcion text no null");}
        if(verificarColumnaExistente("modulos","telefono")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN telefono text no null");}
        if(verificarColumnaExistente("modulos","clave")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN clave text no null");}
        if(verificarColumnaExistente("modulos","seleccion")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN seleccion text no null");}
        if(verificarColumnaExistente("modulos","fechastop")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN fechastop text no null");}
        if(verificarColumnaExistente("modulos","horastop")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN horastop text no null");}
        if(verificarColumnaExistente("modulos","horaenviada")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN horaenviada text no null");}
        if(verificarColumnaExistente("modulos","actualizar")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN actualizar text no null");}    //Boolean
        if(verificarColumnaExistente("modulos","tiempo")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN tiempo text no null");}
        if(verificarColumnaExistente("modulos","Buzonsmj")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN Buzonsmj text no null");}
        if(verificarColumnaExistente("modulos","esperandostatus")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN esperandostatus integer");}
        if(verificarColumnaExistente("modulos","smsstatus")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN smsstatus text no null");}
        if(verificarColumnaExistente("modulos","fechalaststatus")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN fechalaststatus text no null");}
        if(verificarColumnaExistente("modulos","version")==false)
        {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN version text no null");}
        admin.close();
        bd.close();

    }

    /**
     * Same per-column repair for one memoria table. verificar_base_de_datos calls it for both
     * memoriaN and memoriaNaux of a module.
     */
    public void corregir_base_de_datos_memoria(String nombre_tabla){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        if(verificarColumnaExistente(nombre_tabla,"IDmem")==false)
        {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN IDmem integer primary key AUTOINCREMENT");}
        if(verificarColumnaExistente(nombre_tabla,"titulo")==false)
        {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN titulo text no null");}
        if(verificarColumnaExistente(nombre_tabla,"numero")==false)
        {
            bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN numero text no null");}
        if(verificarColumnaExistente(nombre_tabla,"tipo")==false)
            {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN tipo text no null");}
        if(verificarColumnaExistente(nombre_tabla,"estado")==false)
            {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN estado text no null");}
        if(verificarColumnaExistente(nombre_tabla,"Ncontrol")==false)
            {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN Ncontrol  integer no null ");}


        admin.close();
        bd.close();

    }

    /**
     * Same repair for one historial table. It checks the five columns that actualizar and the
     * exports read: IDhist, pos, numero, descripcion and fecha.
     */
    public void corregir_base_de_datos_historial(String nombre_tabla){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        if(verificarColumnaExistente(nombre_tabla,"IDhist")==false)
        {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN IDhist integer primary key AUTOINCREMENT");}
        if(verificarColumnaExistente(nombre_tabla,"pos")==false)
            {bd.execSQL("ALTER TABLE "+nombre_tabla+ " ADD COLUMN pos text no null");}
        if(verificarColumnaExistente(nombre_tabla,"numero")==false)
            {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN numero text no null");}
        if(verificarColumnaExistente(nombre_tabla,"descripcion")==false)
        {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN descripcion text no null");}
        if(verificarColumnaExistente(nombre_tabla,"fecha")==false)
        {bd.execSQL("ALTER TABLE "+nombre_tabla+" ADD COLUMN fecha text no null");}


        admin.close();
        bd.close();
    }

    /**
     * Same repair for the busqueda table and its four columns.
     */
    public void corregir_base_de_datos_buscar(){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        if(verificarColumnaExistente("busqueda","IDbus") == false)
        {
            bd.execSQL("ALTER TABLE busqueda ADD COLUMN IDbus integer primary key AUTOINCREMENT");}
        if(verificarColumnaExistente("busqueda","estado") == false)
            {bd.execSQL("ALTER TABLE busqueda ADD COLUMN estado text no null");}
        if(verificarColumnaExistente("busqueda","numero") == false)
            {bd.execSQL("ALTER TABLE busqueda ADD COLUMN numero text no null");}
        if(verificarColumnaExistente("busqueda","Ncontrol") == false)
            {bd.execSQL("ALTER TABLE busqueda ADD COLUMN Ncontrol integer  no null");}

        admin.close();
        bd.close();
    }




    /**
     * Checks the shared tables first, then each module's tables. busqueda is repaired on its own.
     * The per-module tables are only visited when modulos has all fifteen columns; otherwise
     * modulos is repaired and the module tables wait for a later call. For each module row, both
     * memoria tables are repaired together if any of their twelve checks fails, and the same holds
     * for the two historial tables and their ten checks.
     */
    public void verificar_base_de_datos(){
        if (verificarColumnaExistente("busqueda","IDbus")==true && verificarColumnaExistente("busqueda","estado")==true && verificarColumnaExistente("busqueda","numero")==true
                && verificarColumnaExistente("busqueda","Ncontrol")==true){Log.d("*MKJ*","tabla busqueda OK");}
        else{
            Log.d("*MKJ*","arreglar tabla busqueda");
            corregir_base_de_datos_buscar();
        }

        if (verificarColumnaExistente("modulos","IDmod")==true && verificarColumnaExistente("modulos","descripcion")==true && verificarColumnaExistente("modulos","telefono")==true && verificarColumnaExistente("modulos","clave")==true && verificarColumnaExistente("modulos","seleccion")==true &&
                verificarColumnaExistente("modulos","fechastop")==true && verificarColumnaExistente("modulos","horastop")==true && verificarColumnaExistente("modulos","horaenviada")==true &&
                verificarColumnaExistente("modulos","actualizar")==true && verificarColumnaExistente("modulos","tiempo")==true && verificarColumnaExistente("modulos","Buzonsmj")==true &&
                verificarColumnaExistente("modulos","esperandostatus")==true && verificarColumnaExistente("modulos","smsstatus")==true && verificarColumnaExistente("modulos","fechalaststatus")==true &&
                verificarColumnaExistente("modulos","version")==true){Log.d("*MKJ*","tabla modulos OK");

            BasededatosSQL Modulos = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase aux = Modulos.getWritableDatabase();
            String Idmod;

            // Ejecutar la consulta
           Cursor cursor = aux.rawQuery("SELECT COUNT(*) FROM  modulos", null);
            // Obtener el resultado de la consulta
            int numeroFilas = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    numeroFilas = cursor.getInt(0);
                }
            }
            // The row count is only logged; the loop below walks the rows itself.
            Log.d("*MKJ*","numero de modulos:"+numeroFilas);

            Cursor cursor1 = aux.rawQuery("select * from modulos", null);

            // The first moveToNext places the cursor on the first module, and the do-while handles
            // each row before advancing.
            cursor1.moveToNext();
            do {
                Idmod = cursor1.getString(cursor1.getColumnIndex("IDmod"));


                // These assignments overwrite the activity's table-name fields, so the names built
                // in onCreate for the selected module are replaced by those of each module in
                // turn.
                memoria = "memoria" + Idmod;
                memoriaaux = "memoria" + Idmod + "aux";
                historial = "historial" + Idmod;
                historialaux = "historial" + Idmod + "aux";

                if (verificarColumnaExistente(memoria,"IDmem")==true && (verificarColumnaExistente(memoria,"titulo")==true && verificarColumnaExistente(memoria,"numero")==true) &&
                        (verificarColumnaExistente(memoria,"tipo")==true && verificarColumnaExistente(memoria,"estado")==true && verificarColumnaExistente(memoria,"Ncontrol")==true) &&
                        (verificarColumnaExistente(memoriaaux,"IDmem")==true && verificarColumnaExistente(memoriaaux,"titulo")==true && verificarColumnaExistente(memoriaaux,"numero")==true) &&
                        (verificarColumnaExistente(memoriaaux,"tipo")==true && verificarColumnaExistente(memoriaaux,"estado")==true && verificarColumnaExistente(memoriaaux,"Ncontrol")==true))
                        {Log.d("*MKJ*","tablas "+memoria+" y "+memoriaaux+" OK");}
                else {Log.d("*MKJ*", "arreglar tablas "+memoria+" y "+memoriaaux );
                        corregir_base_de_datos_memoria(memoria);
                        corregir_base_de_datos_memoria(memoriaaux);}

                if (verificarColumnaExistente(historial,"IDhist")==true && verificarColumnaExistente(historial,"pos")==true && verificarColumnaExistente(historial,"numero")==true &&
                        verificarColumnaExistente(historial,"descripcion")==true && verificarColumnaExistente(historial,"fecha")==true &&
                        verificarColumnaExistente(historialaux,"IDhist")==true && verificarColumnaExistente(historialaux,"pos")==true && verificarColumnaExistente(historialaux,"numero")==true &&
                        verificarColumnaExistente(historialaux,"descripcion")==true && verificarColumnaExistente(historialaux,"fecha")==true)
                        {Log.d("*MKJ*","tablas "+historial+" y "+historialaux+" OK");}
                else {Log.d("*MKJ*","arreglar tablas "+historial+" y "+historialaux);
                      corregir_base_de_datos_historial(historial);
                      corregir_base_de_datos_historial(historialaux);}

            } while (cursor1.moveToNext());
            Modulos.close();
            aux.close();
            cursor1.close();
        }
        else{
            Log.d("*MKJ*","arreglar tabla modulos");
            corregir_base_de_datos_modulos();
        }



    }

    /**
     * Pulls numbers out of one shown text; the empty argument picks the mode. In date mode, text
     * in day/month/year order becomes year/month/day, so 05/03/2024 gives 2024/03/05. In hour
     * mode, text such as 11:59 PM gives the 24-hour 23:59. The result is null when both arguments
     * are empty or when fewer numbers than needed are found, as with 05/03.
     */
    public String obtener_fechainternaciona_o_hora24(String fechaentrada,String horaentrada)
    {
        String salida=null,entrada="",ano="",mes="",dia="",hora="",minutos="";

        if (fechaentrada.isEmpty()){entrada=horaentrada;}
        if (horaentrada.isEmpty()){entrada=fechaentrada;}

        // Each pass gathers one run of digits. The inner while stops on the first non-digit, and
        // the for's i++ then steps over it, so parts must be split by exactly one character. In
        // 05/03/2024, i stops at 2 and 5 on the slashes and at 10 at the end. Because the loop
        // runs while i is below length minus one, a single digit after the last separator, as in
        // 05/03/4, is never read.
        for (int i=0;i<entrada.length()-1;i++)  //recorre la entrada buscando los numeros
        {
            //separa los numeros
            String numero="";// Acumula la cadena de números
            while (i < entrada.length()) {
                char entradachar = entrada.charAt(i);
                if (entradachar >= '0' && entradachar <= '9') {
                    numero += entradachar;
                    i++;
                }
                else {break;}
            }

            if(horaentrada.isEmpty())
            {
                if (dia.equals("")) //se esta buscando dia
                {dia=numero;}
                else {if (mes.equals("")) //se esta buscando mes
                    {mes=numero;}
                    else{
                        if(ano.equals("")) //se esta buscando el ano
                        {ano=numero;
                             salida=ano+"/"+mes+"/"+dia;
                            return salida;}  //ya se tiene ano mes y dia
                    }
                }
            }

            if(fechaentrada.isEmpty())
            {
                if (hora.equals("")) //se esta buscando la hora
                   {hora=numero;}
                else {if (minutos.equals("")) //se esta buscando los minutos
                      {minutos=numero;
                          // Only the PM suffix shifts the hour, and 12 PM stays 12. AM hours pass
                          // as written, so 00:00 AM gives 00:00 and 03:07 PM gives 15:07.
                          if (horaentrada.endsWith("PM") && Integer.parseInt(hora) != 12) //evaluamos AM o PM
                            {hora=String.valueOf(Integer.parseInt(hora)+12);}   //se convierte la hora de 12 AM a 24
                               salida=hora+":"+minutos;
                      return salida;}  //ya se tiene hora y minutos
                }
            }
        }
        return salida;   //solo llega aqui si ano mes y dia no encontro la cantidad correcta
    }

    /**
     * Reads the date and both times from the shown text, not from the int fields, converts them,
     * stores the request in the module row and sends it. Example: 05/03/2024 with hasta at 11:59
     * PM gives fecha 24/03/05 and the command HISTORIAL 24/03/05-23:59. The hasta time goes to
     * horaenviada and into the SMS; the desde time is only stored as horastop.
     */
    public void solicitar_historial(View v)
    {
        String fechaenviada,horaenviada,horastop;
        horaenviada=hora_hasta_mostrada.getText().toString();
        horastop=hora_desde_mostrada.getText().toString();
        fechaenviada=fecha_mostrada.getText().toString();

        fechaenviada=obtener_fechainternaciona_o_hora24(fechaenviada,"");
        // substring(2) drops the first two characters of the year, so 2024/03/05 becomes 24/03/05.
        // This relies on fecha_Formato_nacional writing the full four-digit year.
        fechaenviada=fechaenviada.substring(2);   //quito los dos primeros digitos del ano
        horaenviada=obtener_fechainternaciona_o_hora24("",horaenviada);
        horastop=obtener_fechainternaciona_o_hora24("",horastop);

        Log.d("*MKJ*","fecha y hora enviada "+fechaenviada+"-"+horaenviada);
        try {
            BasededatosSQL Modulos = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmodulos = Modulos.getWritableDatabase();
            ContentValues registro = new ContentValues();
            // historialaux is emptied before the new request goes out.
            bdmodulos.delete(historialaux, null, null);
            Log.d("*MKJ*", "borrando historial aux");

            registro.put("fechastop", fechaenviada);
            registro.put("horastop", horastop);
            registro.put("horaenviada", horaenviada);

            // The module row is matched by IDmod compared as text.
            bdmodulos.update("modulos", registro, "IDmod='" + Id + "'", null);

            Modulos.close();
            bdmodulos.close();

        }
        catch (Exception error)
        {
            error.printStackTrace();
            Log.d("*MKJ*","Error try solicitar_historial");
        }

        Log.d("*MKJ*","telefono:"+telefono + " fechaenviada:"+fechaenviada+"-"+horaenviada);
        // The SMS is sent even when the database step threw, since only that step is inside the
        // try.
        enviarSMJ(telefono,contrasena,"HISTORIAL "+fechaenviada+"-"+horaenviada);

    }

    /**
     * Pads each part below 10 with a leading zero and uses larger values as they are, so the year
     * keeps all its digits: (2024, 3, 5) gives 05/03/2024. As a side effect, the padded parts stay
     * in anoString, mesString and diaString.
     */
    public String fecha_Formato_nacional(int AA, int MM, int DD)   //DD / MM / AA
    {
        String fechaconformato;

        if (AA < 10) {
            anoString = "0" + String.valueOf(AA);
        } else {
            anoString = String.valueOf(AA);
        }

        if (MM < 10) {
            mesString = "0" + String.valueOf(MM);
        } else {
            mesString = String.valueOf(MM);
        }

        if (DD < 10) {
            diaString = "0" + String.valueOf(DD);
        } else {
            diaString = String.valueOf(DD);
        }

        fechaconformato = diaString + "/" + mesString + "/" + anoString;
        return fechaconformato;   //formato DD/MM/AA
    }

    /**
     * Converts a 24-hour time to twelve-hour text. Hour 12 stays 12 and gives PM, 13 to 23 lose 12
     * and give PM, and 0 to 11 give AM. Unlike obtener_hora, hour 0 is kept as 00 rather than 12.
     * (15, 7) gives 03:07 PM and (0, 0) gives 00:00 AM. The parts and suffix are left in
     * horaString, minutosString and am_O_fm.
     */
    public String hora_formato_nacional(int HH, int MM)   //HH + MM + AM
    {
        String horaconformato;
        if (HH <= 12) {
            if (HH == 12)
            {am_O_fm = "PM";}
            else {am_O_fm = "AM";
        }
        } else {
            HH = HH - 12;
            am_O_fm = "PM";
        }

        if (HH < 10) {
            horaString = "0" + HH;
        } else {
            horaString = String.valueOf(HH);
        }

        if (MM < 10) {
            minutosString = "0" + MM;
        } else {
            minutosString = String.valueOf(MM);
        }
        horaconformato = horaString + ":" + minutosString + " " + am_O_fm;
        return horaconformato;    //formato HH:MM AP
    }

    /**
     * Opens a date picker at today's date. DatePickerDialog takes and returns a 0-based month, so
     * mes_actual is read without +1 here and month+1 is stored. Picking 5 March 2024 calls
     * onDateSet with month 2, sets mes to 3 and shows 05/03/2024. solicitar_historial sends the
     * shown text, not the int fields.
     */
    public void diaogofecha(View v) {
        final Calendar calendar = Calendar.getInstance();
        ano_actual = (calendar.get(Calendar.YEAR));
        mes_actual = (calendar.get(Calendar.MONTH));
        dia_actual = (calendar.get(Calendar.DAY_OF_MONTH));
        Log.i("*MKJ*", "llego aqui");
        DatePickerDialog datePicker = new DatePickerDialog(Historial.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Log.i("*MKJ*", "onDateSet");
                dia = dayOfMonth;
                mes = month+1;
                ano = year;

                Log.i("*MKJ*", "fecha_Formato_nacional(ano, mes, dia):" + fecha_Formato_nacional(ano, mes, dia));
                EditText fecha_mostrada = (EditText) findViewById(R.id.fecha_mostrada);
                fecha_mostrada.setText(fecha_Formato_nacional(ano, mes, dia));
                Log.d("*MKJ*", "antes de salir " + ano + "/" + mes + "/" + dia);
            }
        }, ano_actual, mes_actual, dia_actual);
        datePicker.show();
        // Cancelling leaves ano, mes, dia and the shown date as they were.
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets the start of the range with a twelve-hour picker opened at the creation time. onTimeSet
     * accepts the pick only if it is strictly earlier than the current end in minutes since
     * midnight. With the end at 23:59 (1439), 08:30 (510) is taken and shown as 08:30 AM. Picking
     * 23:59 itself is refused with a toast and leaves the start unchanged.
     */
    public void diaogohoradesde(View v) {
        TimePickerDialog dialogodelahora = new TimePickerDialog(Historial.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                Log.d("*MKJ*", "dialogo desde");
                Log.d("*MKJ*", "" + (hourOfDay * 60 + minute) + "<" + (horahasta * 60 + minutoshasta));
                if ((hourOfDay * 60 + minute) < (horahasta * 60 + minutoshasta)) {
                    horadesde = hourOfDay;
                    minutosdesde = minute;

                    hora_desde_mostrada.setText(hora_formato_nacional(horadesde, minutosdesde));

                } else {
                    Log.d("*MKJ*", "error");
                    Toast.makeText(getApplicationContext(), getString(R.string.Toast_horaIni_menor_horafin), Toast.LENGTH_LONG).show();
                }
            }
        }, hora_actual, minuto_actual, false);
        dialogodelahora.setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.Aceptar),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == dialogInterface.BUTTON_POSITIVE) {
                            // horaaceptada only records which of the two buttons was pressed last.
                            // This listener replaces the dialog's own, so the dialog's onClick is
                            // called to run onTimeSet with the picked time.
                            horaaceptada = true;
                            Log.d("*MKJ*", "se pulso aceptar desde");
                            dialogodelahora.onClick(dialogInterface, i);
                        }
                    }
                });

        dialogodelahora.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancelar),
                new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() closes the dialog without calling onTimeSet, so the range is
                        // unchanged.
                        if (i == dialogInterface.BUTTON_NEGATIVE) {
                            horaaceptada = false;
                            Log.d("*MKJ*", "se pulso cancelar desde");
                            dialogodelahora.cancel();
                        }
                    }
                });

        dialogodelahora.setTitle(getString(R.string.dialogo_seleccione_hora));
        dialogodelahora.show();

    }

    /**
     * Mirror of diaogohoradesde for the end of the range: a pick must be strictly later than the
     * start. With the start at 00:00, picking 00:00 is refused and any later minute, such as
     * 00:01, is accepted and shown in twelve-hour form.
     */
    public void diaogohorahasta(View v) {
        TimePickerDialog dialogodelahora = new TimePickerDialog(Historial.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Log.d("*MKJ*", "dialogo hasta");

                if (hourOfDay * 60 + minute > horadesde * 60 + minutosdesde) {
                    horahasta = hourOfDay;
                    minutoshasta = minute;

                    hora_hasta_mostrada.setText(hora_formato_nacional(horahasta, minutoshasta));

                } else {
                    Log.d("*MKJ*", "error");
                    Toast.makeText(getApplicationContext(), R.string.Toast_horaIni_menor_horafin, Toast.LENGTH_LONG).show();
                }
            }
            }, hora_actual, minuto_actual, false);
            dialogodelahora.setButton(TimePickerDialog.BUTTON_POSITIVE, getString(R.string.Aceptar),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == dialogInterface.BUTTON_POSITIVE) {
                                horaaceptada = true;
                                Log.d("*MKJ*", "se pulso aceptar hasta");
                                dialogodelahora.onClick(dialogInterface, i);
                            }
                        }
                    });

            dialogodelahora.setButton(TimePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancelar),
                    new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == dialogInterface.BUTTON_NEGATIVE) {
                                horaaceptada = false;
                                Log.d("*MKJ*", "se pulso cancelar hasta");
                                dialogodelahora.cancel();
                            }
                        }
                    });

            dialogodelahora.setTitle(R.string.dialogo_seleccione_hora);
            dialogodelahora.show();
        }

    /**
     * Empties both history tables by dropping them and recreating them with the same columns as
     * onCreate. It then clears fechastop and horastop in the module row matched by Id and repaints
     * the list through actualizar. It runs from the confirmation dialog and from onCreate's error
     * path, and any failure is only logged.
     */
    public void borrar()
    {
        try {
            //leemos la base de datos
            BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = admin.getWritableDatabase();

            //aqui borro las 2 tablas de historial y las vuelvo a crear en blanco

            bd.execSQL("DROP TABLE IF EXISTS " + historial);
            bd.execSQL("DROP TABLE IF EXISTS " + historialaux);

            bd.execSQL("create table if not exists " + historial + "(IDhist integer primary key AUTOINCREMENT ,pos text no null,numero text no null,descripcion text no null,fecha text no null)");
            bd.execSQL("create table if not exists " + historialaux + "(IDhist integer primary key AUTOINCREMENT ,pos text no null,numero text no null,descripcion text no null,fecha text no null)");

            bd.delete(historial, null, null);
            bd.delete(historialaux, null, null);

            ContentValues registro = new ContentValues();
            registro.put("fechastop", "");
            registro.put("horastop", "");
            bd.update("modulos", registro, "IDmod='" + Id + "'", null);


            admin.close();
            bd.close();
            actualizar();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("*MKJ*","Error try borrar");
        }
    }

    /**
     * Asks before erasing. Only the confirm button calls borrar; cancel, or a tap outside since
     * the dialog is cancelable, just closes it.
     */
    public void dialogoborrar()
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.Dialogo_titulo_borrar_historial);
        dialogo1.setMessage(R.string.Dialogo_mensaje_borrar_historial);
        dialogo1.setCancelable(true);

        dialogo1.setPositiveButton(R.string.string_confirmar,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogo1, int id){
                borrar();
            }
        });

        dialogo1.setNegativeButton(R.string.string_cancelar,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogo1, int id){
            }
        });
        dialogo1.show();
    }

    /**
     * Takes five numbers in order (year, month, day, hour, minute), each followed by one
     * separator, and returns them in shown form: 2024/03/05-14:07 gives 05/03/2024 - 02:07 PM.
     * With fewer than five numbers the result is the empty string. Two separators in a row leave
     * an empty part, which makes Integer.parseInt throw.
     */
    public String obtener_fecha_y_hora(String fecha){
        String fechayhora = "";
        String ano="",mes="",dia="",hora="",minutos="";
        //separa los numeros de la fecha y los que separe los asigna a la fecha y hora
        for (int i=0;i<fecha.length()-1;i++) {
            //separa los numeros
            String numero="";// Acumula la cadena de números
            while (i < fecha.length()) {
                char contenidochar = fecha.charAt(i);
                if (contenidochar >= '0' && contenidochar <= '9') {
                    numero += contenidochar;
                    i++;
                } else {break;}
            }

            if (ano.equals("")) {
                ano = numero;
            } else if (mes.equals("")) {
                mes = numero;
            } else if (dia.equals("")) {
                dia = numero;
            } else if (hora.equals("")) {
                hora = numero;
            } else if (minutos.equals("")) {
                minutos = numero;
                fechayhora = fecha_Formato_nacional(Integer.parseInt(ano), Integer.parseInt(mes), Integer.parseInt(dia)) + " - " + hora_formato_nacional(Integer.parseInt(hora), Integer.parseInt(minutos));
                return fechayhora;
            }

        }
        return fechayhora;
    }


    /**
     * Offers the two export formats. Both buttons lead to a file that is written, copied to
     * Downloads/VersatilApp and handed to a share chooser. Cancel has an empty listener, so it
     * only closes the dialog.
     */
    public void compartir() {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.Dialogo_titulo_compartir);
        dialogo1.setMessage(R.string.Dialogo_mensaje_compartir);
        dialogo1.setCancelable(true);

        dialogo1.setNeutralButton(getString(R.string.Cancelar),new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogo1, int id){
            }
        });

        dialogo1.setPositiveButton(".CSV",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogo1, int id){
                Log.d("*MKJ*","se creara el csv");
                crear_un_arvhivo_csv_del_historial();
            }
        });

        dialogo1.setNegativeButton(".txt",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialogo1, int id){
                Log.d("*MKJ*","se creara el txt.");
                crear_un_arvhivo_txt_del_historial();
            }
        });
        dialogo1.show();
    }


    /**
     * Shares the copy in the public Downloads/VersatilApp folder, not the file in the app's own
     * folder, so it depends on copyFileToExternal having succeeded; without the copy only a log
     * line results. The Uri comes from FileProvider with this authority, which must match a
     * provider declared in the manifest whose paths cover that folder; otherwise getUriForFile
     * throws IllegalArgumentException. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open
     * the Uri.
     */
    public void share_file_desde_mem_int(String nombre) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            //verificar si el archivo se creo
            String rutaArchivo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp/" + nombre;
            File archivo = new File(rutaArchivo);

            if (archivo.exists()) {
                Log.e("*MKJ*", "archivo.exists()");

                // Crea un objeto Intent para compartir el archivo
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*"); // Puedes ajustar esto según el tipo de archivo que estás compartiendo

                // Obtén la Uri del archivo utilizando FileProvider
                Uri archivoUri = FileProvider.getUriForFile(this, "a.MKJoules.VersatilVRT", archivo);

                // Agrega la Uri al Intent
                intent.putExtra(Intent.EXTRA_STREAM, archivoUri);

                // Agrega la bandera para permitir el acceso al archivo
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Inicia la actividad para compartir el archivo
                startActivity(Intent.createChooser(intent, "Compartir archivo"));
            } else {
                Log.e("*MKJ*", "El archivo no existe.");
            }
        } else {       //pedimos permisos
            SolicitarPermisos(Modulos.permiso.SD_READ);
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {alerta_de_permisos_storage();}
        }
    }

    /**
     * NFD splits each accented letter into its base letter and a combining mark, and the regex
     * deletes the marks: Módulo becomes Modulo and Número becomes Numero. Characters that have no
     * such split are kept.
     */
    private String quitarAcentos(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Copies a file from the app's own external folder into Downloads/VersatilApp, creating that
     * folder when it is missing; if it cannot be created, nothing is copied. FileOutputStream
     * without append truncates, so an earlier copy of the same name is replaced.
     */
    private void copyFileToExternal(String nombre_archivo) {
        Log.i("*MKJ*","copyFileToExternal("+nombre_archivo+")");
        File rutaVRT = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();  //ruta de archivos internos

        File backup = new File(rutaVRT, nombre_archivo);

        if (backup.exists()) {
            try {
                if (backup.exists()) {
                    String vrtFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp";
                    File vrtFolder = new File(vrtFolderPath);

                    if (vrtFolder.exists() || vrtFolder.mkdirs()) {
                        File destinationFile = new File(vrtFolder, backup.getName());

                        try {
                            FileChannel sourceFile = new FileInputStream(backup).getChannel();
                            FileChannel destFile = new FileOutputStream(destinationFile).getChannel();
                            // transferFrom copies the whole source, sourceFile.size() bytes
                            // starting at position 0, into the destination channel.
                            destFile.transferFrom(sourceFile, 0, sourceFile.size());
                            sourceFile.close();
                            destFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("*MKJ*","Ocurrió un error al copiar el archivo");
                        }
                    } else {
                        Log.e("*MKJ*","La carpeta VRT no existe");
                    }
                } else {
                    Log.e("*MKJ*","El archivo de origen no existe");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Log.i("*MKJ*", "el archivo NO existe");
        }
    }

    /**
     * Writes the history as a plain-text report in the app's external files folder, then copies it
     * to Downloads/VersatilApp and shares the copy. It needs READ_EXTERNAL_STORAGE here and both
     * storage permissions inside escribir_archivo. Without the first, it only requests it and
     * nothing is written.
     */
    private void crear_un_arvhivo_txt_del_historial() {
        Log.e("*MKJ*", "crear_un_arvhivo_txt_del_historial()");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // o el otro permiso
            final Calendar c = Calendar.getInstance();
            int ano_actual = (c.get(Calendar.YEAR));
            int mes_actual = (c.get(Calendar.MONTH) + 1);
            int dia_actual = (c.get(Calendar.DAY_OF_MONTH));
            int hora_actual = (c.get(Calendar.HOUR_OF_DAY));
            int minuto_actual = (c.get(Calendar.MINUTE));

            // Formatear la fecha y la hora en un formato legible
            String fechaFormateada = String.format("%02d%02d%04d", dia_actual, mes_actual, ano_actual);
            String horaFormateada = String.format("%02d%02d", hora_actual, minuto_actual);
            String textoaingresar = "";

            // Crear el nombre del archivo con el formato "Hist_descripcion_fecha_hora"
            String nombrearchivo = "Hist_" + Memoria.eliminarespaciosyacentos(descripcion) + "_" + fechaFormateada + "_" + horaFormateada + ".txt";
            Log.d("*MKJ*", "el historial a compartir es:" + nombrearchivo);
            File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
            Log.i("*MKJ*", "sd:" + sd);
            File backup = new File(sd, nombrearchivo);

            // Encabezado del archivo txt
            textoaingresar += "Reporte de Historial" + "\r\n\r\n";

            textoaingresar += "Módulo: " + descripcion + "\r\n";
            textoaingresar += "Número: " + telefono + "\r\n";
            // Unlike the file name, these header values are not padded: 5 March 2024 at 14:07 is
            // written as 5/3/2024 14:7.
            textoaingresar += "Fecha de creación: " + dia_actual + "/" + mes_actual + "/" + ano_actual + " " + hora_actual + ":" + minuto_actual + "\r\n\r\n";

            textoaingresar += "     fecha     -  pos -         numero           - descripción" + "\r\n";

            Log.i("*MKJ*", textoaingresar);
            // Every escribir_archivo call opens the file, appends the text plus a line separator
            // and closes it again.
            escribir_archivo(backup, textoaingresar);    //escribir_archivo

            BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = ad.getWritableDatabase();
            // Rows are read in the order the database returns them, without the fecha sort that
            // actualizar uses.
            Cursor fila = bd.rawQuery("select * from " + historial, null);

            String Posicion,numero,descripcion,fecha;
            if (fila.moveToFirst()) {
                do {
                    Posicion = fila.getString(fila.getColumnIndex("pos"));
                    if(Posicion==null) {Posicion="";}
                    // Position padding, traced: an empty value becomes four spaces, and 7 becomes
                    // three spaces followed by 7. 12 gets four leading spaces and 123 gets five.
                    // Values of four or more characters are kept as they are.
                    if(Posicion.length()<4) {
                        int tamano=Posicion.length();

                        if(tamano==0){Posicion="  "+Posicion;}
                        Posicion=" "+Posicion;

                        for(int i=tamano;i>=0;i--)
                        {
                            Posicion=" "+Posicion;
                        }
                    }

                    numero = fila.getString(fila.getColumnIndex("numero"));
                    // The number is padded on the right to 24 characters: the loop adds 24 minus
                    // its length spaces, so a 10-character number gets 14 spaces. Numbers of 23 or
                    // more characters stay as read.
                    if(numero.length()<23) {
                        int tamano=numero.length();

                        for(int i=(23-tamano);i>=0;i--)
                        {
                            numero=numero+" ";
                        }
                    }

                    descripcion = fila.getString(fila.getColumnIndex("descripcion"));
                    fecha = fila.getString(fila.getColumnIndex("fecha"));

                    // Removing CR and LF keeps each entry on one line. The row text ends in a
                    // newline and escribir_archivo adds a separator too, so entries end up
                    // separated by an empty line.
                    descripcion = descripcion.replaceAll("[\r\n]", "");
                    textoaingresar = fecha + " - " + Posicion + " - " + numero + " - " + descripcion  + "\n";
                    Log.i("*MKJ*", textoaingresar);
                    escribir_archivo(backup, textoaingresar);    //escribir_archivo
                } while (fila.moveToNext());
            }
            fila.close();
            bd.close();
            ad.close();
            // The copy is made first because share_file_desde_mem_int only looks in
            // Downloads/VersatilApp.
            copyFileToExternal(nombrearchivo);  //copia el archivo txt o csv de la memoria interna a la carpeta de descargas VRT
            share_file_desde_mem_int(nombrearchivo);
        } else {       //pedimos permisos
            SolicitarPermisos(Modulos.permiso.SD_READ);  // pedir permiso de lectura
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();}
        }
    }

    /**
     * Comma-separated version of the same report. Header rows are padded with empty fields to four
     * columns, followed by a Fecha, Pos, Serial, Descripción column row and one line per history
     * row. Every piece of text passes through quitarAcentos before writing, so the file has no
     * accented letters. The copy and share steps match the txt export.
     */
    private void crear_un_arvhivo_csv_del_historial() {
        Log.e("*MKJ*","crear_un_arvhivo_csv_del_historial()");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // o el otro permiso

            final Calendar c = Calendar.getInstance();
            int ano_actual = (c.get(Calendar.YEAR));
            int mes_actual = (c.get(Calendar.MONTH) + 1);
            int dia_actual = (c.get(Calendar.DAY_OF_MONTH));
            int hora_actual = (c.get(Calendar.HOUR_OF_DAY));
            int minuto_actual = (c.get(Calendar.MINUTE));
            String textoaingresar = "";

            // Formatear la fecha y la hora en un formato legible
            String fechaFormateada = String.format("%02d%02d%04d", dia_actual, mes_actual, ano_actual);
            String horaFormateada = String.format("%02d%02d", hora_actual, minuto_actual);
            // Crear el nombre del archivo con el formato "Hist_descripcion_fecha_hora"
            String nombrearchivo = "Hist_" + Memoria.eliminarespaciosyacentos(descripcion) + "_" + fechaFormateada + "_" + horaFormateada + ".csv";

            File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
            File backup = new File(sd, nombrearchivo);

            //encabezado del archivo csv
            textoaingresar += "Reporte de Historial" + ",,," + "\r\n";


            textoaingresar += "Módulo" + "," + descripcion + ",,"+ "\r\n";
            textoaingresar += "Número" + ", " + telefono + ",,"+ "\r\n";
            textoaingresar += "Fecha de creación" + ", " + dia_actual + "/" + mes_actual + "/" + ano_actual
                    + " " + hora_actual + ":" + minuto_actual + ",,"+ "\r\n";
            textoaingresar += ",,," + "\r\n";
            textoaingresar +="Fecha" + ","+"Pos" + "," +"Serial" + ","+"Descripción" + "\r\n";
            String textoSinAcentos = quitarAcentos(textoaingresar);
            escribir_archivo(backup, textoSinAcentos);  //escribir_archivo

            BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = ad.getWritableDatabase();

            Cursor fila = bd.rawQuery("select * from " + historial, null);


            String Posicion,numero,descripcion,fecha;

            if (fila.moveToFirst()) {
                do {
                    Posicion = fila.getString(fila.getColumnIndex("pos"));
                    numero = fila.getString(fila.getColumnIndex("numero"));
                    descripcion = fila.getString(fila.getColumnIndex("descripcion"));
                    fecha = fila.getString(fila.getColumnIndex("fecha"));

                    // A null position becomes an empty field. Unlike the txt export, no padding is
                    // applied to any column.
                    if (Posicion==null){Posicion="";}
                    descripcion = descripcion.replaceAll("[\r\n]", "");    //quita los \r y \n de la descripcion
                    textoaingresar = fecha + "," + Posicion + "," + numero+ "," + descripcion + "\r\n";
                    textoSinAcentos = quitarAcentos(textoaingresar);
                    escribir_archivo(backup, textoSinAcentos);  //escribir_archivo
                } while (fila.moveToNext());
            }
            fila.close();
            bd.close();
            ad.close();
            copyFileToExternal(nombrearchivo);  //copia el archivo txt o csv de la memoria interna a la carpeta de descargas VRT
            share_file_desde_mem_int(nombrearchivo);
        } else {       //pedimos permisos
            SolicitarPermisos(Modulos.permiso.SD_READ);  // pedir permiso de lectura
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();}
        }
    }

    private void crear_un_arvhivo_csv_del_historial_old() {

        final Calendar c = Calendar.getInstance();
        int ano_actual = (c.get(Calendar.YEAR));
        int mes_actual = (c.get(Calendar.MONTH) + 1);
        int dia_actual = (c.get(Calendar.DAY_OF_MONTH));
        int hora_actual = (c.get(Calendar.HOUR_OF_DAY));
        int minuto_actual = (c.get(Calendar.MINUTE));
        String textoaingresar = "";

        String nombrearchivoCSV = "Hist_de_" + Memoria.eliminarespaciosyacentos(descripcion) + "_" + dia_actual + mes_actual + ano_actual + hora_actual + minuto_actual + ".csv";

                File sd = Environment.getExternalStoragePublicDirectory("/VersatilApp/");

                File backupDB = new File(sd, nombrearchivoCSV);

                EliminarArchivo(backupDB);

                backupDB = new File(sd, nombrearchivoCSV);

                textoaingresar += "Historial del Modulo: " + Memoria.eliminarespaciosyacentos(descripcion);
                textoaingresar += " Numero: " + telefono + " Fecha de creacion: " + dia_actual + "/" + mes_actual + "/" + ano_actual + " " + hora_actual + ":" + minuto_actual + "\r\n";
                textoaingresar += "Usuario;Fecha del acceso" + "\r\n";
                escribir_archivo(backupDB, textoaingresar);   //escribir_archivo

                BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
                SQLiteDatabase bd = ad.getWritableDatabase();

                Cursor fila = bd.rawQuery("select * from " + historial, null);
                String usuario,fecha;

                while (fila.moveToNext())
                {
                    fecha = fila.getString(fila.getColumnIndex("fecha"));
                    usuario = fila.getString(fila.getColumnIndex("usuario"));
                    textoaingresar = "\"" + usuario + "\"" + ";" + "\"" + obtener_fecha_y_hora(fecha) + "\"" + "\r\n";
                    escribir_archivo(backupDB, textoaingresar);   //escribir_archivo
                }

                fila.close();
                bd.close();
                ad.close();


                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupDB));
                startActivity(Intent.createChooser(i, "Enviar CSV"));
    }

    private void escribir_archivo_old(File nombrearchivo, String textoaingresar){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // o el otro permiso

            try {
                FileWriter fileWriter = new FileWriter(nombrearchivo, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.write(textoaingresar);
                bufferedWriter.close();
                fileWriter.close();
            }catch (IOException e) {
                e.printStackTrace();
            }

        } else {       //pedimos permisos
           SolicitarPermisos(Modulos.permiso.SD_WRITE);  // pedir permiso de escritura
            SolicitarPermisos(Modulos.permiso.SD_READ);     //aqui necesita los 2 permisos o no hace nada

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                alerta_de_permisos_storage();}
        }

    }

    /**
     * Appends the text in UTF-8 followed by the platform line separator, creating the file if it
     * is absent. Both storage permissions must be granted. Otherwise both are requested and the
     * text of this call is not written.
     */
    private void escribir_archivo(File nombrearchivo, String textoaingresar){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // o el otro permiso

            try {
                FileOutputStream fos = new FileOutputStream(nombrearchivo, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bufferedWriter = new BufferedWriter(osw);

                bufferedWriter.write(textoaingresar);
                bufferedWriter.newLine();
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }



        } else {       //pedimos permisos
            SolicitarPermisos(Modulos.permiso.SD_WRITE);  // pedir permiso de escritura
            SolicitarPermisos(Modulos.permiso.SD_READ);     //aqui necesita los 2 permisos o no hace nada

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                alerta_de_permisos_storage();
            }
        }

    }


    /**
     * Deletes the file only when both storage permissions are granted. It returns false when they
     * are missing or when File.delete fails, for instance because the file does not exist.
     */
    private boolean EliminarArchivo(File eliminararchivo){
        boolean result=false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { // o el otro permiso
            result = eliminararchivo.delete();
            if (result) {Log.d("*MKJ*","archivo borrado");} else{Log.d("*MKJ*","archivo NO borrado");}
        }else
        {       //pedimos permisos
            SolicitarPermisos(Modulos.permiso.SD_WRITE);  // pedir permiso de escritura
            SolicitarPermisos(Modulos.permiso.SD_READ);     //aqui necesita los 2 permisos o no hace nada
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                alerta_de_permisos_storage();}
        }
        return result;
    }


    /**
     * Rebuilds the list from the module's historial table, newest first, then marks the module as
     * refreshed by writing actualizar='NO' to the selected row. The timer task stays idle until
     * something sets actualizar to SI again. Any exception, whether from a missing table or from a
     * fecha that obtener_hora cannot parse, ends the refresh in the catch. The previous list then
     * stays on screen and the flag is not reset.
     */
    public void actualizar() {
        Log.d("*MKJ*","actualizar()");

        try {

            ArrayList<Lista_historial> datos = new ArrayList<Lista_historial>();



            BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = admin.getWritableDatabase();
            ContentValues registro = new ContentValues();

                    String IDhisto,solohora,solofecha,posicion,numero,fecha,descripcion;
                    // ORDER BY fecha sorts text, so newest-first holds only while every fecha has
                    // the same fixed-width year/month/day-hour:minute layout. For example,
                    // 24/03/05-14:07 sorts after 24/03/05-09:30.
                    Cursor fila = bd.rawQuery("select * from " + historial+" ORDER BY fecha DESC", null);

                    while (fila.moveToNext()) {

                        IDhisto = fila.getString(fila.getColumnIndex("IDhist"));     //obtenemos 5 columnas de la tabla historial

                fecha = fila.getString(fila.getColumnIndex("fecha"));
                posicion = fila.getString(fila.getColumnIndex("pos"));
                numero = fila.getString(fila.getColumnIndex("numero"));
                descripcion = fila.getString(fila.getColumnIndex("descripcion"));


                        // A stored fecha such as 24/03/05-14:07 is split into 05/03/24 for the
                        // date column and 02:07 PM for the hour column.
                        solohora=obtener_hora(fecha);
                        solofecha=obtener_fecha(fecha);



                        datos.add(new Lista_historial(IDhisto, solofecha,solohora,posicion,numero,descripcion));
                    }


            registro.clear();
            registro.put("actualizar", "NO");
            // The flag is reset on the row with seleccion='true', the same row that
            // necesita_actualizar reads.
            bd.update("modulos", registro, "seleccion='true'", null);   //cambiamos la var actualizar a NO


            admin.close();
            bd.close();



            fila.close();



            Log.d("*MKJ*","empezamos");


            lista = (ListView) findViewById(R.id.listView_historial);
                    // onEntrada fills each row's five text fields from a Lista_historial. Any
                    // field missing from the row layout is skipped rather than failing.
                    lista.setAdapter(new Lista_adaptador(Historial.this, R.layout.elementosdelalistanuevos, datos) {
                        @Override
                        public void onEntrada(Object entrada, View view)
                        {
                                if (entrada != null)
                                {
                                    TextView texto_id_entrada= (TextView) view.findViewById(R.id.IdLista);
                                    if (texto_id_entrada != null)
                                        texto_id_entrada.setText(((Lista_historial) entrada).get_ID());
                                }


                                if (entrada != null)
                                {
                                    TextView texto_Numero_entrada= (TextView) view.findViewById(R.id.SerialLista);
                                    if (texto_Numero_entrada != null)
                                    {
                                        texto_Numero_entrada.setText(((Lista_historial) entrada).get_numero());
                                    }
                                }

                                if (entrada != null)
                                {
                                    TextView texto_descripcion_entrada= (TextView) view.findViewById(R.id.DescripListaLista);
                                    if (texto_descripcion_entrada != null)
                                    {
                                        texto_descripcion_entrada.setText(((Lista_historial) entrada).get_descripcion());

                                    }
                                }

                            if (entrada != null)
                            {
                                TextView texto_fecha_entrada= (TextView) view.findViewById(R.id.fechaLista);
                                if (texto_fecha_entrada != null)
                                {
                                    texto_fecha_entrada.setText(((Lista_historial) entrada).get_fecha());
                                }
                            }

                            if (entrada != null)
                            {
                                TextView texto_hora_entrada= (TextView) view.findViewById(R.id.HoraLista);
                                if (texto_hora_entrada != null)
                                {
                                    texto_hora_entrada.setText(((Lista_historial) entrada).get_hora());
                                }
                            }

                        }
                    });


        }
        catch (Exception e1) {
            Log.d("*MKJ*", "la tabla de historial no existe");
        }



    }

    /**
     * Expects exactly one dash: 24/03/05-14:07 gives 05/03/24, because the first and third slash
     * parts are swapped. Any other dash count gives null. A date part with fewer than three slash
     * parts throws ArrayIndexOutOfBoundsException, which actualizar catches.
     */
    private String obtener_fecha(String fecha) {
        String fechaConvertida=null;
        String[] partes = fecha.split("-");

        if (partes.length == 2) {
            String fechaOriginal = partes[0];

            String[] partesFechaOriginal = fechaOriginal.split("/");
            String dia = partesFechaOriginal[2];
            String mes = partesFechaOriginal[1];
            String ano = partesFechaOriginal[0];

            fechaConvertida = String.format("%s/%s/%s", dia, mes, ano);
        } else {
            Log.d("*MKJ*","Formato de fecha y hora no válido");
        }
    return fechaConvertida;
    }

    /**
     * Turns the part after the dash into twelve-hour text, padding both numbers to two digits:
     * 14:07 gives 02:07 PM, 12:00 gives 12:00 PM and 00:05 gives 12:05 AM. Without exactly one
     * dash it returns the empty string. A non-numeric part throws NumberFormatException.
     */
    private String obtener_hora(String fecha)
    {
        String horaConvertida="";
        String[] partes = fecha.split("-");

        if (partes.length == 2) {
                String horaOriginal = partes[1];

                String[] partesHoraOriginal = horaOriginal.split(":");
                int hora = Integer.parseInt(partesHoraOriginal[0]);
                int minutos = Integer.parseInt(partesHoraOriginal[1]);

                String periodo;

                if (hora >= 12) {
                    periodo = "PM";
                    if (hora > 12) {
                        hora -= 12;
                    }
                } else {
                    periodo = "AM";
                    if (hora == 0) {
                        hora = 12;
                    }
                }

                horaConvertida = String.format("%02d:%02d %s", hora, minutos, periodo);
            }else {
                Log.d("*MKJ*","Formato de fecha y hora no válido");
            }
            return horaConvertida;
        }

    /**
     * The inflated menu provides the borrar and compartirhistorial items handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_historial, menu);
        return true;
    }

    /**
     * Home starts Memoria without the CLEAR_TOP flag that the back key uses. The share item only
     * opens the format dialog on Jelly Bean (API 16) or later; on older versions it is consumed
     * without action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {

            case android.R.id.home:
                i = new Intent(this, Memoria.class);
                startActivity(i);
                return true;

            case R.id.borrar:
                dialogoborrar();
                return true;

            case R.id.compartirhistorial:  //compartir historial
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    compartir();
                }

                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a toast with a custom layout holding an icon and a message. Imagen is a drawable
     * resource id and Duracion a Toast length constant.
     */
    public void ToastPersonalizado(Context donde, String Texto, int Imagen, int Duracion) {
        Toast toast3 = new Toast(donde);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toastpersonalizado, (ViewGroup) findViewById(R.id.ToastPer));

        TextView txtMsg = (TextView) layout.findViewById(R.id.txtMensaje);
        ImageView imagen = (ImageView) layout.findViewById(R.id.imgIcono);
        imagen.setImageResource(Imagen);
        txtMsg.setText(Texto);

        toast3.setDuration(Duracion);
        toast3.setView(layout);
        toast3.show();
    }

    /**
     * Stores a copy of a sent command in the SMS provider's sent box, only when the selected
     * module's Buzondemsj value is the text 1. It runs from the SENT receiver in enviarSMJ after a
     * successful send. Any exception, including a null value in that column, is caught and logged,
     * and nothing is inserted.
     */
    public void Crear_copia_del_smj(String address, String body) {

        BasededatosSQL admin = new BasededatosSQL(getApplicationContext(), null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();

        Cursor fila;
        try {
            fila = bdmodulos.rawQuery("select Buzondemsj from modulos where seleccion='true'", null);



            if (fila.moveToFirst())
            {
                if (fila.getString(fila.getColumnIndex("Buzondemsj")).equals("1"))
                {
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);
                    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                }
            }

            fila.close();
            bdmodulos.close();
            admin.close();
        } catch (Exception e) {
            Log.d("*MKJ*","Error abriendo base de datos para buzon de msj");
            bdmodulos.close();
            admin.close();
            e.printStackTrace();
        }
    }

    public void enviarSMJ(String phoneNo,String clave, String comando)
    {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED ) {

            final String SENT = "ENVIADO";
            final String DELIVERED = "RECIBIDO";

            Intent sentIntent = new Intent(SENT);
        /*Create Pending Intents*/
            PendingIntent sentPI = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deliveryIntent = new Intent(DELIVERED);

            PendingIntent deliverPI = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, deliveryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        /* Register for SENT Event*/
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String result;

                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            result = getString(R.string.Toast_mensaje_enviado);
                            // The copy saved to the sent box carries the literal xxxx where the
                            // real key went out.
                            Crear_copia_del_smj(phoneNo, "CLAVE xxxx " + comando);     //Crear_copia_del_smj
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            result = getString(R.string.Toast_mensaje_no_enviado);
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            result = getString(R.string.Toast_sin_servicio);
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            result = getString(R.string.Toast_sin_cobertura);
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            result = getString(R.string.toast_error_envio_sms);
                            break;
                        default:
                            result = getString(R.string.toast_error_envio_sms);
                            break;
                    }

                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    unregisterReceiver(this);
                }
            }, new IntentFilter(SENT));

        /* Send SMS Message*/
            if (phoneNo.length() > 0) {
                try {
                    SmsManager smsManager = SmsManager.getDefault();

                    smsManager.sendTextMessage(phoneNo, null, "CLAVE " + clave + " " + comando, sentPI, null);
                    // This toast only confirms the hand-off to SmsManager; the outcome arrives
                    // later through the ENVIADO receiver.
                    Toast.makeText(getApplicationContext(),getString(R.string.Toast_procesando) ,Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),getString(R.string.Toast_sms_intente_nuevamente) ,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getBaseContext(), R.string.telefono_invalido, Toast.LENGTH_LONG).show();
            }
        }else
        {SolicitarPermisos(Modulos.permiso.TODO);}

    }

    /**
     * Timer task scheduled by onResume. run executes on the Timer's background thread and posts
     * the check to the UI thread, because actualizar touches views. The database read in
     * necesita_actualizar therefore also runs on the UI thread.
     */
    class actualizarpantalla extends TimerTask
    {
        /**
         * The action to be performed by this timer task.
         */
        @Override
        public void run()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (necesita_actualizar()==true)
                        {
                        actualizar();
                        Log.w("*MKJ*", "actualizo historial");}
                }
            });
        }

        /**
         * True only when the selected module's actualizar value is exactly SI. No selected row, a
         * NULL value or any database error gives false, so the list is simply not reloaded on that
         * tick.
         */
        public boolean necesita_actualizar()
        {
            Boolean NecesitaActualizar=false;
            try{
                BasededatosSQL admin = new BasededatosSQL(getApplicationContext(),null, null, 1);
                SQLiteDatabase bdmodulos = admin.getWritableDatabase();
                Cursor fila = bdmodulos.rawQuery("select actualizar from modulos where seleccion='true'", null);
                if (fila.moveToFirst())
                {
                    //si el  cursor fila, se encuentra en la primera fila de la tabla modulos que contiene los datos del modulo seleccionado
                    //entonces se lee el valor de actualizar

                    NecesitaActualizar = fila.getString(0).equals("SI");          //el cero es el indice de la columna entrada actualizar
                }
                admin.close();
                bdmodulos.close();
                fila.close();
                return NecesitaActualizar;

            }catch (Exception e)
            {
                Log.d("*MKJ*", "ERROR ACTUALIZANDO");
                return NecesitaActualizar;
            }
        }
    }

}
