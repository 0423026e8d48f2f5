/*
 * Searches the entries of the currently selected module and lets the user queue changes to them
 * and send SMS commands to the module's phone number. Each module has two SQLite tables:
 * memoria<Idmod> holds stored entries and memoria<Idmod>aux holds pending changes keyed by numero.
 * Every lookup checks the aux table first, so a pending row overrides the stored row with the same
 * number. onCreate derives those table names from the selected module row, buscar_campo rebuilds
 * the list from both tables, and list clicks lead through dialogs to helpers that insert, update
 * or delete rows by number. The search command writes the shared busqueda table, sends an SMS and
 * starts a one-second timer that polls that table for a 'recibido' row.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.listas.Lista_adaptador;
import a.MKJoules.VersatilVRT.listas.Lista_memoria;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most methods open their own BasededatosSQL helper and close it before returning, so no database
 * handle is kept between calls. Every table-name field must first be set by onCreate, because the
 * SQL strings are built from them.
 */
public class Busqueda extends AppCompatActivity {


    /**
     * Name of the selected module's stored-entries table, 'memoria' followed by Idmod. It stays
     * null if onCreate finds no selected module.
     */
    String memoria;
    /**
     * Pending-changes table, named like memoria with 'aux' appended. A row here hides the memoria
     * row with the same numero, both in the list and when a row is opened.
     */
    String memoriaaux;

    /**
     * Fixed table name shared by all modules. dialogobuscar clears it before writing the searched
     * number, and actualizardatos polls it.
     */
    String busqueda="busqueda";
    /**
     * Last row read by a list tap, in table column order: IDmem, titulo, numero, tipo, estado,
     * Ncontrol. It keeps its previous value when the tapped number is found in neither table.
     */
    public String[] informacion;

    /**
     * Copied from the selected module row in onCreate. Idmod names the tables, telefono and
     * contrasena are the destination and key for every SMS command, and descripcion becomes the
     * screen title.
     */
    public String Idmod;
    public String descripcion;
    public String telefono;
    public String contrasena;
    /**
     * Read from the layout in onCreate and again by buscar_campo before each new adapter is set.
     */
    public ListView lista;


    /**
     * Drives the polling of busqueda. It is replaced with a fresh Timer each time the wait dialog
     * opens, and it is cancelled by the dialog buttons, by a found result and by onDestroy.
     */
    Timer timerdialogo = new Timer();
    /**
     * Wait dialog whose message actualizardatos rewrites on each tick. It is assigned only in
     * dialogo_espera_sms_buscar, and that method creates it before starting the timer.
     */
    ProgressDialog progressDialog;
    /**
     * Polling ticks since the last search was confirmed or cancelled, at one tick per second.
     * dialogobuscar resets it to 0.
     */
    int intentos=0;


    /**
     * Shows a dialog with a single OK button that only closes it. The three alert methods differ
     * only in the message resource they show.
     */
    public void alerta_de_permisos_sms(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.sin_permisos);
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shown when a storage permission is denied.
     */
    public void alerta_de_permisos_storage(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.sin_permisos_alamacenamiento);
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shown when READ_PHONE_STATE is denied.
     */
    public void alerta_de_permisos_tlf(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.sin_permisos_sms);
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * Results are matched by permission name, not by requestCode. The codes 0, 1, 2 and 1234 sent
     * by SolicitarPermisos therefore all go through the same switch, and requestCode is only
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each listed case ends in break, so every entry of permissions and grantResults is
        // examined and each denied one shows its alert.
        for (int i=0; i<grantResults.length; i++) {
            Log.d("*MKJ*", "requestCode=" + requestCode);
            Log.d("*MKJ*", "permissions=" + permissions[i]);
            Log.d("*MKJ*", "grantResults=" + grantResults[i]);
            switch (permissions[i]) {
                // RECEIVE_SMS, SEND_SMS and READ_SMS share the SMS alert. If all three are denied
                // from the combined request, that alert appears three times, once per entry.
                case Manifest.permission.RECEIVE_SMS: {
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                }
                case Manifest.permission.SEND_SMS:
                case Manifest.permission.READ_SMS:
                if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                } else {
                    Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                    alerta_de_permisos_sms();
                }
                break;
                case Manifest.permission.READ_PHONE_STATE:{
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    break;
                }
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
                // Reached only for a permission name not listed above. None of the three name
                // tests below can then match, so all three alerts are shown, and the return ends
                // the loop before any later entries are checked.
                default:
                if (grantResults.length > 0 && (permissions[i].equals(Manifest.permission.RECEIVE_SMS) || permissions[i].equals(Manifest.permission.SEND_SMS) || permissions[i].equals(Manifest.permission.READ_SMS)) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                } else {
                    Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                    alerta_de_permisos_sms();

                }
                if (grantResults.length > 0 && permissions[i].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("*MKJ*", "Permiso de TELEFONO  Otorgado");
                } else {
                    Log.d("*MKJ*", "Permiso de TELEFONO  NEGADO");
                    alerta_de_permisos_tlf();

                }
                if ((grantResults.length > 0 && (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE))) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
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
     * Runtime permission requests exist only from API level 23. On older versions nothing is
     * requested and the method returns at once. Each group gets its own request code, but
     * onRequestPermissionsResult dispatches by permission name instead.
     */
    public void SolicitarPermisos(Modulos.permiso permisode){
        Log.d("*MKJ*","permisode="+permisode);
        if(Build.VERSION.SDK_INT >= 23){
            switch(permisode) {
                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECEIVE_SMS}, 0);
                    break;
                case SMS_SEND:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.SEND_SMS}, 0);
                    break;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_SMS}, 0);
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
                // Used by enviarSMJ when any of its three SMS permissions is missing. It asks for
                // all six permissions in one system prompt.
                case TODO:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 1234);
                    break;
            }
        }
    }


    /**
     * Cancelling the timer stops actualizardatos ticks from touching the dialog and the list after
     * the activity is gone.
     */
    @Override
    protected void onDestroy(){
        timerdialogo.cancel();
        super.onDestroy();
        Log.d("*MKJ*","On Destroy busqueda");
    }

    @Override
    protected void onStop(){
        super.onStop();
        Log.d("*MKJ*","On Stop busqueda");
    }

    @Override
    protected void onPause(){
        super.onPause();
        Log.d("*MKJ*","On Pause busqueda");
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.d("*MKJ*","On Restart busqueda");
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d("*MKJ*","On Resume busqueda");
    }

    /**
     * Runs on every start, not only the first. If no module is selected any more when the user
     * returns here, the Modulos screen is opened. Only the existence of a row with
     * seleccion='true' is checked; onCreate reads that row's data.
     */
    @Override
    protected void onStart() {
        Log.d("*MKJ*","onStart busqueda");
        super.onStart();
        BasededatosSQL Modulos =  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = Modulos.getWritableDatabase();
        ContentValues registro= new ContentValues();
        Cursor fila= bdmodulos.rawQuery("select * from modulos where seleccion='true'", null);
        // The empty branch means a selected module exists and nothing more is needed.
        if(fila.moveToFirst()){
        }
        else{
            // startActivity does not end this activity, so execution continues after this block to
            // the closes below.
            bdmodulos.close();
            Modulos.close();
            fila.close();
            Log.e("*MKJ*","no existe ningun modulo");
            Intent i = new Intent(this,Modulos.class);
            startActivity(i);
        }
        bdmodulos.close();
        Modulos.close();
        fila.close();
        Log.d("*MKJ*","On Start busqueda");
    }



    /**
     * Back opens the Memoria screen instead of returning to the previous one, and finish removes
     * this screen. Returning true consumes the key, so the default back handling does not also
     * run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent a1 = new Intent(this,Memoria.class);
                a1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(a1);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the selected module, derives its per-module table names and creates all three tables
     * if they are absent, before any other method queries them. Example: a selected row with IDmod
     * '3' gives memoria 'memoria3' and memoriaaux 'memoria3aux', while busqueda stays 'busqueda'
     * for every module.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("*MKJ*","onCreate busqueda");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busqueda);
        lista= (ListView) findViewById(R.id.lista_de_busqueda);

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        Cursor fila= bdmodulos.rawQuery("select * from modulos where seleccion='true'", null);
        // Only the first matching row is used if several rows have seleccion='true'.
        if(fila.moveToFirst()){
            Idmod = fila.getString(fila.getColumnIndex("IDmod"));
            descripcion = fila.getString(fila.getColumnIndex("descripcion"));
            telefono = fila.getString(fila.getColumnIndex("telefono"));
            contrasena = fila.getString(fila.getColumnIndex("clave"));
            memoria = "memoria" + Idmod;
            memoriaaux="memoria"+Idmod+"aux";
            // 'create table if not exists' leaves existing tables untouched, so this runs on every
            // launch without changing existing tables. Both memoria tables get the same six
            // columns in the same order, which consultar relies on when it reads columns by
            // position.
            bdmodulos.execSQL("create table if not exists "+memoria+ "(IDmem integer primary key AUTOINCREMENT ,titulo text no null,numero text no null,tipo text  no null,estado text no null,Ncontrol integer no null )");
            bdmodulos.execSQL("create table if not exists "+memoriaaux+ "(IDmem integer primary key AUTOINCREMENT ,titulo text no null,numero text no null,tipo text  no null,estado text no null,Ncontrol integer no null)");
            bdmodulos.execSQL("create table if not exists "+busqueda+ "(IDbus integer primary key AUTOINCREMENT ,estado text no null,numero text no null,Ncontrol integer no null)");

        } else {
            // With no selected module, the table-name fields, telefono, contrasena and the title
            // all stay null.
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
        admin.close();
        bdmodulos.close();
        fila.close();

        // The list listeners are attached once here. buscar_campo later replaces only the adapter
        // and keeps these listeners.
        selecciondelalista();
        new ProgressDialog(this);
        setTitle(descripcion);

        Log.d("*MKJ*","memoria="+memoria);
        Log.d("*MKJ*","memoriaaux="+memoriaaux);
    }

    /**
     * Keeps only the characters 0 to 9, then keeps the last ten of them. Fewer than ten digits
     * gives an empty string, which callers report as a too-short number. Example: '+58 (412)
     * 555-1234' gives the twelve digits '584125551234', so the result is '4125551234'.
     */
    public String verifica_y_arreglar_numero(String Telefono_input){
        String Telefonoprocesado="";
        for(int i=0;i<(Telefono_input.length());i++) {
            if(Telefono_input.charAt(i)=='0'||Telefono_input.charAt(i)=='1'||Telefono_input.charAt(i)=='2'||Telefono_input.charAt(i)=='3'||Telefono_input.charAt(i)=='4'||Telefono_input.charAt(i)=='5'||Telefono_input.charAt(i)=='6'||Telefono_input.charAt(i)=='7'||Telefono_input.charAt(i)=='8'||Telefono_input.charAt(i)=='9'){
                Telefonoprocesado=Telefonoprocesado+Telefono_input.charAt(i);
            }
        }
        if(Telefonoprocesado.length()>=10){
            Telefonoprocesado = Telefonoprocesado.substring(Telefonoprocesado.length()-10);
        }else{
            Telefonoprocesado ="";
        }
        return(Telefonoprocesado);
    }

    /**
     * Returns true when at least one row in the named table has this numero. The table name is
     * concatenated into the SQL, while the number is passed as a bound parameter.
     */
    public boolean verificarexistenciaenelSQL(String SQL,String numero){
        BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        Cursor fila= bdmemoria.rawQuery("select * from "+SQL+" where numero=?",new String[]{String.valueOf(numero)});
        if(fila.moveToFirst()) {
            Log.d("*MKJ*"," encontro el nuemro "+numero+" en la SQL");
            fila.close();
            bdmemoria.close();
            return(true);
        }else{
            Log.d("*MKJ*","NO encontro el numero "+numero+" en la SQL");
            db1.close();
            bdmemoria.close();
            fila.close();
            return(false);
        }
    }

    /**
     * Returns the first row with this numero as six strings in table column order. With no match
     * it returns six empty strings instead of null, so callers can index the array directly. It
     * uses select *, so its result depends on the column order created in onCreate.
     */
    public String[] consultar(String donde,String Numero){
        String[] informacion;
        BasededatosSQL admin =  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila= bdmemoria.rawQuery("select * from "+donde+" where numero=?",new String[]{String.valueOf(Numero)});
        if(fila.moveToFirst()) {
            Log.d("*MKJ*"," ENCONTRO EN "+donde);
            informacion = new String[]{fila.getString(0),fila.getString(1),fila.getString(2),fila.getString(3),fila.getString(4),fila.getString(5)};
            Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]+" "+informacion[4]);
        }else{
            informacion = new String[]{"","","","","",""};
            Log.d("*MKJ*","NO ENCONTRO la seleccion en "+donde);
            Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]);
        }
        admin.close();
        bdmemoria.close();
        fila.close();
        return(informacion);
    }

    /**
     * Performs the same existence test as verificarexistenciaenelSQL, selecting columns that both
     * memoria tables have, and returns the result as a Boolean for the click handlers.
     */
    public Boolean consultarexistencia(String donde,String Numero){
        BasededatosSQL admin =  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Boolean existencia= false;
        Cursor fila= bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from "+donde+" where numero=?",new String[]{String.valueOf(Numero)});
        if(fila.moveToFirst()) {
            Log.d("*MKJ*"," ENCONTRO EN "+donde);
            existencia = true;
        }else{
            Log.d("*MKJ*","NO ENCONTRO la seleccion en "+donde);
            existencia = false;
        }
        admin.close();
        bdmemoria.close();
        fila.close();
        return(existencia);
    }

    /**
     * Writes an edited entry to the table named by donde, with estado rewritten to its 'modificar'
     * form. accion 'insertar' adds a row under tlfout. 'actualizar' rewrites every row whose
     * numero equals tlfin, changing its number to tlfout. Any other accion writes nothing.
     * Ncontrol is not part of the values, so an inserted row gets none and an updated row keeps
     * its old one.
     */
    public void modificarSQL(String accion,String donde,String descriin,String tlfin,String tlfout,String tipoin,String estadoin){
        int estadon = -1;
        BasededatosSQL db1=  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro= new ContentValues();
        registro.put("titulo", descriin);
        registro.put("estado", estadoin);
        registro.put("numero", tlfout);
        registro.put("tipo", tipoin);
        // The two switches map estadoin to a number, then the number to its 'modificar' text; for
        // example, 'agregado' becomes 0 and then 'modificar agregado'. An estadoin not listed,
        // including one that already starts with 'modificar' or with 'confirmar', leaves estadon
        // at -1 and is stored unchanged.
        switch(estadoin) {
            case "agregado":
                estadon=0;
                break;
            case "agregar":
                estadon=1;
                break;
            case "agregar control":
                estadon=2;
                break;
            case "suspender":
                estadon=3;
                break;
            case "suspender control":
                estadon=4;
                break;
            case "suspendido":
                estadon=5;
                break;
            case "borrar":
                estadon=6;
                break;
            case "borrar control":
                estadon=7;
                break;
        }
        switch (estadon){
            case 0:
                registro.put("estado", "modificar agregado");
                break;
            case 1:
                registro.put("estado", "modificar agregar");
                break;
            case 2:
                registro.put("estado", "modificar agregar control");
                break;
            case 3:
                registro.put("estado", "modificar suspender");
                break;
            case 4:
                registro.put("estado", "modificar suspender control");
                break;
            case 5:
                registro.put("estado", "modificar suspendido");
                break;
            case 6:
                registro.put("estado", "modificar borrar");
                break;
            case 7:
                registro.put("estado", "modificar borrar control");
                break;
        }
        if(accion.equals("insertar")) {
            bdmemoria.insert(donde, null, registro);
            Log.d("*MKJ*","Se insertaron los datos");
        }
        if(accion.equals("actualizar")){
            bdmemoria.update(donde,registro,"numero=?",new String[]{String.valueOf(tlfin)});
            // This toast appears on every 'actualizar', whether or not any row matched tlfin.
            Toast.makeText(this, "Se modificaron los datos", Toast.LENGTH_SHORT).show();
            Log.d("*MKJ*"," se modificaron los datos");
        }
        db1.close();
        bdmemoria.close();
    }

    /**
     * Inserts a new row into donde. IDmem comes from AUTOINCREMENT, and Ncontrol is left empty. An
     * empty titulo becomes 'Usuario N', where N is the last IDmem that the sqlite_sequence table
     * records for memoriaaux, whatever donde is. For example, if memoriaaux last got IDmem 4, the
     * new title is 'Usuario 4'. With no sequence row yet, the title is 'Usuario 0'.
     */
    public void agregaramemoria(String donde,String ID, String titulo,String Numero,String Tipo,String Estado){
        BasededatosSQL db1=  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro= new ContentValues();
        if(titulo.length()==0){
            Cursor fila= bdmemoria.rawQuery("select seq from sqlite_sequence where name='"+memoriaaux+"'",null);
            if(fila.moveToFirst()) {
                titulo="Usuario "+fila.getString(0);
            }else{
                titulo="Usuario 0";
            }
            fila.close();
        }
        registro.put("titulo",titulo);
        registro.put("numero",Numero);
        registro.put("tipo",Tipo);
        registro.put("estado",Estado);
        bdmemoria.insert(donde,null,registro);
        Toast.makeText(this,"Agregado",Toast.LENGTH_SHORT).show();
        db1.close();
        bdmemoria.close();

    }

    /**
     * Removes every row with this number from both memoria and memoriaaux at once, leaving no
     * pending state behind. Only tlfin selects rows; the other arguments go only to the log.
     */
    public void borrartelefonosinconfirmacion(String ID, String titulo,String tlfin,String tipo,String estado, String Ncontrol){
        Log.i("*MKJ*","borrartelefonosinconfirmacion");
        BasededatosSQL db1=  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro= new ContentValues();
        Log.i("*MKJ*","borrartelefono( ID:"+ID+" titulo:"+titulo+" tlfin:"+tlfin+" tipo:"+tipo+" estado:"+estado+" Ncontrol:"+Ncontrol);
        bdmemoria.delete(memoria,"numero=?",new String[]{String.valueOf(tlfin)});
        bdmemoria.delete(memoriaaux,"numero=?",new String[]{String.valueOf(tlfin)});
        db1.close();
        bdmemoria.close();
        Toast.makeText(this, "Se borraron los datos del usuario", Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes an entry or queues its deletion. For a telefono or control remoto entry whose estado
     * starts with 'confirmar', the rows are deleted outright from both tables. Otherwise the
     * method first tries to rewrite the existing memoriaaux row for the number to the suspend
     * state. Only when that update does not change exactly one row does it insert a new memoriaaux
     * row marked for deletion.
     */
    public void borrartelefono(String ID, String titulo,String tlfin,String tipo,String estado, String Ncontrol){
        BasededatosSQL db1=  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro= new ContentValues();
        Log.i("*MKJ*","borrartelefono( ID:"+ID+" titulo:"+titulo+" tlfin:"+tlfin+" tipo:"+tipo+" estado:"+estado+" Ncontrol:"+Ncontrol);
        if(tipo.equals("telefono")){
            if(estado.startsWith("confirmar")){
                bdmemoria.delete(memoria,"numero=?",new String[]{String.valueOf(tlfin)});
                bdmemoria.delete(memoriaaux,"numero=?",new String[]{String.valueOf(tlfin)});
                db1.close();
                bdmemoria.close();
                Toast.makeText(this, "Se borraron los datos del usuario", Toast.LENGTH_SHORT).show();
                return;
            }
            registro.put("estado","suspender");
        }
        if(tipo.equals("control remoto")){
            if(estado.startsWith("confirmar")){
                bdmemoria.delete(memoria,"numero=?",new String[]{String.valueOf(tlfin)});
                bdmemoria.delete(memoriaaux,"numero=?",new String[]{String.valueOf(tlfin)});
                db1.close();
                bdmemoria.close();
                Toast.makeText(this, "Se borraron los datos del usuario", Toast.LENGTH_SHORT).show();
                return;
            }
            registro.put("estado","suspender control");
        }
        // update returns the number of rows changed. Zero, which happens when the number has no
        // pending row, or more than one, falls through to the insert branch.
        if(bdmemoria.update(memoriaaux,registro,"numero=?",new String[]{String.valueOf(tlfin)})==1){
            db1.close();
            bdmemoria.close();
            Toast.makeText(this, "Se borraron los datos de este usuario", Toast.LENGTH_SHORT).show();
        }else{
            // The estado put earlier is replaced below, so the inserted row carries 'borrar' or
            // 'borrar control', not the suspend state. ID, title, type and Ncontrol are copied
            // from the arguments.
            registro.put("IDmem",ID);
            registro.put("titulo",titulo);
            registro.put("numero",tlfin);
            registro.put("tipo",tipo);
            registro.put("Ncontrol",Ncontrol);
            if(tipo.equals("telefono")){
                registro.put("estado","borrar");
            }
            if(tipo.equals("control remoto")){
                registro.put("estado","borrar control");
            }
            bdmemoria.insert(memoriaaux,null,registro);
            db1.close();
            bdmemoria.close();
            Toast.makeText(this, "Se modificaron los datos de los usuarios", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a suspend request as a pending memoriaaux row. When donde is the aux table, the
     * existing pending row for tlfin is rewritten. When donde is the stored table, a new pending
     * row is inserted and the memoria row is left as it is, so the list shows the pending version.
     * Any other donde writes nothing. ID is not written, so an inserted row gets a new IDmem.
     */
    public void suspendertelefono(String donde,String ID, String titulo,String tlfin,String tipo,String estado,String Ncontrol){
        Log.d("*MKJ*","ID "+ID+" titulo "+titulo+" tlf "+tlfin+" tipo "+tipo+" estado "+estado+" Ncontrol:"+Ncontrol);
        BasededatosSQL db1= new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro = new ContentValues();
        registro.put("titulo",titulo);
        registro.put("numero",tlfin);
        registro.put("tipo",tipo);
        if(tipo.equals("telefono")){
            registro.put("estado","suspender");
        }
        if(tipo.equals("control remoto")){
            registro.put("estado","suspender control");
        }
        registro.put("Ncontrol",Ncontrol);
        if(memoriaaux.equals(donde)){
            bdmemoria.update(memoriaaux,registro,"numero=?",new String[]{String.valueOf(tlfin)});
        }
        if(memoria.equals(donde)){
            bdmemoria.insert(memoriaaux,null,registro);
        }
        db1.close();
        bdmemoria.close();

    }

    /**
     * Undoes a pending change by deleting the memoriaaux rows for tlfin. The memoria row, if any,
     * then appears in the list again. Only tlfin is used.
     */
    public void borrartareapendiente(String ID, String titulo,String tlfin,String tipo,String estado){
        BasededatosSQL db1=  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro= new ContentValues();
        bdmemoria.delete(memoriaaux,"numero=?",new String[]{String.valueOf(tlfin)});
        db1.close();
        bdmemoria.close();
        Toast.makeText(this, "Se borraron los datos de este usuario", Toast.LENGTH_SHORT).show();
    }

    /**
     * Long-press handler that chooses a dialog from the number's current state. Both existence
     * checks run first, each opening and closing its own helper, before this method opens a third
     * helper to read the row.
     */
    public void suspencion_de_usuario(String elegido){
        Log.i("*MKJ*","suspencion_de_usuario( elegido:"+elegido+")");
        String id,titulo,numero,tipo,estado,Ncontrol;
        boolean existeenmemoria,existeenmemoriaaux;
        existeenmemoria=consultarexistencia(memoria,elegido);
        existeenmemoriaaux=consultarexistencia(memoriaaux,elegido);
        BasededatosSQL admin =  new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila;
        String estadomemoria,estadomemoriaaux;
        int Acions;


        // A pending row in memoriaaux takes priority over the stored row in memoria. Existence is
        // tested by number, and the row itself is then read by number too.
        if(existeenmemoriaaux){
            fila= bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado,Ncontrol from " +memoriaaux+ " where numero=?",new String[]{String.valueOf(elegido)});
            if(fila.moveToFirst()) {
                estadomemoriaaux = fila.getString(4);
                id = fila.getString(0);
                titulo = fila.getString(1);
                numero = fila.getString(2);
                tipo = fila.getString(3);
                estado = fila.getString(4);
                Ncontrol = fila.getString(5);
                // Pending states are first mapped to the numbers 0 to 16. Any other text, such as
                // 'modificar suspender control' or 'modificar borrar', gives -1.
                switch (estadomemoriaaux) {
                    case ("agregar"):Acions =0;break;
                    case ("agregar control"):Acions =1;break;
                    case ("suspender"):Acions =2;break;
                    case ("suspender control"):Acions =3;break;
                    case ("borrar"):Acions =4;break;
                    case ("borrar control"):Acions =5;break;
                    case ("modificar agregado"):Acions =6;break;
                    case ("modificar suspendido"):Acions =7;break;
                    case ("modificar agregar"):Acions =8;break;
                    case ("modificar agregar control"):Acions =9;break;
                    case ("modificar suspender"):Acions =10;break;
                    case ("confirmar agregar"):Acions =11;break;
                    case ("confirmar suspender"):Acions =12;break;
                    case ("confirmar borrar"): Acions =13;break;
                    case ("confirmar agregar control"): Acions =14;break;
                    case ("confirmar suspender control"): Acions =15;break;
                    case ("confirmar borrar control"): Acions =16;break;
                    default: Acions =-1;break;
                }
                // Groups 0-10 and 11-16 both call dialogoeagregarsuspborrar, which branches on
                // estado again itself. Only -1 shows the refusal toast.
                switch (Acions){
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        admin.close();
                        bdmemoria.close();
                        fila.close();
                        dialogoeagregarsuspborrar(id, titulo, numero, tipo, estado, Ncontrol);
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        admin.close();
                        bdmemoria.close();
                        fila.close();
                        dialogoeagregarsuspborrar(id,titulo,numero,tipo,estado,Ncontrol);
                        break;
                    default:
                        admin.close();
                        bdmemoria.close();
                        fila.close();
                        Toast.makeText(getApplicationContext(),"No se puede SUSPENDER este número, existen modificaciones pendientes por confirmar",Toast.LENGTH_LONG).show();
                        break;
                }
            }
            fila.close();
        }else if(existeenmemoria) {
            Log.i("*MKJ*","paso por aqui");
            fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado,Ncontrol from " +memoria+ " where numero=?",new String[]{String.valueOf(elegido)});
            if(fila.moveToFirst()) {
                estadomemoria = fila.getString(4);
                id = fila.getString(0);
                titulo = fila.getString(1);
                numero = fila.getString(2);
                tipo = fila.getString(3);
                estado = fila.getString(4);
                Ncontrol = fila.getString(5);
                // In the stored table only 'suspendido' and 'agregado' lead to a dialog: a
                // suspended entry is offered reactivation and an added one is offered suspension.
                // Every other state shows the pending-changes toast.
                switch (estadomemoria) {
                    case ("agregado"):Acions =1;break;
                    case ("suspendido"):Acions =0;break;
                    default: Acions =-1;break;
                }
                switch (Acions){
                    // This case shows the dialog without closing first; the cursor and handles are
                    // closed after the switch.
                    case 0:dialogoactivar(id,titulo,numero,tipo,estado);break;
                    case 1:admin.close();
                    bdmemoria.close();
                    fila.close();
                        dialogosuspender(memoria,id,titulo,numero,tipo,estado,Ncontrol);break;
                    default:Toast.makeText(getApplicationContext(),"Existe modificaciones pendientes en esté número",Toast.LENGTH_LONG).show();
                        break;
                }
            }
            fila.close();
        }
        admin.close();
        bdmemoria.close();
    }

    /**
     * Asks for confirmation, then deletes the number from both tables without passing through a
     * pending state, and reruns the current search so the list drops the row. Cancel only closes
     * the dialog.
     */
    public void dialogoeliminar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_eliminar);
        dialogo1.setMessage(R.string.mensaje_dialogo_eliminar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                borrartelefonosinconfirmacion(ID,titulo,telefonopas,tipo,estado,Ncontrol);
                buscar_campo();
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();

    }

    /**
     * Picks the action from the estado text. 'suspendido' and 'agregado' open the activate and
     * suspend dialogs, the pending states offer to undo the pending change, and the 'confirmar'
     * states offer a forced delete. Any other estado shows nothing.
     */
    public void dialogoeagregarsuspborrar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        switch (estado){
            case "suspendido":
                dialogoactivar(ID,titulo,telefonopas,tipo,estado);
                break;
            case "agregado":
                // memoria is passed as the source, so confirming inserts a new pending suspend row
                // into memoriaaux and leaves the stored row unchanged.
                dialogosuspender(memoria,ID,titulo,telefonopas,tipo,estado,Ncontrol);
                break;
            case "agregar":
            case "agregar control":
            case "suspender":
            case "suspender control":
            case "borrar":
            case "borrar control":
            case "modificar agregado":
            case "modificar suspendido":
            case "modificar agregar":
            case "modificar agregar control":
            case "modificar suspender":
            case "modificar suspender control":
            case "modificar borrar":
            case "modificar borrar control":
                dialogo1.setTitle(R.string.titulo_dialogo_deshacer);
                dialogo1.setMessage(R.string.mensaje_dialogo_deshacer);
                dialogo1.setCancelable(true);
                    dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                            borrartareapendiente(ID,titulo,telefonopas,tipo,estado);
                            buscar_campo();
                        }
                    });
                    dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogo1, int id) {
                        }
                    });
                    dialogo1.show();
                    break;
            // For a telefono or control remoto entry, borrartelefono deletes the number from both
            // tables. borrartareapendiente then deletes from memoriaaux again, finds nothing left
            // and still shows its toast.
            case "confirmar agregar":
            case "confirmar agregar control":
            case "confirmar borrar":
            case "confirmar borrar control":
            case "confirmar suspender":
            case "confirmar suspender control":
                final AlertDialog.Builder dialogo2 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
                dialogo2.setTitle(R.string.titulo_dialogo_borrar);
                dialogo2.setMessage(R.string.mensaje_dialogo_borrar);
                dialogo2.setCancelable(true);
                dialogo2.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        Log.i("*MKJ*","Borrar de forma forzada");
                        borrartelefono(ID,titulo,telefonopas,tipo,estado,Ncontrol);
                        borrartareapendiente(ID,titulo,telefonopas,tipo,estado);
                        buscar_campo();
                    }
                });
                dialogo2.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                    }
                });
                dialogo2.show();
                break;
        }
    }

    /**
     * On confirmation, queues reactivation by inserting a pending memoriaaux row with estado
     * 'agregar' for a phone or 'agregar control' for a remote control, then reruns the search.
     * Control serials that begin with '0.0.0.0.0.' are refused with a message, and nothing is
     * inserted.
     */
    public void dialogoactivar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado){
        final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_activar);
        dialogo1.setMessage(R.string.mensaje_dialogo_activar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                if(tipo.equals("telefono")) {
                    agregaramemoria(memoriaaux, ID, titulo, telefonopas, tipo, "agregar");
                }
                // This refresh runs for every tipo, and a control that was inserted triggers a
                // second refresh below.
                buscar_campo();
                if(tipo.equals("control remoto")){
                    if (!(telefonopas.startsWith("0.0.0.0.0."))) {
                        agregaramemoria(memoriaaux, ID, titulo, telefonopas, tipo, "agregar control");
                        buscar_campo();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.control_invalido_no_agregar, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });

        dialogo1.show();
    }

    /**
     * Confirmation wrapper around suspendertelefono. donde tells it whether to update an existing
     * pending row or to insert a new one, and the search is rerun afterwards.
     */
    public void dialogosuspender(final String donde,final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol){
        final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_suspender);
        dialogo1.setMessage(R.string.mensaje_dialogo_suspender);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                suspendertelefono(donde,ID,titulo,telefonopas,tipo,estado,Ncontrol);
                buscar_campo();
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });

        dialogo1.show();
    }



    /**
     * Shows a spinner that back and outside touches cannot close, so only its two buttons close
     * it, and both cancel the timer. It then starts actualizardatos 100 ms later and every 1000 ms
     * after that. None of the arguments are used.
     */
    public void dialogo_espera_sms_buscar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol){
        Log.i("*MKJ*","dialogo de espera");
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Confirmando usuario en el módulo");
        progressDialog.setMessage("Esperando Respuesta... ");
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("*MKJ*", "Cancelado");
                timerdialogo.cancel();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.Aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                timerdialogo.cancel();
                progressDialog.dismiss();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                timerdialogo.cancel();
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
        // A new Timer is needed because the field may hold one that is already cancelled, and a
        // cancelled java.util.Timer throws IllegalStateException when asked to schedule.
        timerdialogo=new Timer();
        TimerTask actualizardatos1 = new actualizardatos();
        timerdialogo.schedule(actualizardatos1, 100, 1000);

    }

    /**
     * Returns true for any serial, so dialogobuscar treats every control remoto entry as valid.
     */
    public boolean validar_control_remoto(String telefonopas) {
          return(true);
    }

    /**
     * Confirms a search for one entry. Confirming clears busqueda, stores the searched number
     * there, resets intentos, sends the BUSCAR command and opens the wait dialog whose timer polls
     * that table. Cancelling also clears busqueda and resets intentos, so no row from an earlier
     * search remains for the timer to pick up.
     */
    public void dialogobuscar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        final AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_buscar);
        if(tipo.equals("control remoto")){
            if (validar_control_remoto(telefonopas)) {
                dialogo1.setMessage(getString(R.string.mensaje_buscar_1)+titulo+ "\"" + " serial: " + "\""+ telefonopas +getString(R.string.mensaje_buscar_2));
            } else {
                dialogo1.setMessage(R.string.mensaje_buscar_serial_invalido);
            }
        }else{
            dialogo1.setMessage(getString(R.string.mensaje_buscar_1)+titulo+ "\"" + " número: " + "\""+ telefonopas +getString(R.string.mensaje_buscar_2));
        }
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                try{
                    BasededatosSQL bd= new BasededatosSQL(getApplicationContext(),null,null,1) ;
                    SQLiteDatabase bdbuscar= bd.getWritableDatabase();
                    // Clearing first leaves the row written here as the only one this method has
                    // put in busqueda. Only numero is set; estado and Ncontrol start empty.
                    bdbuscar.delete(busqueda,null,null);
                    ContentValues registro= new ContentValues();
                    registro.put("numero",telefonopas);
                    bdbuscar.insert(busqueda,null,registro);
                    intentos=0;
                    bd.close();
                    bdbuscar.close();
                }catch (Exception e){
                    Log.e("*MKJ*","ERROR borrando buscar");
                }
                if(tipo.equals("telefono")||(tipo.equals("control remoto")&&validar_control_remoto(telefonopas))) {
                    if (tipo.equals("control remoto")) {
                        // The control form has no space between keyword and serial: serial 'AB12'
                        // gives 'BUSCAR CONTROLAB12', while phone 4125551234 gives 'BUSCAR
                        // 4125551234'. enviarSMJ then adds 'CLAVE <key> ' in front.
                        enviarSMJ(telefono, contrasena, "BUSCAR CONTROL" + telefonopas);
                    } else {
                        enviarSMJ(telefono, contrasena, "BUSCAR " + telefonopas);
                    }
                    // The wait dialog opens even when enviarSMJ did not send, for example when it
                    // asked for permissions instead.
                    dialogo_espera_sms_buscar(ID, titulo, telefonopas, tipo, estado, Ncontrol);
                }
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                try{
                    BasededatosSQL bd= new BasededatosSQL(getApplicationContext(),null,null,1) ;
                    SQLiteDatabase bdbuscar= bd.getWritableDatabase();
                    bdbuscar.delete(busqueda,null,null);
                    intentos=0;
                    bd.close();
                    bdbuscar.close();
                }catch (Exception e){
                    Log.e("*MKJ*","ERROR borrando buscar");
                }

            }
        });
        dialogo1.show();

    }

    /**
     * Builds the per-entry dialog from its layout and fills it with the given row. The dialog
     * cannot be cancelled from outside, so each button closes it itself. The add row and the
     * Guardar button are hidden here. The buttons read the current field texts; modificar also
     * compares against the original tlfin, and the ID passed onward is always Idin.
     */
    public void Dialogomultifunciones(String Idin, String Descin, String tlfin, String tipoin, String estadoin, String Numerocontrol) {
        final String Idin2=Idin;
        LayoutInflater inflaterememoria = getLayoutInflater();
        View pantalladialogo = inflaterememoria.inflate(R.layout.dialogomemoriaenbuscar, null);
        AlertDialog.Builder dialogomultifuncional = new AlertDialog.Builder(this);
        dialogomultifuncional.setView(pantalladialogo);
        dialogomultifuncional.setCancelable(false);
        final AlertDialog dialog = dialogomultifuncional.create();
        TextView titulodeldialogo = (TextView) pantalladialogo.findViewById(R.id.info_text);
        final EditText Edescripcion = (EditText) pantalladialogo.findViewById(R.id.descripcion_input);
        final EditText Etelefono = (EditText) pantalladialogo.findViewById(R.id.telefono_input);
        final EditText Etipo = (EditText) pantalladialogo.findViewById(R.id.tipo_input);
        final EditText Eestado = (EditText) pantalladialogo.findViewById(R.id.estado_input);
        final EditText Ncontrol = (EditText) pantalladialogo.findViewById(R.id.Ncontrol_input);
        final Button Guardar = (Button) pantalladialogo.findViewById(R.id.añadir_boton);
        final Button modificar = (Button) pantalladialogo.findViewById(R.id.modificar_boton);
        final Button SusAct = (Button) pantalladialogo.findViewById(R.id.Susp_Act);
        final Button borrarB = (Button) pantalladialogo.findViewById(R.id.eliminar_boton);
        final Button cancelar = (Button) pantalladialogo.findViewById(R.id.cancelar_boton);
        final Button buscarB = (Button) pantalladialogo.findViewById(R.id.buscar_boton);
        final CheckBox Tlf_o_control = (CheckBox) pantalladialogo.findViewById(R.id.checkBox);
        final LinearLayout botones_agregar = (LinearLayout) pantalladialogo.findViewById(R.id.items_agregar);
        final LinearLayout botones_editar = (LinearLayout) pantalladialogo.findViewById(R.id.items_editar);
        final LinearLayout botones_buscar = (LinearLayout) pantalladialogo.findViewById(R.id.items_buscar);
        final LinearLayout botones_aceptar = (LinearLayout) pantalladialogo.findViewById(R.id.items_aceptar);
        final LinearLayout botones_cancelar = (LinearLayout) pantalladialogo.findViewById(R.id.items_cancel);
        boolean activarcheck=true;
        Edescripcion.setVisibility(View.VISIBLE);
        Etelefono.setVisibility(View.VISIBLE);
        Guardar.setVisibility(View.VISIBLE);
        modificar.setVisibility(View.VISIBLE);
        buscarB.setVisibility(View.VISIBLE);
        SusAct.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
        Tlf_o_control.setVisibility(View.VISIBLE);
        titulodeldialogo.setText(R.string.TextViewEditaroEliminarUsuarioMemoria);
        Guardar.setVisibility(View.GONE);
        Tlf_o_control.setEnabled(false);
        botones_agregar.setVisibility(View.GONE);
        botones_editar.setVisibility(View.VISIBLE);
        botones_aceptar.setVisibility(View.VISIBLE);
        botones_buscar.setVisibility(View.VISIBLE);
        botones_cancelar.setVisibility(View.VISIBLE);


        // Every other state, such as a pending 'agregar' row, leaves the number field editable.
        if (estadoin.equals("agregado") || estadoin.equals("suspendido") || estadoin.equals("suspender") || estadoin.equals("confirmar agregar") || estadoin.equals("confirmar agregar control") || estadoin.equals("confirmar suspender") || estadoin.equals("confirmar borrar")) {
            activarcheck=false;// en estos estados no se permite editar el numero
        }
        Etelefono.setEnabled(activarcheck);

        // The checkbox is disabled above, so it only shows the stored type. modificar reads it to
        // decide whether to normalise the number.
        if (tipoin.equals("control remoto")) {
            Tlf_o_control.setChecked(true);
            Tlf_o_control.setVisibility(View.VISIBLE);
        } else {
            Tlf_o_control.setVisibility(View.INVISIBLE);
            Tlf_o_control.setChecked(false);
        }
        // The icon follows the same state test as the button text below: a busy icon to suspend an
        // added entry, an online icon to activate a suspended one, and a revert icon for every
        // other state.
        if (estadoin.equals("agregado")) {
            SusAct.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_busy, 0);
        } else {
            if (estadoin.equals("suspendido")) {
                SusAct.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_online, 0);
            } else {
                SusAct.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_revert, 0);
            }
        }
        Edescripcion.setText(Descin);
        Etelefono.setText(tlfin);
        Etipo.setText(tipoin);
        Eestado.setText(estadoin);
        Ncontrol.setText(Numerocontrol);

        Log.i("*MKJ*", "estadoin=" + estadoin);
        if (estadoin != null) {
            if (estadoin.equals("suspendido")) {
                SusAct.setVisibility(View.VISIBLE);
                SusAct.setText("Activar");
            } else if ( estadoin.equals("agregado")) {
                SusAct.setVisibility(View.VISIBLE);
                SusAct.setText("Suspender");
            } else if (estadoin.startsWith("confirmar")) {
                SusAct.setVisibility(View.VISIBLE);
                SusAct.setText("Eliminar");
            } else {// esto es en caso de que sea un estado diferente
                SusAct.setText("Deshacer");
            }
        }

        // Adds a new entry as a pending row. Phone numbers are reduced to their last ten digits
        // first, while control serials are kept as typed. A number already present in either table
        // is refused.
        Guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Tipo_input, Telefono_input, Descrip_input, Estado_input;
                if (Tlf_o_control.isChecked()) {
                    Tipo_input = "control remoto";
                    Etelefono.setHint("Serial");
                } else {
                    Tipo_input = "telefono";
                    Etelefono.setHint("Teléfono");
                }
                Descrip_input = Edescripcion.getText().toString();
                Telefono_input = Etelefono.getText().toString();

//verifico si el checkbox esta seleccionado


                if (!Tlf_o_control.isChecked()) {
                    Telefono_input = verifica_y_arreglar_numero(Telefono_input);
                    Estado_input = "agregar";
                } else {
                    Estado_input = "agregar control";
                }

                // An empty value here means an empty field or, for a phone, fewer than ten digits
                // after normalising.
                if (Telefono_input.length() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                } else {

                    boolean existeSQLaux, existeSQLmem;
                    existeSQLaux = verificarexistenciaenelSQL(memoriaaux, Telefono_input);
                    existeSQLmem = verificarexistenciaenelSQL(memoria, Telefono_input);
                    Log.i("*MKJ*", "existeSQLaux=" + existeSQLaux + " existeSQLmem=" + existeSQLmem);
                    //verifico si ya se agrego un usuario con el mismo numero
                    if (existeSQLmem || existeSQLaux) {
                        Toast.makeText(getApplicationContext(), R.string.telefono_ya_agregado, Toast.LENGTH_SHORT).show();
                        Log.d("*MKJ*", "El usuario ya esta agregado");

                    } else {
                        //no existe un usuario con el igual
                        agregaramemoria(memoriaaux, null, Descrip_input, Telefono_input, Tipo_input, Estado_input);
                        buscar_campo();
                        dialog.cancel();
                    }
                }
            }
        });
        // Saves edits as a pending 'modificar' row through modificarSQL, using the estado
        // currently shown. With the number unchanged, the aux row is updated if one exists and
        // inserted otherwise. With a new number, the edit is refused when either table already has
        // that number. Otherwise the aux row under the old number tlfin is rewritten to the new
        // one.
        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Tipo_input, Telefono_input, Descrip_input, Estado_input;
                if (Tlf_o_control.isChecked()) {
                    Log.d("*MKJ*", "Es un control remoto");
                    Tipo_input = "control remoto";
                } else {
                    Log.d("*MKJ*", "Es un Telefono");
                    Tipo_input = "telefono";
                }
                Descrip_input = Edescripcion.getText().toString();
                Telefono_input = Etelefono.getText().toString();
                Estado_input = Eestado.getText().toString();


                if (!Tlf_o_control.isChecked()) {
                    Telefono_input = verifica_y_arreglar_numero(Telefono_input);
                }

                Log.d("*MKJ*", "Botom modificar");
                boolean existeSQLmem, existeSQLaux;
                existeSQLmem = verificarexistenciaenelSQL(memoria, Telefono_input);
                existeSQLaux = verificarexistenciaenelSQL(memoriaaux, Telefono_input);

                if (Telefono_input.length() == 0) {//el teléfono es menor a 10 digitos
                    Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                } else {
                    //El número puede ser igual al anterior o no
                    if (Telefono_input.equals(tlfin)) {//los numeros son iguales
                        Log.d("*MKJ*", "los numero son iguales");
                        // Example: an 'agregado' entry saved with the same number and no pending
                        // row inserts an aux row with estado 'modificar agregado', which then
                        // hides the stored row in the list.
                        if (!existeSQLaux) {
                            modificarSQL("insertar", memoriaaux, Descrip_input, Telefono_input, Telefono_input, Tipo_input, Estado_input);
                            Log.d("*MKJ*", "insertar");
                            buscar_campo();
                        }
                        if (existeSQLaux) {
                            modificarSQL("actualizar", memoriaaux, Descrip_input, Telefono_input, Telefono_input, Tipo_input, Estado_input);
                            Log.d("*MKJ*", "actualizar");
                            buscar_campo();
                        }
                        lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                        dialog.cancel();
                    } else {
                        Log.d("*MKJ*", "los numero son diferentes");
                        if (existeSQLmem || existeSQLaux) {
                            Toast.makeText(getApplicationContext(), R.string.telefono_ya_agregado, Toast.LENGTH_SHORT).show();
                            //no se pudo cambiar
                        } else {
                            modificarSQL("actualizar", memoriaaux, Descrip_input, tlfin, Telefono_input, Tipo_input, Estado_input);
                            Log.d("*MKJ*", "actualizando");
                            buscar_campo();
                            dialog.cancel();
                        }
                    }
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                }
            }
        });
        // Reads the estado and tipo fields and dispatches: an 'agregado' entry goes straight to
        // the suspend dialog with memoria as the source, and every other state goes through
        // dialogoeagregarsuspborrar. In both cases the editor closes right away, before the user
        // answers the next dialog.
        SusAct.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String Tipo_input, Telefono_input, Descrip_input, Estado_input, Ncontrol_input;
                Log.e("*MKJ*", "entro en SusAct click");
                Descrip_input = Edescripcion.getText().toString();
                Telefono_input = Etelefono.getText().toString();
                Tipo_input = Etipo.getText().toString();
                Estado_input = Eestado.getText().toString();
                Ncontrol_input = Ncontrol.getText().toString();

                if (Telefono_input.length() == 0) {//el teléfono es menor a 10 digitos
                    Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("*MKJ*", " titulo " + Descrip_input + " tlf " + Telefono_input + " tipo " + Tipo_input + " estado " + Estado_input + " Ncontrol:" + Ncontrol_input);
                    if (Estado_input.equals("agregado")) {
                        // An empty ID is passed here. suspendertelefono does not write IDmem, so
                        // the new aux row gets its own.
                        dialogosuspender(memoria,"", Descrip_input, Telefono_input, Tipo_input, Estado_input, Ncontrol_input);
                    } else {
                        dialogoeagregarsuspborrar(Idin2, Descrip_input, Telefono_input, Tipo_input, Estado_input, Ncontrol_input);
                    }
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                    dialog.cancel();
                }
            }
        });


        // Passes the field values to dialogobuscar and closes this dialog. Only an empty number
        // field is rejected here, and no digit normalising is applied.
        buscarB.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
                String Tipo_input, Telefono_input, Descrip_input,Estado_input,Ncontrol_input;
                Log.e("*MKJ*","entro en buscar click");
                Descrip_input=Edescripcion.getText().toString();
                Telefono_input=Etelefono.getText().toString();
                Tipo_input=Etipo.getText().toString();
                Estado_input=Eestado.getText().toString();
                Ncontrol_input=Ncontrol.getText().toString();
                if (Telefono_input.length()==0){//el teléfono es menor a 10 digitos
                        Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                }else{
                    Log.d("*MKJ*","titulo "+Descrip_input+" tlf "+Telefono_input+" tipo "+Tipo_input+" estado "+Estado_input+" Ncontrol:"+Ncontrol_input);
                    dialogobuscar(Idin2,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                    dialog.cancel();
                }
            }
        });
        // Routes to dialogoeliminar, which deletes from both tables as soon as its own
        // confirmation is accepted.
        borrarB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String Tipo_input, Telefono_input, Descrip_input,Estado_input,Ncontrol_input;
                Log.e("*MKJ*","entro en borrar click");
                Descrip_input=Edescripcion.getText().toString();
                Telefono_input=Etelefono.getText().toString();
                Tipo_input=Etipo.getText().toString();
                Estado_input=Eestado.getText().toString();
                Ncontrol_input=Ncontrol.getText().toString();
                if (Telefono_input.length()==0){//el teléfono es menor a 10 digitos
                    Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                }else{
                    Log.d("*MKJ*","titulo "+Descrip_input+" tlf "+Telefono_input+" tipo "+Tipo_input+" estado "+Estado_input+" Ncontrol:"+Ncontrol_input);
                    dialogoeliminar(Idin2,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                    dialog.cancel();
                }
            }
        });


        cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                dialog.cancel();
            }
        });
        dialog.show();
    }




    /**
     * Attaches the tap and long-press handlers to the list. A tap reads the entry's row, pending
     * table first, and opens the editor with it. A long press goes straight to the state-based
     * action in suspencion_de_usuario. Both find the row only by the number shown in the list
     * item.
     */
    public void selecciondelalista(){
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pariente, View view, int posicion, long id) {
                Lista_memoria elegido= (Lista_memoria) pariente.getItemAtPosition(posicion);
                boolean existeenmemoriaaux,existeenmemoria;
                existeenmemoriaaux=consultarexistencia(memoriaaux,elegido.get_numero());
                // Checking memoriaaux first means a pending change, not the stored row, fills the
                // editor. This matches what buscar_campo lists.
                if(existeenmemoriaaux){
                    informacion=consultar(memoriaaux,elegido.get_numero());
                }else{
                    existeenmemoria=consultarexistencia(memoria,elegido.get_numero());
                    if(existeenmemoria){
                        informacion=consultar(memoria,elegido.get_numero());
                    }
                }
                Log.d("*MKJ*","informacion "+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]+" "+informacion[5]);
                Dialogomultifunciones(informacion[0],informacion[1],informacion[2],informacion[3],informacion[4],informacion[5]);
            }
        });

        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> pariente, View View, int posicion, long id) {
                Lista_memoria elegido= (Lista_memoria) pariente.getItemAtPosition(posicion);
                suspencion_de_usuario(elegido.get_numero());
                // Returning true consumes the long press, so a normal item click is not also
                // delivered.
                return(true);
            }
        });

    }

    /**
     * Click handler with the single View parameter of a click callback. It only reruns the search.
     */
    public void pul_buscar(View v) {
        buscar_campo();
    }


    /**
     * Rebuilds the list for the text in the search field, matched as a case-insensitive substring
     * of title, number, type, state or Ncontrol. An empty field leaves the current list untouched.
     * Stored rows are skipped when a pending row has the same number, so such a number is listed
     * from memoriaaux only. Many actions call this after writing, and their change shows only if
     * it matches the current search text.
     */
    public void buscar_campo(){
        Log.i("*MKJ*","se pulso buscar");
        View lienzo_de_busqueda= findViewById(R.id.pantalla_busqueda);
        EditText campo_busqueda= (EditText) findViewById(R.id.text_a_buscar);
        TextView text_ayuda= (TextView) findViewById(R.id.textodeayuda);
        String campo_a_buscar= String.valueOf(campo_busqueda.getText());
        // Both the search text and each field are upper-cased before comparing, so 'usuario'
        // matches the title 'Usuario 4'.
        campo_a_buscar = campo_a_buscar.toUpperCase();
        if(campo_a_buscar==null||campo_a_buscar.length()==0){

        }else {
          try {
                ArrayList<Lista_memoria> datos = new ArrayList<Lista_memoria>();
                boolean encontrado = false;

                BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
                SQLiteDatabase bdmemoria = admin.getWritableDatabase();
                // The inner memoriaaux lookup runs on this second handle while the cursor over
                // memoria stays open on the first.
                BasededatosSQL admin2 = new BasededatosSQL(this, null, null, 1);
                SQLiteDatabase bdmemoria2 = admin2.getWritableDatabase();
                Cursor fila;

                Log.i("*MKJ*", "campo_busqueda=" + campo_a_buscar);
                String numeroaux, estadoaux, IDmem, Tituloaux, tipoaux, Ncontrol;
                // The help text starts visible and is hidden as soon as any row is taken for
                // matching. It comes back, with the no-match message, only when nothing matched.
                text_ayuda.setVisibility(View.VISIBLE);
                BasededatosSQL memaux;
                SQLiteDatabase bdmemaux;
                Cursor filamemoria = bdmemoria.rawQuery("select * from " + memoria, null);
                while (filamemoria.moveToNext()) {
                    numeroaux = filamemoria.getString(filamemoria.getColumnIndex("numero"));
                    // On a fresh cursor, moveToNext returns true only if the query found a row, so
                    // the branch below runs only for numbers without a pending change.
                    Cursor filaaux = bdmemoria2.rawQuery("select * from " + memoriaaux + " where numero==?", new String[]{String.valueOf(numeroaux)});
                    //verifica si existe otro numero como este en modo aux
                    if (!(filaaux.moveToNext())) {
                        text_ayuda.setVisibility(View.INVISIBLE);
                        IDmem = filamemoria.getString(filamemoria.getColumnIndex("IDmem"));
                        Tituloaux = filamemoria.getString(filamemoria.getColumnIndex("titulo"));
                        numeroaux = filamemoria.getString(filamemoria.getColumnIndex("numero"));
                        tipoaux = filamemoria.getString(filamemoria.getColumnIndex("tipo"));
                        estadoaux = filamemoria.getString(filamemoria.getColumnIndex("estado"));
                        Ncontrol = filamemoria.getString(filamemoria.getColumnIndex("Ncontrol"));
                        // Ncontrol can be null, for example in rows inserted by agregaramemoria or
                        // modificarSQL. A single space lets the indexOf test below run on it.
                        if (Ncontrol == null) {
                            Ncontrol = " ";
                        }
                        // Each !(x.indexOf(s) < 0) means the field contains the search text.
                        // Example: searching '412' lists an entry with number '4125551234'.
                        if (!(Tituloaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(numeroaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(tipoaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(estadoaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(Ncontrol.toUpperCase().indexOf(campo_a_buscar) < 0)) {
                            encontrado = true;
                            // Lista_memoria takes Ncontrol as its first argument, and the adapter
                            // later shows it through get_posicion.
                            datos.add(new Lista_memoria(Ncontrol, Tituloaux, numeroaux, tipoaux, estadoaux));
                        }
                    }
                    filaaux.close();
                }
                filamemoria.close();

                memaux = new BasededatosSQL(this, null, null, 1);
                bdmemaux  = memaux.getWritableDatabase();
                fila = bdmemaux.rawQuery("select * from " + memoriaaux, null);
                while (fila.moveToNext()) {
                    text_ayuda.setVisibility(View.INVISIBLE);
                    IDmem = fila.getString(fila.getColumnIndex("IDmem"));
                    Tituloaux = fila.getString(fila.getColumnIndex("titulo"));
                    numeroaux = fila.getString(fila.getColumnIndex("numero"));
                    tipoaux = fila.getString(fila.getColumnIndex("tipo"));
                    estadoaux = fila.getString(fila.getColumnIndex("estado"));
                    Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));
                    if (Ncontrol == null) {
                        Ncontrol = " ";
                    }
                    if (!(Tituloaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(numeroaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(tipoaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(estadoaux.toUpperCase().indexOf(campo_a_buscar) < 0) || !(Ncontrol.toUpperCase().indexOf(campo_a_buscar) < 0)) {
                        encontrado = true;
                        datos.add(new Lista_memoria(Ncontrol, Tituloaux, numeroaux, tipoaux, estadoaux));
                    }
                }
                fila.close();
                bdmemoria.close();
                bdmemoria2.close();
                bdmemaux.close();
                memaux.close();

                this.lista = (ListView) findViewById(R.id.lista_de_busqueda);

                // The anonymous adapter binds each Lista_memoria to its row views. Each view is
                // set only if the row layout contains it.
                Lista_adaptador adapatador = new Lista_adaptador(this, R.layout.elementoslistabusqueda, datos) {
                    @Override
                    public void onEntrada(Object entrada, View view) {
                        ImageView selector_id_entrada = (ImageView) view.findViewById(R.id.selector);
                        TextView texto_tipo_entrada = (TextView) view.findViewById(R.id.TipoLista);
                        TextView texto_estado_entrada = (TextView) view.findViewById(R.id.EstadoLista);
                        TextView texto_posicion_entrada = (TextView) view.findViewById(R.id.IDlist);
                        TextView texto_titulo_entrada = (TextView) view.findViewById(R.id.DescripLista);
                        TextView texto_numero_entrada = (TextView) view.findViewById(R.id.SerialLista);
                        if (entrada != null) {
                            selector_id_entrada.setImageResource(R.color.fondoblanco);
                            if (texto_tipo_entrada != null)
                                texto_tipo_entrada.setText(((Lista_memoria) entrada).get_tipo());
                            if (texto_estado_entrada != null)
                                texto_estado_entrada.setText(((Lista_memoria) entrada).get_estado());
                            if (texto_posicion_entrada != null)
                                texto_posicion_entrada.setText(((Lista_memoria) entrada).get_posicion());
                            if (texto_titulo_entrada != null)
                                texto_titulo_entrada.setText(((Lista_memoria) entrada).get_titulo());
                            if (texto_numero_entrada != null)
                                texto_numero_entrada.setText(((Lista_memoria) entrada).get_numero());
                        }
                    }
                };
                // A new adapter replaces the old one, so an empty match list clears the list view.
                lista.setAdapter(adapatador);
                if(!encontrado){
                    text_ayuda.setVisibility(View.VISIBLE);
                    text_ayuda.setText("No existe ninguna coincidencia");
                }
            }catch (Exception e){
            // Any failure, such as a missing table, is only logged. Everything displayed,
            // including the list, stays as it was before the search started.
            Log.d("*MKJ*","error catch en buscar");
        }
        }
    }

    public void Crear_copia_del_smj(String address,String body){
        BasededatosSQL admin= new BasededatosSQL(getApplicationContext(),null,null,1);
        SQLiteDatabase bdmodulos= admin.getWritableDatabase();
        try {
            Cursor fila = bdmodulos.rawQuery("select Buzondemsj from modulos where seleccion='true'", null);
            if (fila.moveToFirst()) {
                if(fila.getString(fila.getColumnIndex("Buzondemsj")).equals("1")){//buzon de msj es true
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);
                    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                }
            }
            fila.close();
            bdmodulos.close();
            admin.close();
        }catch (Exception e){
            Log.e("*MKJ*","Error abriendo base de datos para buzon de msj");
            e.printStackTrace();
        }
    }

    /**
     * Sends 'CLAVE <clave> <comando>' as one text SMS to phoneNo, but only when READ_SMS,
     * RECEIVE_SMS and SEND_SMS are all granted. Otherwise it asks for the full permission set and
     * sends nothing, and nothing retries, so the user must repeat the action after granting. The
     * send result arrives later, at the receiver registered here.
     */
    public void enviarSMJ(String phoneNo, String clave,String comando){
        // This stays false, so the result text worked out in the receiver is never shown as a
        // toast.
        boolean mostrar_status=false;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS )== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)== PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,
                Manifest.permission.SEND_SMS)== PackageManager.PERMISSION_GRANTED){
            String SENT = "ENVIADO";
            String DELIVERED = "RECIBIDO";
            Intent sentIntent = new Intent(SENT);
            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent deliveryIntent = new Intent(DELIVERED);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final boolean finalMostrar_status = mostrar_status;
            // Each send registers a receiver for "ENVIADO" that stops once it has handled its
            // broadcast. The PendingIntents share request code 0 and FLAG_UPDATE_CURRENT.
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    String result ;
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            result = getString(R.string.Toast_mensaje_enviado);
                            // On success the stored copy carries 'xxxx' in place of the module
                            // key.
                            Crear_copia_del_smj(phoneNo,"CLAVE xxxx "+comando);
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
                        default:
                            result = getString(R.string.toast_error_envio_sms);
                            break;
                    }
                    if (finalMostrar_status) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    }
                    unregisterReceiver(this);
                }
            }, new IntentFilter(SENT));

            if (phoneNo.length() > 0) {
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // Only the sent PendingIntent is passed, so no delivery report is requested.
                    smsManager.sendTextMessage(phoneNo, null, "CLAVE " + clave + " " + comando, sentPI, null);
                    // This toast means only that the message was handed to SmsManager; the outcome
                    // comes later through the receiver.
                    Toast.makeText(getApplicationContext(),R.string.Toast_procesando, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),R.string.Toast_sms_intente_nuevamente,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getBaseContext(),R.string.telefono_invalido, Toast.LENGTH_LONG).show();
            }
        }else{
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

    /**
     * Returns true without changes, so the menu is shown exactly as inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return(true);
    }

    /**
     * Menu.removeItem does nothing when no item has id 1, so this affects only a menu that defines
     * that id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        menu.removeItem(1);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * configuraciones opens settings with both file extras set to empty strings. home returns to
     * Memoria and finishes this screen like the back key, but without the clear-task flag.
     * historial opens on top of this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()){
            case R.id.configuraciones:
                i=new Intent(this,Configuraciones.class);
                i.putExtra("nombrearchivo","");
                i.putExtra("direccionarchivo","");
                startActivity(i);
                return(true);
            case android.R.id.home:
                i=new Intent(this,Memoria.class);
                startActivity(i);
                finish();
                return(true);
            case R.id.historial:
                i=new Intent(this,Historial.class);
                startActivity(i);
                return(true);
            default:return(super.onOptionsItemSelected(item));
        }
    }

    /**
     * Timer task for the wait dialog. Each tick counts itself in intentos and looks in busqueda
     * for a row with estado 'recibido'. When it finds one, it reports the result, clears busqueda
     * and cancels the timer. Otherwise it shows a waiting message chosen by the number of ticks so
     * far.
     */
    class actualizardatos extends TimerTask {
        /**
         * Timer runs this on its own background thread, so the work is posted to the UI thread,
         * where the progress dialog and the list may be changed.
         */
        public void run() {
            runOnUiThread(new Runnable(){
                public void run(){
                    Log.w("*MKJ*","actualizar timer");
                    intentos++;
                    Log.i("*MKJ*","tiempo transcurrido="+intentos);
                    String numero=""; String Ncontrol="";
                    Boolean mostrar_inf=false;
                    BasededatosSQL bd= new BasededatosSQL(getApplicationContext(),null,null,1) ;
                    SQLiteDatabase bdbuscar= bd.getWritableDatabase();
                    ContentValues registro= new ContentValues();
                    String estado;
                    try{
                        // Only estado is filtered, not the number, so any 'recibido' row ends the
                        // wait.
                        Cursor fila = bdbuscar.rawQuery("select * from "+busqueda+ " where estado='recibido'" , null);
                        if (fila.moveToFirst()) {
                            estado=fila.getString(fila.getColumnIndex("estado"));
                            numero = fila.getString(fila.getColumnIndex("numero"));
                            Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));
                            mostrar_inf=estado.equals("recibido");
                            Log.i("*MKJ*","mensaje recibido:"+mostrar_inf);
                            Log.i("*MKJ*","numero:"+numero+" Ncontrol:"+Ncontrol+" estado:"+estado);
                        }

                        if(mostrar_inf){
                            // Ncontrol '0' is reported as not stored in the module, and any other
                            // value as active. Example: numero 4125551234 with Ncontrol 7 shows
                            // 'usuario: 4125551234 ACTIVO'.
                            if(Ncontrol.equals("0")){
                                Log.i("*MKJ*","Ncontrol igual a 0");
                                progressDialog.setMessage("usuario "+numero+" NO grabado");
                            }else{
                                Log.i("*MKJ*","usuario:"+numero+"Pos:"+Ncontrol);
                                progressDialog.setMessage("usuario: "+numero+" ACTIVO");
                            }

                            // The dialog stays open with the result message until the user presses
                            // one of its buttons. The list is refreshed behind it.
                            bdbuscar.delete(busqueda,null,null);
                            Log.i("*MKJ*","borrado de la base de datos");
                            bd.close();
                            bdbuscar.close();
                            fila.close();
                            timerdialogo.cancel();
                            buscar_campo();
                        }else{
                            // At one tick per second, ticks 1 to 60 show the first message, 61 to
                            // 299 the second and 300 onward the third.
                            if(intentos<=60){
                                progressDialog.setMessage(getString(R.string.mensaje_espera_1min));
                            }else if(intentos<300&&intentos>5){
                                progressDialog.setMessage(getString(R.string.mensaje_espera_5min_30_min));
                            }else{
                                progressDialog.setMessage(getString(R.string.mensaje_espera_mas_30min));
                            }
                        }
                        bd.close();
                        bdbuscar.close();
                        fila.close();
                    }catch(Exception e){
                        // Errors such as a missing busqueda table are only logged, and the timer
                        // keeps running, so the next tick tries again.
                        Log.e("*MKJ*","ERROR ACTUALIZANDO");
                        mostrar_inf=false;
                    }
                }
            });
        }
    }
}
