/*
 * Shows and edits the phones and remote controls stored for the selected module, and keeps them in
 * step with that module by SMS. Confirmed entries live in the table memoria plus Idmod, and
 * pending changes live in the same name plus "aux", keyed by numero; an aux row replaces its
 * memoria row on screen. Dialogs write pending states into aux, and aceptaryenviar moves them to
 * "confirmar" states and sends GRABAR or BORRAR batches through enviarSMJ.
 * enviar_telefonos_al_SQLmemorias and enviar_control_al_SQLmemorias apply a module command and set
 * the module's actualizar flag, which a timer polls before calling actualizar. onCreate must find
 * a selected module first.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Depends on onCreate having found a selected module: memoria, memoriaaux, Idmod, telefono and
 * contrasena stay null otherwise, and most methods splice or send them. Almost every method opens
 * its own BasededatosSQL helper and closes it before returning, so no connection or cursor is kept
 * between calls or shared between dialogs.
 */
public class Memoria extends AppCompatActivity  {
    /**
     * actualizar looks this view up again on every refresh and gives it a new adapter; the click
     * listeners set once in selecciondelalista stay on the same ListView and keep working across
     * refreshes.
     */
    public ListView lista;

    /**
     * Per-module table names, "memoria" plus Idmod and the same with "aux" appended. memoria holds
     * the entries the module has confirmed; aux holds edits and commands still waiting. Every
     * query splices these names into the SQL text, so they must be set before any database method
     * runs.
     */
    String memoria;
    String memoriaaux;
    /**
     * Copied from the selected modulos row in onCreate. telefono and contrasena are the
     * destination number and key of every enviarSMJ call; descripcion is the screen title and part
     * of the export file names.
     */
    public String Idmod;
    public String descripcion;
    public String telefono;
    public String contrasena;
    /**
     * Set to 1 while the long-press edit dialog is open. Dialogomultifunciones reads it to choose
     * edit mode, and the list adapter reads it to choose the row selector image. The modify,
     * suspend, delete and cancel buttons set it back to 0.
     */
    public int editar;
    /**
     * Set to 1 by the menu add item just before the dialog opens, which selects add mode; Guardar
     * and cancelar put it back to 0.
     */
    public int agregar;
    /**
     * Row read on long press, in consultar's column order: IDmem, titulo, numero, tipo, estado,
     * Ncontrol.
     */
    public String[] informacion;
    /**
     * Loading dialog shared by aceptaryenviar and reenviar, each of which replaces it with a new
     * instance; dialogoreenviartodo dismisses whichever instance reenviar left here.
     */
    private ProgressDialog progressDialog;
    /**
     * Refresh period in milliseconds: 10000, so the module's update flag is read every ten seconds
     * while the screen is in front.
     */
    final int  tiempodeactualizacion=10000;

    /**
     * Cancelled in onStop and replaced in onResume; a cancelled java.util.Timer can no longer
     * schedule tasks, so a new one is created each time.
     */
    Timer timer=new Timer();

    /**
     * Batch queues of numbers to send, filled by aceptaryenviar, reenviar and ReenviarPendientes
     * using the matching cont counter as the next free slot. Each holds up to 1000 entries per
     * run, and every slot is set back to null as its batch is built.
     */
    public String[] agregartlf = new String[1000];
    public String[] agregarcontrol = new String[1000];
    public String[] borrarcontrol = new String[1000];
    public String[] borrar = new String[1000];
    /**
     * Text of the batch being assembled for one SMS; set back to "" after each message and at the
     * end of each queue.
     */
    public String concatenado = "";
    /**
     * Number of filled slots in agregartlf, borrar, agregarcontrol and borrarcontrol; each counter
     * is zeroed once its queue has been sent.
     */
    int contagregar = 0;
    int contborrar = 0;
    int contagregarcontrol = 0;
    int contborrarcontrol = 0;

    //.........................................manejo de permisos.............................................
    public void alerta_de_permisos_sms() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //¡Advertencia!
        builder.setMessage(R.string.sin_permisos);
        builder.setPositiveButton("OK",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown by onRequestPermissionsResult, compartir, escribir_archivo and the export and share
     * methods when storage access is missing.
     */
    public void alerta_de_permisos_storage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //¡Advertencia!
        builder.setMessage(R.string.sin_permisos_alamacenamiento);
        builder.setPositiveButton("OK",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown by onRequestPermissionsResult when READ_PHONE_STATE is denied.
     */
    public void alerta_de_permisos_tlf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //¡Advertencia!
        builder.setMessage(R.string.sin_permisos_sms);
        builder.setPositiveButton("OK",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Goes through every returned permission and, for each denied one, shows the alert of its
     * group: SMS, storage or phone state. The request code is only logged, so the different codes
     * used in SolicitarPermisos do not change the outcome. A permission name not in the cases
     * reaches default, where none of the name tests can match, so all three alerts open and the
     * method returns without looking at the remaining results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cada permiso listado se revisa: sus ramas siguen con el siguiente
        for (int i = 0; i < grantResults.length; i++) {
            Log.d("*MKJ*", "requestCode=" + requestCode);
            Log.d("*MKJ*", "permissions=" + permissions[i]);
            Log.d("*MKJ*", "grantResults=" + grantResults[i]);
            switch(permissions[i]) {
                case Manifest.permission.RECEIVE_SMS:
                case Manifest.permission.SEND_SMS:
                case Manifest.permission.READ_SMS:
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    break;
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
                    if (grantResults.length > 0 && (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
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
     * Requests one permission group chosen by Modulos.permiso; below API 23 it does nothing, since
     * those versions grant manifest permissions at install. The request is asynchronous: the call
     * returns at once and the answer later reaches onRequestPermissionsResult, so a permission
     * check made right after this call still sees the state from before the prompt.
     */
    public void SolicitarPermisos(Modulos.permiso permisode) {
        Log.d("*MKJ*", "permisode=" + permisode);
        if (Build.VERSION.SDK_INT >= 23) {
            switch (permisode) {
                case TODO:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1234);
                    break;
                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 0);
                    break;
                case SMS_SEND:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
                    break;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 0);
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

    /**
     * Stops the refresh polling while the screen is not visible; onResume builds a new timer on
     * the way back.
     */
    @Override
    protected void onStop() {
        super.onStop();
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

    /**
     * Schedules a fresh actualizarpantalla on a new Timer, because the previous one was cancelled
     * in onStop and cannot be reused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        timer = new Timer();
        TimerTask actualizarpantalla = new actualizarpantalla();
        timer.schedule(actualizarpantalla, 500, tiempodeactualizacion);//para que primero tarde 500 ms en ingresar y luego se repita el proceso cada tiempodeactualizacion ms

    }

    /**
     * Runs after onCreate and on every return to this screen. When no modulos row has seleccion
     * 'true' it opens Modulos so one can be created or chosen; this activity is not finished
     * there. The cursor, database and helper are closed on both paths.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //Revisar si existe el modulo
        BasededatosSQL Modulos1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = Modulos1.getWritableDatabase();
        ContentValues registro = new ContentValues();
        Cursor fila;
        fila = bdmodulos.rawQuery("select * from modulos where seleccion='true'", null);
        if (!fila.moveToFirst())
        {
            bdmodulos.close();

            Modulos1.close();
            fila.close();

            Log.e("*MKJ*","no existe ningun modulo");
            //Hay que redireccionar a donde se crean los modulos
            Intent i = new Intent(this,Modulos.class);
            startActivity(i);
        }
        fila.close();
        bdmodulos.close();

        Modulos1.close();

    }

    /**
     * Back does not simply pop this screen: it brings Modulos forward with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing Modulos instance, and
     * finishes this one. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, Modulos.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Loads the selected module, derives the two table names, creates the tables if they are
     * missing and wires the list and buttons. Without a selected module it shows a toast and
     * returns before any listener is set, and onStart then opens Modulos.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memoria);
        lista = (ListView) findViewById(R.id.lista_de_memoria);

        //Cargar datos del modulo a partir de la base de datos
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        Cursor fila;
        fila = bdmodulos.rawQuery("select * from modulos where seleccion='true'", null);
        // Only the first row with seleccion 'true' is used; any further selected rows are ignored
        // here.
        if (fila.moveToFirst())
        {

            Idmod = fila.getString(fila.getColumnIndex("IDmod"));
            descripcion = fila.getString(fila.getColumnIndex("descripcion"));
            telefono = fila.getString(fila.getColumnIndex("telefono"));
            contrasena = fila.getString(fila.getColumnIndex("clave"));

            // For IDmod "12" this gives memoria12 and memoria12aux, so each module keeps its own
            // pair of tables in the same database.
            memoria = "memoria" + Idmod;
            memoriaaux = "memoria" + Idmod + "aux";

            // Both tables are created with the same columns so rows can be copied between them
            // field by field. IDmem is AUTOINCREMENT, which makes SQLite keep its last value in
            // sqlite_sequence; agregaramemoria reads that value for default titles.
            bdmodulos.execSQL("create table if not exists " + memoria + "(IDmem integer primary key AUTOINCREMENT ," +
                    "titulo text no null," +
                    "numero text no null," +
                    "tipo text  no null," +
                    "estado INTEGER no null)");



            bdmodulos.execSQL("create table if not exists " + memoriaaux + "(IDmem integer primary key AUTOINCREMENT," +
                    "titulo text no null," +
                    "numero text no null," +
                    "tipo text  no null," +
                    "estado INTEGER no null)");
        }
        else
        {
            // On this path memoria and memoriaaux stay null, so there are no tables to read or
            // show: onCreate stops here and onStart opens Modulos.
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
            fila.close();
            bdmodulos.close();
            admin.close();
            return;
        }

        editar=0;

        //verificar que existan los datos

        Cursor fila1;
        // When aux has no rows, respaldo_SQL_mem_A_aux is run; it writes each memoria row over the
        // aux row that has the same IDmem.
        fila1 = bdmodulos.rawQuery("select * from " + memoriaaux , null);
        if (!fila1.moveToFirst()) {
            //respaldar SQL
            respaldo_SQL_mem_A_aux();
        }

        // Helper, database and cursors are closed here before selecciondelalista and actualizar
        // run, since each of those opens its own connection.
        admin.close();
        bdmodulos.close();
        fila.close();
        fila1.close();

        // actualizar and the two button setups look up views of the layout set above. actualizar
        // fills the list, the counters and the visibility of the two send buttons, and the setups
        // then attach their click handlers.
        selecciondelalista();
        setTitle(descripcion);
        actualizar();
        configurarBotonReenviarPendientes();
        configurarBotonAceptarYEnviar();


    }

    /**
     * Sets both list listeners. A tap hands the row's number to suspencion_de_usuario, which opens
     * the confirmation dialog fitting its state; a long press sets editar and opens the full edit
     * dialog with the row's stored data.
     */
    public void selecciondelalista() {
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pariente, View view, int posicion, long id) {
                Lista_memoria elegido = (Lista_memoria) pariente.getItemAtPosition(posicion);

                // actualizar runs right after the dialog opens, before the user answers; the
                // confirm handlers of those dialogs refresh again once they have changed data.
                suspencion_de_usuario(elegido.get_numero());
                actualizar();

            }
        });

        //Manten presionado
        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> pariente, View view, int posicion, long id) {

                editar=1;
                Lista_memoria elegido = (Lista_memoria) pariente.getItemAtPosition(posicion);
                // The aux row is tried first so that the pending change, not the confirmed memoria
                // row, is what gets edited. consultar returns all six fields when it finds the
                // row, and the dialog call below reads indexes 0 to 5.
                if(consultarexistencia(memoriaaux, elegido.get_numero()))
                {
                    informacion = consultar(memoriaaux, elegido.get_numero());
                }else if(consultarexistencia(memoria,elegido.get_numero()))
                {
                    informacion=consultar(memoria,elegido.get_numero());
                }
                Log.d("*MKJ*", "informacion " + informacion[0] +" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]+" "+informacion[5]);
                Dialogomultifunciones (informacion[0], informacion[1], informacion[2], informacion[3], informacion[4], informacion[5]);
                return true;
            }
        });
    }

    /**
     * Tap handler: chooses a confirmation dialog from the entry's state. An aux row takes
     * precedence over the memoria row. From aux, pending, "modificar ..." and "confirmar ..."
     * states open their dialog, and any other state only shows the pending-changes toast. From
     * memoria, "agregado" offers suspend and "suspendido" offers activate; any other state shows
     * the same toast. elegido is the entry's number, by which both tables are read.
     */
    public void suspencion_de_usuario(String elegido)
    {
        Log.i("*MKJ*","suspencion_de_usuario( elegido:" +elegido+ ")");
        // Each existence check opens and closes its own connection; the helper opened below is a
        // separate one used for the detailed read.
        boolean existeenmemoria = consultarexistencia(memoria, elegido);
        boolean existeenmemoriaaux = consultarexistencia(memoriaaux, elegido);

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila;

        if(existeenmemoriaaux)
        {   fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado,Ncontrol from " + memoriaaux+" where numero=?", new String[]{elegido});
            if(fila.moveToFirst())
            {   String estadomemoriaaux =fila.getString(4);
                    String id= fila.getString(0);
                    String titulo=fila.getString(1);
                    String numero=fila.getString(2);
                    String tipo=fila.getString(3);
                    String estado =fila.getString(4);
                    String Ncontrol =fila.getString(5);
                        // Both groups call dialogoeagregarsuspborrar, which routes again by state:
                        // plain and modificar states end in the undo dialog, confirmar states in
                        // the local delete dialog. States missing from both groups, such as
                        // "modificar borrar" or "modificar suspender control", fall to default and
                        // only show the pending-changes toast.
                        switch(estadomemoriaaux)
                        {
                            case "agregar":
                            case "agregar control":
                            case "borrar":
                            case "borrar control":
                            case "suspender":
                            case "suspender control":

                            case "modificar agregar":
                            case "modificar agregado":
                            case "modificar agregar control":
                            case "modificar suspendido":
                            case "modificar suspender":

                                    admin.close();
                                    bdmemoria.close();
                                    fila.close();
                                dialogoeagregarsuspborrar(id,titulo,numero,tipo, estado,Ncontrol);
                                break;
                            case "confirmar agregar":
                            case "confirmar agregar control":
                            case "confirmar borrar":
                            case "confirmar borrar control":
                            case "confirmar suspender":
                            case "confirmar suspender control":
                                admin.close();
                                bdmemoria.close();
                                fila.close();
                                dialogoeagregarsuspborrar(id,titulo,numero,tipo, estado,Ncontrol);
                                break;

                            default:
                                      admin.close();
                                    bdmemoria.close();
                                    fila.close();
                                Toast.makeText(getApplicationContext(), R.string.Toast_modificaciones_pendientes, Toast.LENGTH_LONG).show();
                                break;


                        }



            }


        }else if(existeenmemoria) {         //si existe en el SQL principal (memoria)
                    Log.i("*MKJ*","paso por aqui");
                    // Reached only when aux has no row for the number, so the confirmed state
                    // alone decides: agregado offers suspend, suspendido offers reactivation, and
                    // anything else shows the pending-changes toast.
                    fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado,Ncontrol from " + memoria +" where numero=?", new String[]{elegido});
                    if(fila.moveToFirst())
                    {   String estadomemoria =fila.getString(4);
                        String id= fila.getString(0);
                        String titulo=fila.getString(1);
                        String numero=fila.getString(2);
                        String tipo=fila.getString(3);
                        String estado =fila.getString(4);
                        String Ncontrol =fila.getString(5);
                        switch(estadomemoria)
                        {
                            case "agregado":
                                admin.close();
                                bdmemoria.close();
                                fila.close();
                                // dialogosuspender gets memoria as donde, which makes
                                // suspendertelefono insert a new aux row rather than update one.
                                dialogosuspender(memoria,id,titulo,numero,tipo,estado,Ncontrol);
                                break;
                            case "suspendido":
                                dialogoactivar(id,titulo,numero,tipo,estado);
                                break;

                            default:
                                Toast.makeText(getApplicationContext(), R.string.Toast_modificaciones_pendientes, Toast.LENGTH_LONG).show();
                                break;
                        }

                    }
                    fila.close();
            }

        admin.close();
        bdmemoria.close();
    }

    /**
     * Returns IDmem, titulo, numero, tipo, estado and Ncontrol of the first row in donde whose
     * numero matches, or four empty strings when there is none. donde is spliced into the SQL and
     * must be one of the two table names; Numero is bound as a parameter.
     */
    public String[] consultar(String donde,String Numero)
    {
        String[] info;

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila;
        fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado,Ncontrol from "+donde+ " where numero=?", new String[]{Numero});
       if(fila.moveToFirst()){
           info = new String[]{fila.getString(0), fila.getString(1), fila.getString(2), fila.getString(3), fila.getString(4), fila.getString(5)};
       }
       else{
           info = new String[]{"","","",""};
       }


        admin.close();
        bdmemoria.close();
        fila.close();
        return info;
    }

    /**
     * True when donde has at least one row with this numero. The table name is spliced into the
     * SQL text, the number bound as a parameter; the result is boxed.
     */
    public Boolean consultarexistencia(String donde,String Numero)
    {

        Boolean existencia;

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila;
        fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from "+donde+ " where numero=?", new String[]{Numero});
       if(fila.moveToFirst()){

           Log.d("*MKJ*"," ENCONTRO EN "+donde);
            existencia=true;
       }
        else{
           Log.d("*MKJ*","NO ENCONTRO la seleccion en "+donde);

            existencia=false;
        }

        admin.close();
        bdmemoria.close();
        fila.close();
        return existencia;
    }

    /**
     * Writes an edit into donde with a "modificar" state derived from estadoin, so the row keeps
     * what it was before the edit; guardarmodificaciones later turns it back into a plain state or
     * applies it to memoria. titulo, numero and tipo come from the dialog. The list is redrawn
     * afterwards.
     */
    public void modificarSQL( String accion,String donde , String descriin,String tlfin, String tlfout,String tipoin,String estadoin)
    {
        int verificacion;
        //tlfin:tlf antes de las modificaciones
        //tlfout:tlf despues de las modificaciones

        BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro = new ContentValues();

        registro.put("titulo", descriin);

        registro.put("estado", estadoin);
        registro.put("numero", tlfout);
        registro.put("tipo", tipoin);
        // Two steps map the current state to its modificar form: "agregado" gives code 0 and
        // "modificar agregado", "suspender control" gives 4 and "modificar suspender control". A
        // state not listed, such as one already starting with "modificar", gives -1 and keeps
        // estadoin as written above.
        switch(estadoin)
        {
            case "agregar":
                verificacion=1;
                break;
            case "agregar control":
                verificacion=2;
                break;
            case "borrar":
                verificacion=6;
                break;
            case "borrar control":
                verificacion=7;
                break;
            case "suspender":
                verificacion=3;
                break;
            case "suspender control":
                verificacion=4;
                break;
            case "agregado":
                verificacion=0;
                break;
            case "suspendido":
               verificacion=5;
                break;
            default:
                verificacion=-1;
                break;
        }
        switch(verificacion)
        {
            case 0: registro.put("estado", "modificar agregado");
                    break;
            case 1: registro.put("estado", "modificar agregar");
                    break;
            case 2: registro.put("estado", "modificar agregar control");
                    break;
            case 3: registro.put("estado", "modificar suspender");
                    break;
            case 4: registro.put("estado", "modificar suspender control");
                    break;
            case 5: registro.put("estado", "modificar suspendido");
                    break;
            case 6: registro.put("estado", "modificar borrar");
                    break;
            case 7: registro.put("estado", "modificar borrar control");
                    break;
            default:
                    break;
        }

        // accion decides the write: "insertar" adds a new row, "actualizar" updates the row whose
        // numero is tlfin, which is how a number changes from tlfin to tlfout. Any other accion
        // writes nothing, though the list is still redrawn.
        if (accion.equals("insertar")) {
            bdmemoria.insert(donde, null, registro);
            Log.d("*MKJ*", "Se insertaron los datos");

        }

        if (accion.equals("actualizar")) {

            bdmemoria.update(donde, registro, "numero=?", new String[]{tlfin});
            Toast.makeText(this, "Se modificaron los datos", Toast.LENGTH_SHORT).show();
            Log.d("*MKJ*", " se modificaron los datos");

        }

        // actualizar opens its own helpers, so it can run before this one is closed.
        actualizar();

        db1.close();
        bdmemoria.close();

    }

    /**
     * Builds one dialog for both adding and editing from the dialogomemoria layout; the editar and
     * agregar fields, not the arguments, choose which button rows appear. The arguments fill the
     * fields, and every button handler reads the fields back, so what the user typed is what gets
     * saved. Idin only travels to the suspend, undo and delete dialogs. From the menu all
     * arguments are null.
     */
    public void Dialogomultifunciones (String Idin,String Descin, String tlfin, String tipoin, String estadoin, String Numerocontrol)
    {
        //creamos la instancia del layout personalizado
        View pantalladialogo = getLayoutInflater().inflate(R.layout.dialogomemoria, null);

        //creamos la instancia del cuadro de dialogo
        AlertDialog.Builder dialogomultifuncional = new AlertDialog.Builder(this);

        //seteamos lo que sera el layout personalizado
        dialogomultifuncional.setView(pantalladialogo);


        //evitamos que la ventana se cierre automaticamente
        dialogomultifuncional.setCancelable(false);

        // Not cancelable by back or by touching outside; each handler that finishes its work calls
        // dialog.cancel() itself, so the dialog stays open after a rejected entry for correction.
        final AlertDialog dialog = dialogomultifuncional.create();


        TextView titulodeldialogo= (TextView)pantalladialogo.findViewById(R.id.info_text);
        final EditText Edescripcion, Etelefono,Etipo,Eestado, Ncontrol;
        final Button Guardar, modificar, SusAct,borrarB,cancelar;
        final CheckBox  Tlf_o_control;
        final LinearLayout botones_agregar, botones_editar,botones_aceptar,botones_cancelar;


        Edescripcion = (EditText)pantalladialogo.findViewById(R.id.descripcion_input);
        Etelefono = (EditText)pantalladialogo.findViewById(R.id.telefono_input);
        Etipo = (EditText)pantalladialogo.findViewById(R.id.tipo_input);
        Eestado = (EditText)pantalladialogo.findViewById(R.id.estado_input);
        Ncontrol= (EditText)pantalladialogo.findViewById(R.id.Ncontrol_input);
        Guardar = (Button) pantalladialogo.findViewById(R.id.añadir_boton);
        modificar = (Button) pantalladialogo.findViewById(R.id.modificar_boton);
        SusAct = (Button) pantalladialogo.findViewById(R.id.Susp_Act);
        borrarB=(Button) pantalladialogo.findViewById(R.id.eliminar_boton);
        cancelar = (Button) pantalladialogo.findViewById(R.id.cancelar_boton);
        Tlf_o_control = (CheckBox)pantalladialogo.findViewById(R.id.checkBox);
        botones_agregar = (LinearLayout)pantalladialogo.findViewById(R.id.items_agregar);
        botones_editar = (LinearLayout)pantalladialogo.findViewById(R.id.items_editar);
        botones_aceptar = (LinearLayout)pantalladialogo.findViewById(R.id.items_aceptar);
        botones_cancelar= (LinearLayout)pantalladialogo.findViewById(R.id.items_cancel);


        // Everything starts visible; the editar and agregar blocks below hide what their mode does
        // not use.
        Edescripcion.setVisibility(View.VISIBLE);
        Etelefono.setVisibility(View.VISIBLE);
        Guardar.setVisibility(View.VISIBLE);
        modificar.setVisibility(View.VISIBLE);
        SusAct.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
        Tlf_o_control.setVisibility(View.VISIBLE);

        if(editar==1)
        {
            titulodeldialogo.setText(R.string.TextViewEditaroEliminarUsuarioMemoria);
            Guardar.setVisibility(View.GONE);
            // In edit mode the entry cannot be switched between phone and control.
            Tlf_o_control.setEnabled(false);


            botones_agregar.setVisibility(View.GONE);
            botones_editar.setVisibility(View.VISIBLE);
            botones_aceptar.setVisibility(View.VISIBLE);
            botones_cancelar.setVisibility(View.VISIBLE);



            // Locks the number field for the listed states: "agregado", "suspendido", "suspender"
            // and the listed confirmar states are locked, while for instance "agregar" or
            // "modificar agregar" stay editable, so a pending add can still get a corrected
            // number.
            Etelefono.setEnabled(!(  (estadoin.equals("agregado"))
                                ||(estadoin.equals("suspendido"))
                                ||(estadoin.equals("suspender"))
                                ||(estadoin.equals("confirmar agregar"))
                                ||(estadoin.equals("confirmar agregar control"))
                                ||(estadoin.equals("confirmar suspender"))
                                ||(estadoin.equals("confirmar borrar"))
                                ));
            // The checkbox is ticked and shown only for a control; for a phone it is hidden,
            // keeping its space, and unticked, so the save handlers treat the entry as a phone.
            if(tipoin.equals("control remoto"))
            {
                Tlf_o_control.setChecked(true);
                Tlf_o_control.setVisibility(View.VISIBLE);
            }
            else
            {
                Tlf_o_control.setVisibility(View.INVISIBLE);
                Tlf_o_control.setChecked(false);
            }

            // The SusAct icon follows the state: busy for agregado, which suspends; online for
            // suspendido, which reactivates; revert for every pending state.
            if(estadoin.equals("agregado"))
            { SusAct.setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.presence_busy,0);}
            else if(estadoin.equals("suspendido"))
            { SusAct.setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.presence_online,0);}
            else
            { SusAct.setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.ic_menu_revert,0);}

        }

        // Add mode shows only the add and cancel rows and lets the user choose phone or control;
        // if both flags were 1, this block runs after the edit block and its settings win.
        if(agregar==1)
        {
            titulodeldialogo.setText(R.string.TextViewAñadirUsuarioMemoria);

            botones_agregar.setVisibility(View.VISIBLE);
            botones_editar.setVisibility(View.GONE);
            botones_aceptar.setVisibility(View.GONE);
            botones_cancelar.setVisibility(View.VISIBLE);

            Tlf_o_control.setEnabled(true);
        }

                    Edescripcion.setText(Descin);
                    Etelefono.setText(tlfin);
                    Etipo.setText(tipoin);
                    Eestado.setText(estadoin);
                    Ncontrol.setText(Numerocontrol);
                    //mostrar botones
                    Log.i("*MKJ*","Dialogomultifunciones()");
                    Log.i("*MKJ*","estadoin="+estadoin);
                    // estadoin is null when the dialog comes from the menu, so the SusAct label is
                    // left as the layout has it. Otherwise the label names what SusAct will do:
                    // Activar, Suspender, Eliminar for confirmar states, and Deshacer for the
                    // rest.
                    if(estadoin!=null)
                    {
                        if(estadoin.equals("suspendido"))
                        {

                            SusAct.setVisibility(View.VISIBLE);
                            SusAct.setText("Activar");
                        }
                        else if(estadoin.equals("agregado"))
                        {

                            SusAct.setVisibility(View.VISIBLE);
                            SusAct.setText("Suspender");
                        }
                         else if(estadoin.startsWith("confirmar")) {
                            SusAct.setVisibility(View.VISIBLE);
                            SusAct.setText("Eliminar");

                        }
                        else {

                            SusAct.setText("Deshacer");
                        }

                    }

                    //crear eventos click
                    //Guardar el los datos
                    Guardar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {

                            String Tipo_input, Descrip_input, Telefono_input, Estado_input;


                            if (Tlf_o_control.isChecked() == true) {
                                Tipo_input = "control remoto";
                                Etelefono.setHint("Serial");

                            } else {
                                Tipo_input = "telefono";
                                Etelefono.setHint("Teléfono");
                            }
                            Descrip_input = Edescripcion.getText().toString();
                            Telefono_input = Etelefono.getText().toString();
                                //cuando se agrega


                                if(Tlf_o_control.isChecked()==false)
                                {   Telefono_input = Memoria.this.verifica_y_arreglar_numero(Telefono_input);
                                    Estado_input="agregar";
                                }
                                else
                                {
                                    Estado_input="agregar control";
                                }


                                //Validando



                                if ((Telefono_input.length()!=0)){
                                    boolean existeSQLaux = verificarexistenciaenelSQL(memoriaaux, Telefono_input);
                                    boolean existeSQLmem = verificarexistenciaenelSQL(memoria, Telefono_input);
                                    Log.i("*MKJ*","existeSQLaux="+existeSQLaux +" existeSQLmem="+existeSQLmem);
                                    if( (existeSQLmem==false) && (existeSQLaux==false)) {
                                        // The null ID leaves IDmem to SQLite; the state "agregar"
                                        // or "agregar control" makes the Aceptar y enviar button
                                        // appear on the next refresh.
                                        agregaramemoria(memoriaaux, null, Descrip_input, Telefono_input, Tipo_input,Estado_input);

                                        agregar=0;
                                        dialog.cancel();
                                    } else {
                                        agregar=0;
                                        editar=0;
                                         Toast.makeText(getApplicationContext(), R.string.telefono_ya_agregado, Toast.LENGTH_SHORT).show();
                                        Log.d("*MKJ*", "El usuario ya esta agregado");
                                    }

                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                                }

                        }
                    });

                    //agregar funcion disparadora al boton Modificar
                    modificar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {

                            String Tipo_input, Descrip_input, Telefono_input, Estado_input;

                            if (Tlf_o_control.isChecked() == true) {
                                Tipo_input = "control remoto";
                                Log.d("*MKJ*", "Es un control remoto");
                            } else {
                                Tipo_input = "telefono";
                                Log.d("*MKJ*", "Es un Telefono");
                            }
                            Descrip_input = Edescripcion.getText().toString();
                            Telefono_input = Etelefono.getText().toString();
                            Estado_input = Eestado.getText().toString();
                            if(Tlf_o_control.isChecked()==false)
                            {
                                Telefono_input = Memoria.this.verifica_y_arreglar_numero(Telefono_input);
                            }
                            Log.d("*MKJ*", "Botom modificar");
                            boolean existeSQLmem = verificarexistenciaenelSQL(memoria, Telefono_input);
                            boolean existeSQLaux= verificarexistenciaenelSQL(memoriaaux, Telefono_input);
                            //Modificando
                            // An empty number (a phone of fewer than 10 digits comes back "") is
                            // refused, as when adding, so the entry's number is never blanked.
                            if(
                                    ((Telefono_input.length() != 0))
                                 )
                            {


                                        if (Telefono_input.equals(tlfin)) {//mismo numero
                                            //Si es modificacion del mismo numero

                                                Log.d("*MKJ*", "los numero son iguales");

                                                // First edit of a confirmed entry: a new aux row is
                                                // inserted, so memoria keeps the confirmed values
                                                // and the list shows the aux row in its place until
                                                // guardarmodificaciones applies the edit.
                                                if (existeSQLaux == false) {//nunca se a modificado

                                                    modificarSQL("insertar", memoriaaux, Descrip_input, Telefono_input, Telefono_input, Tipo_input, Estado_input);
                                                    Log.d("*MKJ*", "insertar");

                                                }
                                                // The entry already has a pending row: it is updated
                                                // in place, matched by its number.
                                                if (existeSQLaux == true) {//ya se a modificado inicialmente
                                                    modificarSQL("actualizar", memoriaaux, Descrip_input, Telefono_input, Telefono_input, Tipo_input, Estado_input);
                                                    Log.d("*MKJ*", "actualizar");
                                                }
                                                editar=0;
                                                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                                                dialog.cancel();

                                        } else {               //diferentes numeros
                                            //Si es modificacion a un numero diferente
                                            Log.d("*MKJ*", "los numero son diferentes");

                                            if ((existeSQLmem == false) && (existeSQLaux == false)) {
                                                // tlfin selects the aux row and Telefono_input is
                                                // the number written into it, so the pending entry
                                                // moves to the new number.
                                                modificarSQL("actualizar", memoriaaux, Descrip_input, tlfin, Telefono_input, Tipo_input, Estado_input);
                                                Log.d("*MKJ*", "actualizando");

                                                dialog.cancel();

                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.numero_ya_resgistrado, Toast.LENGTH_SHORT).show();

                                            }


                                        }
                                editar=0;
                                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));


                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                            }


                        }
                    });
                    //agregar funcion disparadora al boton SusAct
                    SusAct.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            Log.e("*MKJ*","entro en SusAct click");
                            String Tipo_input, Descrip_input, Telefono_input, Estado_input,Ncontrol_input;

                            Descrip_input = Edescripcion.getText().toString();
                            Telefono_input = Etelefono.getText().toString();
                            Tipo_input = Etipo.getText().toString();
                            Estado_input = Eestado.getText().toString();
                            Ncontrol_input = Ncontrol.getText().toString();

                            if ((Telefono_input.length()!=0)) {
                                Log.d("*MKJ*", " titulo " + Descrip_input + " tlf " + Telefono_input + " tipo " + Tipo_input + " estado " + Estado_input+" Ncontrol:"+Ncontrol_input);
                                // The empty ID is harmless here: suspendertelefono does not write
                                // IDmem, so the new aux row gets its own.
                                if(Estado_input.equals("agregado")) {
                                    dialogosuspender(memoria,"", Descrip_input, Telefono_input, Tipo_input, Estado_input,Ncontrol_input);
                                }
                                else{
                                        dialogoeagregarsuspborrar(Idin,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                                    }
                                editar=0;
                                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                                dialog.cancel();

                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                            }


                        }
                    });

            //agregar funcion disparadora al boton borrar
            borrarB.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View arg0) {
                    Log.e("*MKJ*","entro en borrar click");
                    String Tipo_input, Descrip_input, Telefono_input, Estado_input,Ncontrol_input;

                    Descrip_input = Edescripcion.getText().toString();
                    Telefono_input = Etelefono.getText().toString();
                    Tipo_input = Etipo.getText().toString();
                    Estado_input = Eestado.getText().toString();
                    Ncontrol_input = Ncontrol.getText().toString();



                    if ((Telefono_input.length()!=0)) {
                        Log.d("*MKJ*", "titulo " + Descrip_input + " tlf " + Telefono_input + " tipo " + Tipo_input + " estado " + Estado_input+" Ncontrol:"+Ncontrol_input);
                        switch(Estado_input)
                        {
                            case "agregar":
                            case "modificar agregar":
                            case "agregar control":
                            case "modificar agregar control":
                                    dialogodeshacer(Idin,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                                    break;
                            case "agregado":
                            case "modificar agregado":
                            case "confirmar agregar":
                            case "confirmar agregar control":
                            case "suspender":
                            case "modificar suspender":
                            case "confirmar suspender":
                            case "confirmar suspender control":
                            case "suspender control":
                            case "modificar suspender control":
                            case "suspendido":
                            case "modificar suspendido":
                            case "borrar control":
                            case "borrar":
                                    dialogoborrar(Idin,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                                    break;

                            default:
                                dialogoeliminar(Idin,Descrip_input,Telefono_input,Tipo_input,Estado_input,Ncontrol_input);
                                break;
                        }

                        editar=0;
                        lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                        dialog.cancel();

                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), R.string.numero_menor_a_10_digitos, Toast.LENGTH_SHORT).show();
                    }


                }
            });

                    //agregar funcion disparadora al boton cancelar
            cancelar.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {

                            agregar=0;
                            editar=0;
                            lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                            actualizar();
                            dialog.cancel();
                        }
                    });

                    dialog.show();
        }

    /**
     * Confirming marks the number with borrar or borrar control in aux through borrartelefono; the
     * module is told only by the next Aceptar y enviar.
     */
    public void dialogoborrar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);

        dialogo1.setTitle(R.string.titulo_dialogo_borrar);
        dialogo1.setMessage(R.string.mensaje_dialogo_borrar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                Log.i("*MKJ*","Borrar de forma forzada");
                borrartelefono(ID,titulo, telefonopas,tipo,estado,Ncontrol);

            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Local removal only: confirming deletes the number from memoria and aux, and no command is
     * sent to the module.
     */
    public void dialogoeliminar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_eliminar);
        dialogo1.setMessage(R.string.mensaje_dialogo_eliminar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                borrartelefonosinconfirmacion(ID,titulo, telefonopas,tipo,estado,Ncontrol);

            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Routes a confirmation by state: pending adds, suspends and deletes, plain or modificar, go
     * to the undo dialog; confirmar states go to local removal; suspendido goes to activation and
     * agregado to suspension. Any other state opens nothing.
     */
    public void dialogoeagregarsuspborrar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
        switch(estado)
        {
            case "modificar agregado":
            case "modificar agregar":
            case "modificar agregar control":
            case "agregar":
            case "agregar control":
                dialogodeshacer(ID,titulo, telefonopas,tipo,estado,Ncontrol);
                break;


            case "confirmar agregar":
            case "confirmar agregar control":
            case "confirmar borrar":
            case "confirmar borrar control":
            case "confirmar suspender":
            case "confirmar suspender control":
                dialogoeliminar(ID,titulo,telefonopas,tipo,estado,Ncontrol);
                break;

            case "modificar suspender":
            case "modificar suspender control":
            case "modificar suspendido":
            case "suspender":
            case "suspender control":
                dialogodeshacer(ID,titulo, telefonopas,tipo,estado,Ncontrol);
                break;


            case "modificar borrar":
            case "modificar borrar control":
            case "borrar":
            case "borrar control":
                dialogodeshacer(ID,titulo, telefonopas,tipo,estado,Ncontrol);
                break;



            case "suspendido":
                dialogoactivar(ID,titulo, telefonopas,tipo,estado);
                break;
            case "agregado":
                dialogosuspender(memoria,ID, titulo, telefonopas, tipo, estado,Ncontrol);
                break;



        }

    }

    /**
     * Confirming deletes the number's aux row, so the list falls back to the memoria row, or drops
     * the entry if memoria has none.
     */
    public void dialogodeshacer(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado, final String Ncontrol)
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_deshacer);
        dialogo1.setMessage(R.string.mensaje_dialogo_deshacer);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                borrartareapendiente(ID,titulo, telefonopas,tipo,estado);

            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Reactivation is queued as a new aux row with "agregar" or "agregar control" and is sent by
     * the next Aceptar y enviar. Controls whose number starts with "0.0.0.0.0.", the prefix
     * enviar_control_al_SQLmemorias gives to controls stored without a serial, are refused with a
     * toast. A type other than the two known ones writes nothing, though the list is redrawn.
     */
    public void dialogoactivar(final String ID, final String titulo, final String telefonopas, final String tipo, final String estado)
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_activar);
        dialogo1.setMessage(R.string.mensaje_dialogo_activar);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                if(tipo.equals("telefono"))
                    agregaramemoria(memoriaaux,ID, titulo, telefonopas, tipo, "agregar");
                if(tipo.equals("control remoto"))
                {   if (!telefonopas.startsWith("0.0.0.0.0.")) {
                        agregaramemoria(memoriaaux, ID, titulo, telefonopas, tipo, "agregar control");
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.control_invalido_no_agregar, Toast.LENGTH_LONG).show();
                    }
                }
                actualizar();

            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Confirming writes a suspend request into aux through suspendertelefono; donde tells it
     * whether to insert a new aux row (from memoria) or update one (from aux).
     */
    public void dialogosuspender(final String donde,final String ID, final String titulo,final String telefonopas, final String tipo,final String estado,final String Ncontrol)
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.titulo_dialogo_suspender);
        dialogo1.setMessage(R.string.mensaje_dialogo_suspender);
        dialogo1.setCancelable(true);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                suspendertelefono(donde,ID, titulo, telefonopas, tipo, estado,Ncontrol);
                actualizar();
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Asks before sincronizar, which marks every entry suspended and asks the module for its
     * memory. Without READ_SMS it requests all permissions instead, so the user has to choose the
     * menu item again after granting them.
     */
    public void dialogosincronizar( String ID, String tlf , String clv)
    {
        int permiso = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        if (permiso == PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
            dialogo1.setTitle(R.string.titulo_dialogo_sincronizar);
            dialogo1.setMessage(R.string.mensaje_dialogo_sincronizar);
            dialogo1.setCancelable(true);
            dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    dialogo1.dismiss();

                    sincronizar();
                    actualizar();

                }
            });
            dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                }
            });
            dialogo1.show();
        }
        else
        {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

    /**
     * Asks before reenviar, which sends every confirmed entry again. After confirmation the run
     * waits 500 ms through a Handler on the main thread, then dismisses progressDialog, the
     * loading dialog reenviar created.
     */
    public void dialogoreenviartodo( String ID, String tlf , String clv)
    {
        int permiso = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        if (permiso == PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);
            dialogo1.setTitle(R.string.titulo_dialogo_reenviar);
            dialogo1.setMessage(R.string.mensaje_dialogo_reenviar);
            dialogo1.setCancelable(true);
            dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    dialogo1.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            reenviar();
                            actualizar();
                            progressDialog.dismiss();
                        }
                    }, 500);

                }
            });
            dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                }
            });
            dialogo1.show();
        }
        else
        {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

    /**
     * Same test as consultarexistencia, returning a primitive boolean; the save handlers use it to
     * refuse numbers already present in either table.
     */
    public boolean verificarexistenciaenelSQL( String SQL,String numero)
    {
        boolean encontroelnumero=false;
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin.getWritableDatabase();
        Cursor fila;
        fila = bdmemoria.rawQuery("select * from " +SQL+" where numero=?", new String[]{numero});
        if(fila.moveToFirst()) {
            encontroelnumero=true;
            Log.d("*MKJ*"," encontro el nuemro "+numero+" en la SQL");
            fila.close();
            bdmemoria.close();
            return encontroelnumero;
        }
        else {
            Log.d("*MKJ*","NO encontro el numero "+numero+" en la SQL");
            admin.close();
            bdmemoria.close();
            fila.close();
            return encontroelnumero;
        }


    }

    // Deja solo los digitos y conserva los ultimos 10; si hay menos de 10 devuelve ""
    public String verifica_y_arreglar_numero(String Telefo_in)
    {

        char Letra = ' ';
        String Telefonoprocesado = "";
        for (int j = 0; j < Telefo_in.length(); j++) {
            Letra = Telefo_in.charAt(j);
            if ((Letra == '0') || (Letra == '1') || (Letra == '2') || (Letra == '3') || (Letra == '4') || (Letra == '5') || (Letra == '6') || (Letra == '7') || (Letra == '8') || (Letra == '9')) {

                Telefonoprocesado = Telefonoprocesado + Letra;
            }
        }


        if (Telefonoprocesado.length() >= 10) {
            // A country prefix drops off here: the 12 digits 584125551234 keep only 4125551234, so
            // the same phone matches however it was typed.
            Telefonoprocesado = Telefonoprocesado.substring(Telefonoprocesado.length() - 10);
        } else {
            Telefonoprocesado = "";
        }
        return Telefonoprocesado;
    }

        /**
         * Inserts a row into donde with the given state; IDmem is always left to SQLite. An empty
         * title becomes "Usuario" plus the seq value SQLite keeps in sqlite_sequence for
         * memoriaaux, the last IDmem handed out there: seq 7 gives "Usuario 7", and no entry yet
         * gives "Usuario 0".
         */
        public void agregaramemoria(String donde, String ID, String titulo, String Numero, String Tipo, String Estado)
        {
            BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria = db1.getWritableDatabase();
            ContentValues registro = new ContentValues();

            if (titulo.length() == 0) {

                // sqlite_sequence only has a row for memoriaaux after AUTOINCREMENT has assigned
                // at least one IDmem in it.
                Cursor fila = bdmemoria.rawQuery("select seq from sqlite_sequence where name=?", new String[]{memoriaaux});

                if (fila.moveToFirst()) {
                    titulo = "Usuario " + fila.getString(0);

                } else {
                    titulo = "Usuario 0";

                }
                fila.close();
            }

            registro.put("titulo", titulo);
            registro.put("numero", Numero);
            registro.put("tipo", Tipo);
            registro.put("estado", Estado);

            bdmemoria.insert(donde, null, registro);
            Toast.makeText(this, "Agregado", Toast.LENGTH_SHORT).show();
            db1.close();
            bdmemoria.close();
            actualizar();

    }

    /**
     * Deletes every row with this number from both tables and refreshes; the other arguments are
     * only logged.
     */
    public void borrartelefonosinconfirmacion(String ID, String titulo, String tlfin,String tipo,String estado,String Ncontrol) {
        Log.i("*MKJ*", "borrartelefonosinconfirmacion");
        BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria=db1.getWritableDatabase();
        ContentValues registro=new ContentValues();
        Log.i("*MKJ*","borrartelefonosinconfirmacion( ID:" + ID + " titulo:" + titulo + " tlfin:" + tlfin + " tipo:" + tipo + " estado:" + estado + " Ncontrol:" + Ncontrol);

        bdmemoria.delete(memoria,"numero=?",new String[]{tlfin});
        bdmemoria.delete(memoriaaux,"numero=?",new String[]{tlfin});
        db1.close();
        bdmemoria.close();
        actualizar();
        Toast.makeText(this, R.string.Toast_se_borro_usuario, Toast.LENGTH_SHORT).show();

    }

    /**
     * Marks the number for deletion in aux: borrar for a phone, borrar control for a control. If
     * exactly one aux row was updated, that is all; otherwise, for instance when only memoria has
     * the number, a full aux row is inserted that reuses the memoria IDmem and keeps Ncontrol,
     * which the control delete batch later reads as the position to send.
     */
    public void borrartelefono(String ID, String titulo, String tlfin,String tipo,String estado,String Ncontrol) {


        BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = db1.getWritableDatabase();
        ContentValues registro = new ContentValues();
        Log.i("*MKJ*", "borrartelefono( ID:" + ID + " titulo:" + titulo + " tlfin:" + tlfin + " tipo:" + tipo + " estado:" + estado + " Ncontrol:" + Ncontrol);
        if (tipo.equals("telefono")) {
            registro.put("estado", "borrar");
        }
        if (tipo.equals("control remoto")) {
            registro.put("estado", "borrar control");
        }

            if (bdmemoria.update(memoriaaux, registro, "numero=?", new String[]{tlfin}) == 1){
                db1.close();
                bdmemoria.close();
                actualizar();
                Toast.makeText(this, getString(R.string.Toast_se_borro_usuario), Toast.LENGTH_SHORT).show();
            } else {
                registro.put("IDmem", ID);
                registro.put("titulo", titulo);
                registro.put("numero", tlfin);
                registro.put("tipo", tipo);
                registro.put("Ncontrol", Ncontrol);
                if (tipo.equals("telefono")) {
                    registro.put("estado", "borrar");
                }
                if (tipo.equals("control remoto")) {
                    registro.put("estado", "borrar control");
                }
                bdmemoria.insert(memoriaaux, null, registro);
                db1.close();
                bdmemoria.close();
                actualizar();
                Toast.makeText(this, getString(R.string.Toast_se_modifico_usuario), Toast.LENGTH_SHORT).show();
            }
    }

        /**
         * Writes a suspend request into aux, "suspender" for phones and "suspender control" for
         * controls, keeping Ncontrol so a control's position can be sent. donde tells where the
         * entry came from: aux updates its row by number; memoria inserts a new aux row and leaves
         * the memoria row unchanged. Any other donde writes nothing.
         */
        public void  suspendertelefono(String donde,String ID, String titulo, String tlfin,String tipo,String estado, String Ncontrol) {
            Log.d("*MKJ*", "ID " + ID +" titulo "+titulo+" tlf "+tlfin+" tipo "+tipo+" estado "+estado+" Ncontrol:"+Ncontrol);
            BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria = db1.getWritableDatabase();
            ContentValues registro = new ContentValues();

            registro.put("titulo", titulo);
            registro.put("numero", tlfin);
            registro.put("tipo", tipo);
            if(tipo.equals("telefono")) {
                registro.put("estado", "suspender");
            }
            if(tipo.equals("control remoto")) {
                registro.put("estado", "suspender control");
            }
            registro.put("Ncontrol",Ncontrol);
            if(memoriaaux.equals(donde)) {
                bdmemoria.update(memoriaaux, registro, "numero=?", new String[]{tlfin});
            }
            if(memoria.equals(donde))
            {
                bdmemoria.insert(memoriaaux,null,registro);
            }
            db1.close();
            bdmemoria.close();

        }

        /**
         * Undoes a pending change by deleting the number's aux row; the memoria row, if any, shows
         * again on refresh. Nothing is sent.
         */
        public void borrartareapendiente (String ID, String titulo, String tlfin,String tipo,String estado)
        {

            BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria = db1.getWritableDatabase();
            ContentValues registro = new ContentValues();

            bdmemoria.delete(memoriaaux, "numero=?", new String[]{tlfin});
            db1.close();
            bdmemoria.close();
            actualizar();
            Toast.makeText(this, getString(R.string.Toast_se_borro_usuario), Toast.LENGTH_SHORT).show();
        }

        /**
         * Empties both tables of this module through two separate helpers; nothing is sent to the
         * module.
         */
        public void borrartodo()
        {


            BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria = db1.getWritableDatabase();
            //borrar del SQL memoria
            bdmemoria.delete(memoria, null, null);
            //borrar del SQL mem aux
            BasededatosSQL db2 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria2 = db2.getWritableDatabase();
            bdmemoria2.delete(memoriaaux, null, null);
            db1.close();
            db2.close();
            bdmemoria.close();
            bdmemoria2.close();
            actualizar();
            Toast.makeText(this,"Se borraron los datos de memoria de este módulo",Toast.LENGTH_SHORT).show();

        }

        /**
         * For each memoria row, overwrites the aux row that has the same IDmem with memoria's
         * titulo, numero, tipo and estado. Aux rows whose IDmem matches no memoria row are left as
         * they are, and no row is inserted.
         */
        public void respaldo_SQL_mem_A_aux() {

            Log.d("*MKJ*", "Respaldando de memoria a memoria AUX");

            BasededatosSQL db1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria1 = db1.getWritableDatabase();
            Cursor fila = bdmemoria1.rawQuery("select * from " + memoria, null);

            BasededatosSQL db2 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdmemoria2 = db2.getWritableDatabase();
            ContentValues registro=new ContentValues();
            while(fila.moveToNext())
            {
                String I = fila.getString(fila.getColumnIndex("IDmem"));

                registro.put("IDmem",fila.getString(fila.getColumnIndex("IDmem")));
                registro.put("titulo",fila.getString(fila.getColumnIndex("titulo")));
                registro.put("numero",fila.getString(fila.getColumnIndex("numero")));
                registro.put("tipo",fila.getString(fila.getColumnIndex("tipo")));
                registro.put("estado",fila.getString(fila.getColumnIndex("estado")));
                bdmemoria2.update(memoriaaux,registro,"IDmem=?",new String[]{I});

            }
            db1.close();
            db2.close();
            bdmemoria1.close();
            bdmemoria2.close();
            fila.close();


        }

        /**
         * Folds the edits made through modificarSQL before anything is sent. Edits of confirmed
         * entries, "modificar agregado" and "modificar suspendido", are written to the memoria row
         * with the same number, with the plain state, and their aux row is deleted. Edits of
         * pending entries get their plain state back in aux. Plain agregado or suspendido rows in
         * aux are dropped. Other states, including "modificar borrar" and every confirmar state,
         * are left for the caller.
         */
        public void guardarmodificaciones()
        {
            Log.d("*MKJ*", "guardarmodificaciones()");
            BasededatosSQL db2=new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoria=db2.getWritableDatabase();

            BasededatosSQL db1=new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoriaaux=db1.getWritableDatabase();
            // One ContentValues serves every row: titulo, numero and tipo are overwritten each
            // time, and each case that writes sets estado first.
            ContentValues registro=new ContentValues();

            Cursor fila=bdmemoriaaux.rawQuery("select * from "+memoriaaux,null);
            while(fila.moveToNext())
            {
                String id= fila.getString(fila.getColumnIndex("IDmem"));
                String tit=fila.getString(fila.getColumnIndex("titulo"));
                String num=fila.getString(fila.getColumnIndex("numero"));
                String tip=fila.getString(fila.getColumnIndex("tipo"));
                String est=fila.getString(fila.getColumnIndex("estado"));
                    registro.put("titulo",tit);
                    registro.put("numero",num);
                    registro.put("tipo",tip);
                    switch(est)
                    {
                        case "agregado":
                                bdmemoriaaux.delete(memoriaaux,"numero=?",new String[]{num});
                            break;
                        case "suspendido":
                                bdmemoriaaux.delete(memoriaaux,"numero=?",new String[]{num});
                            break;
                        // Example: an aux row "modificar agregado" titled "Porton" for 4125551234
                        // gives the memoria row of 4125551234 that title with estado agregado; the
                        // aux row is deleted and the list shows the memoria row again.
                        case "modificar agregado":
                                registro.put("estado","agregado");
                                bdmemoria.update(memoria,registro,"numero=?",new String[]{num});
                                bdmemoriaaux.delete(memoriaaux,"numero=?",new String[]{num});
                                break;
                         case "modificar agregar":
                             registro.put("estado","agregar");
                             bdmemoriaaux.update(memoriaaux,registro,"numero=?",new String[]{num});
                             break;
                         case "modificar agregar control":
                             registro.put("estado","agregar control");
                             bdmemoriaaux.update(memoriaaux,registro,"numero=?",new String[]{num});
                            break;

                        case "modificar suspendido":
                                registro.put("estado","suspendido");
                                bdmemoria.update(memoria,registro,"numero=?",new String[]{num});
                                bdmemoriaaux.delete(memoriaaux,"numero=?",new String[]{num});
                                break;

                         case "modificar suspender":
                             registro.put("estado","suspender");
                             bdmemoriaaux.update(memoriaaux,registro,"numero=?",new String[]{num});
                             break;
                         case "modificar suspender control":
                             registro.put("estado","suspender control");
                             bdmemoriaaux.update(memoriaaux,registro,"numero=?",new String[]{num});
                             break;
                         case "modificar borrar control":
                             registro.put("estado","borrar control");
                             bdmemoriaaux.update(memoriaaux,registro,"numero=?",new String[]{num});
                             break;

                    }

            }
            db1.close();

            db2.close();
            bdmemoriaaux.close();
            bdmemoria.close();
            fila.close();


            actualizar();

        }

/**
 * Offers the confirmed list as .CSV (positive button) or .TXT (negative button). Without read
 * storage permission it requests write and read; as the answer comes later, the check that follows
 * sees the earlier state and shows the storage alert while either permission is still denied.
 */
public void compartir()
{
    //verificarpermisos
    int permiso1= ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    if (permiso1 == PackageManager.PERMISSION_GRANTED) {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(Memoria.this,R.style.Mitema_dialogos);

        dialogo1.setTitle(R.string.Dialogo_titulo_compartir);
        dialogo1.setMessage(R.string.Dialogo_mensaje_compartir);
        dialogo1.setCancelable(true);
        dialogo1.setNeutralButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.setPositiveButton(".CSV", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                Log.d("*MKJ*","se creara el .csv");
                crear_un_arvhivo_csv_de_las_memorias();

            }
        });
        dialogo1.setNegativeButton(".TXT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                Log.d("*MKJ*","se creara el .txt");
                crear_un_arvhivo_txt_de_las_memorias();
            }
        });
        dialogo1.show();
    }
    else
    {
        SolicitarPermisos(Modulos.permiso.SD_WRITE);
        SolicitarPermisos(Modulos.permiso.SD_READ);

        if(  (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_DENIED)  || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_DENIED)  )
        {

            alerta_de_permisos_storage();

        }
    }


}

    /**
     * Replaces each character found in ORIGINAL by the one at the same index of REMPLAZO; the two
     * strings line up index by index. A space becomes '_' and accented letters their plain form,
     * so "Portón Norte" gives "Porton_Norte". Other characters are kept, and null gives "". It
     * turns descripcion into part of the export file names.
     */
    public static String eliminarespaciosyacentos(String textodeentrada) {

        final String ORIGINAL=" ñáàãâäéèêëíìîïóòõôôöúùüçÑÁÀÄÃÂÉËÊÈÍÌÏÎÓÒÕÔÖÙÛÜÚÇ";
        final String REMPLAZO="_naaaaaeeeeiiiioooooouuucNAAAAAEEEEIIIIOOOOOUUUUC";

        if(textodeentrada==null)return"";

        char[]palabra_array= textodeentrada.toCharArray();

        for(int i =0;i<palabra_array.length;i++)
        {

            int pos=ORIGINAL.indexOf(palabra_array[i]);
            if(pos>-1)
            {
                palabra_array[i]= REMPLAZO.charAt(pos);       //si lo encontro coloca la letra correspondiente a la posicion
            }
        }
        return new String(palabra_array);

    }

    /**
     * Copies the export from the app-specific folder into Downloads/VersatilApp, creating that
     * folder when it is missing; if it cannot be created, only an error is logged and
     * share_file_desde_mem_int later finds no file.
     */
    private void copyFileToExternal(final String nombre_archivo) {
        Log.i("*MKJ*", "copyFileToExternal(" + nombre_archivo + ")");

        File rutaVRT = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
        File backup = new File(rutaVRT, nombre_archivo);

        // Returns at once when the export step left no file in the app folder.
        if (!backup.exists()) {
            Log.i("*MKJ*", "el archivo NO existe");
            return;
        }



        try {
            // verificar si la carpeta VRT existe en la carpeta de Descargas
            if (backup.exists()) {
                String vrtFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp";
                File vrtFolder = new File(vrtFolderPath);

                if (vrtFolder.exists() || vrtFolder.mkdirs()) {
                    // la carpeta VRT existe, ahora se puede copiar el archivo desde la carpeta de origen a la carpeta VRT
                    File destinationFile = new File(vrtFolder, backup.getName());

                    try {
                        FileChannel sourceFile = new FileInputStream(backup).getChannel();
                        FileChannel destFile = new FileOutputStream(destinationFile).getChannel();

                        // transferFrom copies sourceFile.size() bytes starting at position 0;
                        // FileOutputStream opened without append truncates an existing file of the
                        // same name first.
                        destFile.transferFrom(sourceFile, 0, sourceFile.size());

                        sourceFile.close();
                        destFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("*MKJ*", "Ocurrió un error al copiar el archivo");
                    }
                } else {
                    // la carpeta VRT no existe
                    Log.e("*MKJ*", "La carpeta VRT no existe");
                }
            } else {
                // el archivo de origen no existe
                Log.e("*MKJ*", "El archivo de origen no existe");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the copy in Downloads/VersatilApp rather than the app-folder original, through a
     * FileProvider URI with the authority "a.MKJoules.VersatilVRT", which must match a provider
     * declared for the app. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the file. A
     * missing file is only logged.
     */
    public void share_file_desde_mem_int(String nombre)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {   String rutaArchivo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp/" + nombre;

            // Crear un objeto File con la ruta del archivo a compartir
            File archivo = new File(rutaArchivo);

            if (archivo.exists()) {
                Log.e("*MKJ*","archivo.exists()");
                // Crear un intent para compartir el archivo
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The wildcard MIME type lets any app that accepts files appear in the chooser.
                intent.setType("*/*");
                Uri archivoUri = FileProvider.getUriForFile(this, "a.MKJoules.VersatilVRT", archivo);
                intent.putExtra(Intent.EXTRA_STREAM, archivoUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Iniciar la actividad para compartir el archivo
                startActivity(Intent.createChooser(intent, "Compartir archivo"));
            } else {
                // El archivo no existe, mostrar un mensaje de error
                Log.e("*MKJ*", "El archivo no existe.");
            }
        }
        else {
            SolicitarPermisos(Modulos.permiso.SD_READ);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }
    }

    /**
     * NFD splits each accented letter into its base letter and a combining mark, and the regex
     * removes the marks: "Descripción" becomes "Descripcion" and "ñ" becomes "n". Unlike
     * eliminarespaciosyacentos, spaces and other characters stay as they are.
     */
    private String quitarAcentos(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Writes a text report of the confirmed entries in memoria, ordered by position, copies it to
     * Downloads/VersatilApp and opens the share chooser; pending aux rows are not included.
     * Without read storage permission it only requests it.
     */
    private void crear_un_arvhivo_txt_de_las_memorias()
    {
        String nombrearchivo;

        Log.e("*MKJ*","crear_un_arvhivo_txt_de_las_memorias()");
        int permiso = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permiso == PackageManager.PERMISSION_GRANTED)
        {


            //obtener la fecha actual
            Calendar c = Calendar.getInstance();
            int ano_actual = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January is 0 and needs the +1.
            int mes_actual = (c.get(Calendar.MONTH) + 1);
            int dia_actual = c.get(Calendar.DAY_OF_MONTH);
            int hora_actual = c.get(Calendar.HOUR_OF_DAY);
            int minuto_actual = c.get(Calendar.MINUTE);
            // Formatear la fecha con dos dígitos para el día, mes y año
            String fechaFormateada = String.format("%02d%02d%04d", dia_actual, mes_actual, ano_actual);

            // Formatear la hora con dos dígitos para la hora y los minutos
            String horaFormateada = String.format("%02d%02d", hora_actual, minuto_actual);
            // The name joins "Mem_", the cleaned description, the date as DDMMYYYY and the time as
            // HHMM; a report made at 09:07 ends in "_0907.txt".
            nombrearchivo="Mem_"+eliminarespaciosyacentos(descripcion) +"_"+fechaFormateada+"_"+horaFormateada+".txt";
            File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
            File backupDB = new File(sd, nombrearchivo);
            // Eliminar el archivo si ya existe
            EliminarArchivo(backupDB);

            backupDB = new File(sd, nombrearchivo);
            String textoaingresar = "";
            textoaingresar += "Reporte de de usuarios \r\n\r\n";
            textoaingresar += "Módulo: " + descripcion + " \r\n";
            textoaingresar += "Número: " + telefono + "\r\n";
            // The header time is not padded, unlike the file name: 09:07 prints as 9:7.
            textoaingresar += "Fecha de creación: " + dia_actual + "/" + mes_actual + "/" + ano_actual + " " + hora_actual + ":" + minuto_actual + "\r\n\r\n";
            // Legend for the letter prefixes used in each entry block below.
            textoaingresar += "D:Descripción" + "\r\n" + "T:Teléfono" + "\r\n" + "C:Control" + "\r\n" + "P:Posición";
            Log.e("*MKJ*", "escribir el archivo=" + backupDB);
            Log.e("*MKJ*","contenido="+textoaingresar);
            escribir_archivo(backupDB, textoaingresar);
            Log.e("*MKJ*", "despues de escribir archivo");

            // Obtenemos los datos de la tabla de memoria ordenados por Ncontrol

            BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = ad.getWritableDatabase();

            // Only the confirmed table is read, ordered by Ncontrol ascending; in SQLite NULL
            // values sort first in ascending order.
            Cursor fila = bd.rawQuery("select * from " + memoria +" ORDER BY Ncontrol ASC", null);

            String textoaingresar1 = "\r\n";

            if (fila.moveToFirst()) {
                do {

                    String id = fila.getString(fila.getColumnIndex("IDmem"));
                    String titulo = fila.getString(fila.getColumnIndex("titulo"));
                    String numero = fila.getString(fila.getColumnIndex("numero"));
                    String tipo = fila.getString(fila.getColumnIndex("tipo"));
                    String estado = fila.getString(fila.getColumnIndex("estado"));
                    String Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));

                    // Line breaks inside a title are removed so each field keeps to one line of
                    // the report.
                    titulo = titulo.replaceAll("[\r\n]", "");
                    switch (tipo) {

                        case "telefono":
                            // Each entry becomes its own block: a "-" line, "D: title", then "T:
                            // number" for a phone or "C: serial" for a control, followed by the E
                            // and P lines added below.
                            textoaingresar1 = "-\r\n" + "D: " + titulo + "\r\n" + "T: " + numero;
                            break;
                        case "control remoto":
                            textoaingresar1 = "-\r\n" + "D: " + titulo + "\r\n" + "C: " + numero;
                            break;
                    }

                    // Any state except suspendido, agregado included, is reported as activo.
                    if (estado.equals("suspendido")) {
                        textoaingresar1 += "\r\nE: suspendido";
                    } else {
                        textoaingresar1 += "\r\nE: activo";
                    }
                    // verificar si la celda esta vacia en el campo Ncontrol
                    if (Ncontrol == null) {
                        Ncontrol = "";
                    }
                    textoaingresar1 += "\r\nP: " + Ncontrol;

                    escribir_archivo(backupDB, textoaingresar1);

                } while (fila.moveToNext());
            }

            fila.close();
            bd.close();
            ad.close();

            // The Downloads copy is what share_file_desde_mem_int sends; if copying failed,
            // sharing finds no file and only logs.
            copyFileToExternal(nombrearchivo);

            share_file_desde_mem_int(nombrearchivo);
        }
        else
        {
            SolicitarPermisos(Modulos.permiso.SD_READ);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }
    }

    /**
     * Same flow as the text report, in CSV: four header lines padded to four columns with trailing
     * commas, an empty row, the column header, then one row per memoria entry. quitarAcentos is
     * applied to every line, and the file name starts with "Mem_de_".
     */
    private void crear_un_arvhivo_csv_de_las_memorias()
    {
        String nombrearchivo;

        Log.e("*MKJ*","crear_un_arvhivo_csv_de_las_memorias()");
        int permiso = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permiso == PackageManager.PERMISSION_GRANTED)
        {


            //obtener la fecha actual
            Calendar c = Calendar.getInstance();
            int ano_actual = c.get(Calendar.YEAR);
            int mes_actual = (c.get(Calendar.MONTH) + 1);
            int dia_actual = c.get(Calendar.DAY_OF_MONTH);
            int hora_actual = c.get(Calendar.HOUR_OF_DAY);
            int minuto_actual = c.get(Calendar.MINUTE);
            // Formatear la fecha con dos dígitos para el día, mes y año
            String fechaFormateada = String.format("%02d%02d%04d", dia_actual, mes_actual, ano_actual);

            // Formatear la hora con dos dígitos para la hora y los minutos
            String horaFormateada = String.format("%02d%02d", hora_actual, minuto_actual);
            nombrearchivo="Mem_de_"+eliminarespaciosyacentos(descripcion) +"_"+fechaFormateada+"_"+horaFormateada+".csv";
            File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
            File backupDB = new File(sd, nombrearchivo);
            // Eliminar el archivo si ya existe
            EliminarArchivo(backupDB);

            backupDB = new File(sd, nombrearchivo);
            String textoaingresar = "";
            textoaingresar += "Reporte de Memoria"+",,"+",\r\n";
            textoaingresar += "Módulo,"+descripcion+",,"+"\r\n";
            textoaingresar += "Número, " + telefono + ",,"+"\r\n";
            textoaingresar += "Fecha de creación, " + dia_actual + "/" + mes_actual + "/" + ano_actual + " " + hora_actual + ":" + minuto_actual+",,"+ "\r\n";
            textoaingresar += ",,," + "\r\n";
            textoaingresar += "Posicion,Serial,Descripción,Estatus";
            Log.d("*MKJ*", textoaingresar);
            String textoSinAcentos = quitarAcentos(textoaingresar);
            // The column header is written as "Posicion,Serial,Descripcion,Estatus" once the
            // accent is stripped.
            escribir_archivo(backupDB, textoSinAcentos);

            // Obtenemos los datos de la tabla de memoria ordenados por Ncontrol

            BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = ad.getWritableDatabase();

            Cursor fila = bd.rawQuery("select * from " + memoria +" ORDER BY Ncontrol ASC", null);

            String textoaingresar1 = "\r\n";

            if (fila.moveToFirst()) {
                do {

                    String id = fila.getString(fila.getColumnIndex("IDmem"));
                    String titulo = fila.getString(fila.getColumnIndex("titulo"));
                    String numero = fila.getString(fila.getColumnIndex("numero"));
                    String tipo = fila.getString(fila.getColumnIndex("tipo"));
                    String estado = fila.getString(fila.getColumnIndex("estado"));
                    String Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));

                    titulo = titulo.replaceAll("[\r\n]", "");
                    // verificar si la celda esta vacia en el campo Ncontrol
                    if (Ncontrol == null) {
                        Ncontrol = "";
                    }
                    // estado is written as stored, agregado or suspendido, not translated as in
                    // the text report; a missing position leaves the first cell empty, as in
                    // ",4125551234,Porton,agregado".
                    textoaingresar1 = Ncontrol + "," + numero + "," + titulo + "," + estado ;
                    // Eliminar acentos
                    String textoSinAcentos1 = quitarAcentos(textoaingresar1);

                    escribir_archivo(backupDB, textoSinAcentos1);

                } while (fila.moveToNext());
            }

            fila.close();
            bd.close();
            ad.close();

            copyFileToExternal(nombrearchivo);

            share_file_desde_mem_int(nombrearchivo);
        }
        else
        {
            SolicitarPermisos(Modulos.permiso.SD_READ);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }
    }

    /**
     * Appends the text and a line separator to the file in UTF-8, opening and closing it on each
     * call, so a report is built by repeated calls. Both storage permissions are needed; without
     * them nothing is written, both are requested and the alert shows while either is still
     * denied. An IOException is only printed.
     */
    private void escribir_archivo(File nombrearchivo,String textoaingresar)
    {

        int permiso1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permiso2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if((permiso1 == PackageManager.PERMISSION_GRANTED) && (permiso2 == PackageManager.PERMISSION_GRANTED))
        {

            try
            {
                FileOutputStream fos = new FileOutputStream(nombrearchivo, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bufferedWriter = new BufferedWriter(osw);
                bufferedWriter.write(textoaingresar);
                // newLine adds the platform separator, "\n" on Android, after text that itself
                // uses "\r\n" inside.
                bufferedWriter.newLine();
                bufferedWriter.flush();
                bufferedWriter.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }


        }
        else
        {
            SolicitarPermisos(Modulos.permiso.SD_WRITE);
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if(  (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_DENIED)  || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_DENIED)  )
            {

                alerta_de_permisos_storage();

            }
        }

    }

    // Método para eliminar un archivo existente
    private boolean EliminarArchivo(File eliminararchivo)
    {

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)    //sd_write
        {   Log.d("*MKJ*","solicitando permisos sd write");
            SolicitarPermisos(Modulos.permiso.SD_WRITE);
            return false;
        }
        else
        {
            boolean result = eliminararchivo.delete();
            if (result)
            {
                Log.d("*MKJ*","archivo borrado");
            }
            else
            {
                Log.d("*MKJ*","archivo NO borrado");
            }
            return result;
        }
    }

    /**
     * AsyncTask form of the full resend: onPreExecute shows its own loading dialog on the main
     * thread, doInBackground runs reenviar and actualizar on a worker thread, and onPostExecute
     * closes that dialog and refreshes again. Its progressDialog field hides the activity field of
     * the same name inside this class.
     */
    private class BackgroundTask_REENVIAR extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            // Mostrar un cuadro de diálogo de carga
            progressDialog = new ProgressDialog(Memoria.this);
            progressDialog.setMessage("Por favor, espere...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            reenviar();
            actualizar();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // Ocultar el cuadro de diálogo de carga
            progressDialog.dismiss();
            cancel(true);
            actualizar();

        }


    }

    /**
     * Runs on the Timer's own thread, so the check and the redraw are posted to the main thread
     * with runOnUiThread; actualizar touches views, which Android allows only from the main
     * thread.
     */
    class actualizarpantalla extends TimerTask
    {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (necesita_actualizar() == true) {
                        actualizar();
                        Log.w("*MKJ*", "actualizo memoria");
                    }
                }
            });
        }

        /**
         * Reads the actualizar column of the module with this Idmod; "SI" gives true.
         * enviar_telefonos_al_SQLmemorias and enviar_control_al_SQLmemorias set it to "SI" after
         * changing the tables, and actualizar sets it back to "NO", so one change leads to one
         * redraw. A missing row or any exception, a null value included, gives false.
         */
        public boolean necesita_actualizar() {
            Boolean NecesitaActualizar = false;
            //Lee el indicador "actualizar" del modulo seleccionado
            BasededatosSQL admin = new BasededatosSQL(getApplicationContext(), null, null, 1);
            SQLiteDatabase bdmodulos = admin.getWritableDatabase();
            try {
                Cursor fila = bdmodulos.rawQuery("select actualizar from modulos where Idmod=?", new String[]{Idmod});
                if (fila.moveToFirst()) {
                    NecesitaActualizar = fila.getString(0).equals("SI");
                    Log.e("*MKJ*", "NecesitaActualizar SI");
                }

                admin.close();
                bdmodulos.close();
                fila.close();
            } catch (Exception e) {
                Log.e("*MKJ*", "ERROR ACTUALIZANDO");
            }
            return NecesitaActualizar;


        }
    }

    /**
     * Redraws the screen from both tables. It first picks at most one send button, then clears the
     * module's actualizar flag, lists memoria rows that have no aux row for their number followed
     * by every aux row, and counts active, suspended and pending entries. Example: memoria has A
     * agregado and B suspendido, aux has B agregar; the list shows A as Activo and B as agregar,
     * with counters 1 active, 0 suspended, 1 pending.
     */
    public void  actualizar()
    {   //contadores de estatus
        int count_act=0;
        int count_pen=0;
        int count_sus=0;

        Button Baceptoyenvio=(Button) findViewById(R.id.Baceptoyenvio);
        Button BRenviopend=(Button) findViewById(R.id.EnviarPendientes);
        // estadoignorado1 to 14 are the states not yet sent to the module; 21 to 26 are the
        // confirmar states already sent and awaiting its answer.
        String estadoignorado1="agregar";
        String estadoignorado2="agregar control";
        String estadoignorado3="suspender";
        String estadoignorado4="suspender control";
        String estadoignorado5="borrar";
        String estadoignorado6="borrar control";

        String estadoignorado7="modificar agregado";
        String estadoignorado8="modificar suspendido";
        String estadoignorado9="modificar agregar";
        String estadoignorado10="modificar agregar control";
        String estadoignorado11="modificar suspender";
        String estadoignorado12="modificar suspender control";
        String estadoignorado13="modificar borrar";
        String estadoignorado14="modificar borrar control";

        String estadoignorado21="confirmar agregar";
        String estadoignorado22="confirmar agregar control";
        String estadoignorado23="confirmar suspender control";
        String estadoignorado24="confirmar borrar control";
        String estadoignorado25="confirmar suspender";
        String estadoignorado26="confirmar borrar";


        ContentValues registro=new ContentValues();
        Cursor fila;
        try
        {
            BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = ad.getWritableDatabase();
            //Desactivo los botones
            //Actualizamos el valor de aceptarenvio si hay aceptadas y no enviadas
            Baceptoyenvio.setVisibility(View.GONE);
            Baceptoyenvio.setEnabled(false);
            //Actualizamos el valor de reenviarpend si hay enviadas y no confirmadas
            BRenviopend.setVisibility(View.GONE);
            BRenviopend.setEnabled(false);
            //buscamos si hay datos en modificación
            fila = bd.rawQuery("select * from " + memoriaaux+" where estado='"+estadoignorado1+"'"+"or estado='"+estadoignorado2+"'"+"or estado='"+estadoignorado3+"'"+"or estado='"+estadoignorado4+"'"+"or estado='"+estadoignorado5+"'"+"or estado='"+estadoignorado6+"'"+"or estado='"+estadoignorado7+"'"+"or estado='"+estadoignorado8+"'"+"or estado='"+estadoignorado9+"'"+"or estado='"+estadoignorado10+"'"+"or estado='"+estadoignorado11+"'"+"or estado='"+estadoignorado12+"'"+"or estado='"+estadoignorado13+"'"+"or estado='"+estadoignorado14+"'", null);
            if (fila.moveToFirst()) {
                    Baceptoyenvio.setVisibility(View.VISIBLE);
                    Baceptoyenvio.setEnabled(true);
            }
            else
            {

                // Checked only when nothing is unsent, so the two send buttons never show
                // together.
                fila = bd.rawQuery("select * from " + memoriaaux+" where estado='"+estadoignorado21+"'"+"or estado='"+estadoignorado22+"'"+"or estado='"+estadoignorado23+"'"+"or estado='"+estadoignorado24+"'"+"or estado='"+estadoignorado25+"'"+"or estado='"+estadoignorado26+"'", null);
                            if (fila.moveToFirst()) {

                                BRenviopend.setVisibility(View.VISIBLE);
                                BRenviopend.setEnabled(true);
                            }
            }

            registro.clear();
            // The refresh consumes the module's update flag, so the timer does not redraw again
            // until the flag is set back to "SI".
            registro.put("actualizar", "NO");
            bd.update("modulos", registro, "seleccion='true'", null);
            fila.close();
            bd.close();


            bd.close();
            ad.close();

            ArrayList<Lista_memoria> datos= new ArrayList<>();
            BasededatosSQL admin=new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoria = admin.getWritableDatabase();
            BasededatosSQL admin2=new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemoria2 = admin2.getWritableDatabase();
            // Within the list, memoria rows always come before aux rows, whatever their positions;
            // each part is ordered by Ncontrol.
            fila=bdmemoria.rawQuery("select * from "+memoria+" ORDER BY Ncontrol ASC",null);

            while(fila.moveToNext()) {

                // An aux row with the same number hides the memoria row, so a number with a
                // pending change is listed with its aux state only.
                Cursor filaaux=bdmemoria2.rawQuery("select * from "+memoriaaux+" where numero==? ORDER BY Ncontrol ASC",new String[]{fila.getString(fila.getColumnIndex("numero"))});
                if(!filaaux.moveToNext())        //SI NO encontró el registro en memoria aux
                {   String Ncontrolaux = fila.getString(fila.getColumnIndex("Ncontrol"));
                    String Tituloaux = fila.getString(fila.getColumnIndex("titulo"));
                    String numeroaux = fila.getString(fila.getColumnIndex("numero"));
                    String tipoaux = fila.getString(fila.getColumnIndex("tipo"));



                    String estadoaux = fila.getString(fila.getColumnIndex("estado"));
                    // Only agregado and suspendido are translated, to Activo and Suspendido; every
                    // other state is shown as stored and counted as pending.
                    if (estadoaux.equals("agregado")) {
                        estadoaux = "Activo";
                        count_act++;
                    } else if (estadoaux.equals("suspendido")) {
                        estadoaux = "Suspendido";
                        count_sus++;
                    } else
                    {
                        count_pen++;
                    }

                    datos.add(new Lista_memoria(Ncontrolaux, Tituloaux, numeroaux, tipoaux, estadoaux));
                }
                filaaux.close();


            }
            fila.close();
            BasededatosSQL memaux=new BasededatosSQL(this,null,null,1);
            SQLiteDatabase bdmemaux = memaux.getWritableDatabase();
            // Every aux row is listed and counted by the same rules, whether or not memoria has
            // the number.
            Cursor fila2 = bdmemaux.rawQuery("select * from "+memoriaaux+" ORDER BY Ncontrol ASC",null);
            while(fila2.moveToNext())
            {
                String Ncontrolaux = fila2.getString(fila2.getColumnIndex("Ncontrol"));
                String Tituloaux = fila2.getString(fila2.getColumnIndex("titulo"));
                String numeroaux = fila2.getString(fila2.getColumnIndex("numero"));
                String tipoaux = fila2.getString(fila2.getColumnIndex("tipo"));


                String estadoaux = fila2.getString(fila2.getColumnIndex("estado"));
                if (estadoaux.equals("agregado")) {
                    estadoaux = "Activo";
                    count_act++;
                } else if (estadoaux.equals("suspendido")) {
                    estadoaux = "Suspendido";
                    count_sus++;
                } else { count_pen++; }

                datos.add(new Lista_memoria(Ncontrolaux, Tituloaux, numeroaux, tipoaux, estadoaux));
            }
            fila2.close();
            bdmemoria.close();
            bdmemoria2.close();
            bdmemaux.close();
            memaux.close();

            lista=(ListView)findViewById(R.id.lista_de_memoria);
            // A new adapter on each refresh; onEntrada fills one row view, and the selector image
            // follows editar at the moment the row is drawn, so rows drawn during an edit show the
            // radio image.
            lista.setAdapter(new Lista_adaptador(this, R.layout.elementoslistamemoria, datos) {


                @Override
                public void onEntrada(Object entrada, View view) {
                    ImageView selector_id_entrada=(ImageView)view.findViewById(R.id.selector);
                    TextView texto_tipo_entrada = (TextView) view.findViewById(R.id.TipoLista);
                    TextView texto_estado_entrada=(TextView)view.findViewById(R.id.EstadoLista);
                    TextView texto_posicion_entrada = (TextView) view.findViewById(R.id.IDlist);
                    TextView texto_titulo_entrada=(TextView)view.findViewById(R.id.DescripLista);
                    TextView texto_numero_entrada = (TextView) view.findViewById(R.id.SerialLista);
                    if (entrada != null) {
                        if(editar==1)
                        {
                            if(selector_id_entrada!=null){
                                selector_id_entrada.setImageResource(R.drawable.abc_btn_radio_to_on_mtrl_000);
                            }
                        }
                        if(editar==0)
                        {
                            if(selector_id_entrada!=null){
                                selector_id_entrada.setImageResource(R.color.fondoblanco);
                            }
                        }
                        if (texto_tipo_entrada != null) {
                            texto_tipo_entrada.setText(((Lista_memoria) entrada).get_tipo());
                        }
                        if (texto_estado_entrada != null) {
                            texto_estado_entrada.setText(((Lista_memoria) entrada).get_estado());
                        }
                        if (texto_posicion_entrada != null) {
                            texto_posicion_entrada.setText(((Lista_memoria) entrada).get_posicion());
                        }
                        if (texto_titulo_entrada != null) {
                            texto_titulo_entrada.setText(((Lista_memoria) entrada).get_titulo());
                        }
                        if (texto_numero_entrada != null) {
                            texto_numero_entrada.setText(((Lista_memoria) entrada).get_numero());
                        }
                    }
                }
            });

            try {
                Log.i("*MKJ*","antes");
                // The counters are set in their own try, so a missing view only skips the counts
                // and leaves the list already set.
                TextView status_act = (TextView) findViewById(R.id.estatus_act);
                TextView status_sus = (TextView) findViewById(R.id.estatus_sus);
                TextView status_pen = (TextView) findViewById(R.id.estatus_pen);
                status_act.setText(Integer.toString(count_act));
                status_sus.setText(Integer.toString(count_sus));
                status_pen.setText(Integer.toString(count_pen));

              Log.i("*MKJ*","activos:"+count_act+" suspendidos:"+count_sus+" pendientes:"+count_pen);
            } catch (Exception e) {
                Log.d("*MKJ*","la tabla de memoria no existe");
            }
        }
        catch (Exception e)
        {
            Log.d("*MKJ*","la tabla de memoria no existe");
        }
    }

    /**
     * Shows a toast built from the toastpersonalizado layout, with Texto as message and Imagen as
     * icon resource; Duracion must be Toast.LENGTH_SHORT or Toast.LENGTH_LONG. The donde context
     * builds the Toast, while the layout is inflated by this activity.
     */
    public  void ToastPersonalizado( Context donde,String Texto,int Imagen,int Duracion) {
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

    //Crear copia del sms enviado en el buzon de enviados
    public void Crear_copia_del_smj(String address, String body)
    {
        BasededatosSQL admin = new BasededatosSQL(getApplicationContext(), null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();

        try{
            // Consultar la opcion Buzondemsj del módulo seleccionado
            Cursor fila = bdmodulos.rawQuery("select Buzondemsj from modulos where seleccion='true'", null);

            // Verificar si se encontró algún módulo
            if (fila.moveToFirst()) {
                // Verificar si el módulo tiene Buzondemsj=1
                if (fila.getString(fila.getColumnIndex("Buzondemsj")).equals("1")) {
                    // Insertar un nuevo mensaje SMS en la tabla de mensajes enviados
                    ContentValues values = new ContentValues();
                    values.put("address", address);
                    values.put("body", body);

                    getContentResolver().insert(Uri.parse("content://sms/sent"), values);

                }
            }
            fila.close();
            bdmodulos.close();
            admin.close();
        }


        catch (Exception e)
        {
            Log.e("*MKJ*","Error abriendo base de datos para buzon de msj");
            e.printStackTrace();
        }

    }

    /**
     * From API 22 with READ_PHONE_STATE granted, returns the number of active subscriptions, 0
     * when the list is null. Without the permission it requests all permissions and falls through,
     * like older versions, to TelephonyManager: 1 when the SIM state is READY, otherwise 0.
     */
    public int getNumberOfActiveSim(Context context) {
        int numberOfSimCards = 0;
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                List<SubscriptionInfo> subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfo != null) {
                    numberOfSimCards = subscriptionInfo.size();
                }
                return numberOfSimCards;
            }
            else
            {
                SolicitarPermisos(Modulos.permiso.TODO);
            }

        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Si hay una tarjeta SIM activa en el teléfono, se considera que hay al menos 1 tarjeta SIM activa.
            return 1;
        }

        return 0;
    }

    // ---sends an SMS message to another device---
    public void enviarSMJ(String phoneNo, String clave, String comando) {

        // Sends "CLAVE <clave> <comando>" to phoneNo, so comando "GRABAR 2345678901" becomes
        // "CLAVE <clave> GRABAR 2345678901". It requires READ, RECEIVE and SEND SMS; otherwise all
        // permissions are requested and nothing is sent. An empty phoneNo sends nothing. Two
        // receivers are registered on every call. The message asks for no delivery report, so the
        // DELIVERED one never runs: the SENT one, once it has handled its broadcast, unregisters
        // itself and the DELIVERED one.
        boolean mostrar_status = false;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)) {

            // Both PendingIntents use request code 0 and FLAG_UPDATE_CURRENT, so every call reuses
            // the same two broadcasts for the actions ENVIADO and RECIBIDO.
            String SENT = "ENVIADO";
            String DELIVERED = "RECIBIDO";

            Intent sentIntent = new Intent(SENT);
            PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deliveryIntent = new Intent(DELIVERED);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final BroadcastReceiver recibido = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String result = "";
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            result = getString(R.string.Toast_mensaje_enviado);
                            // Only RESULT_OK writes a copy to the sent box, and it stores "CLAVE
                            // xxxx" instead of the real key.
                            Crear_copia_del_smj(phoneNo, "CLAVE xxxx "+comando);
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
                    }
                    // mostrar_status is false, so the result text is computed but no toast
                    // appears.
                    if (mostrar_status) {
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    }
                    unregisterReceiver(this);
                    unregisterReceiver(recibido);
                }
            }, new IntentFilter(SENT));

            registerReceiver(recibido, new IntentFilter(DELIVERED));

            if (phoneNo.length() > 0) {
                try {

                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(phoneNo, null, "CLAVE " + clave + " " + comando, sentPI, null);

                    try {
                        // Blocks the calling thread half a second after each message, which spaces
                        // out the batch messages sent in a loop; on the main thread the screen
                        // does not respond during the pause.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
    }

//-------------------Reenviar------------------------------------------------------------------------------------------------------------------------------------------
    //Reenviar
    //Vuelve a enviar todos los usuarios agregados SIN PREGUNTAR.
    public void reenviar() {

        Log.d("*MKJ*", "reenviar()");

        aceptaryenviar();
        guardarmodificaciones();

        // Mostrar un cuadro de diálogo de carga
        progressDialog  = new ProgressDialog(Memoria.this);
        progressDialog.setMessage("Enviando todos los usuarios ...");

        progressDialog.setCancelable(false);
        progressDialog.show();

        Arrays.fill(agregartlf, null);
        Arrays.fill(agregarcontrol, null);
        Arrays.fill(borrarcontrol, null);
        Arrays.fill(borrar, null);

            //Buscar todos los telefonos y reenviarlos

            BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdpend = admin.getWritableDatabase();
            ContentValues registro = new ContentValues();
            Cursor fila;
            fila = bdpend.rawQuery("select * from " + memoria, null);
            while (fila.moveToNext())
            {
                String id = fila.getString(fila.getColumnIndex("IDmem"));
                String titulo = fila.getString(fila.getColumnIndex("titulo"));
                String numero = fila.getString(fila.getColumnIndex("numero"));
                String tipo = fila.getString(fila.getColumnIndex("tipo"));
                String estado = fila.getString(fila.getColumnIndex("estado"));
                String Ncontrol = fila.getString(fila.getColumnIndex("Ncontrol"));

                // registro is filled from the memoria row and written twice with different states:
                // once into memoria as suspendido and once into aux as a confirmar row.
                registro.put("titulo", titulo);
                registro.put("numero", numero);
                registro.put("tipo", tipo);
                registro.put("estado", estado);

                Log.d("*MKJ*", "numero " + numero + " numero= " + estado);
                switch (estado) {
                    case "agregado":
                        if (tipo.equals("telefono")) {
                            agregartlf[contagregar] = numero;
                            contagregar++;
                            registro.put("estado", "suspendido");
                            bdpend.update(memoria, registro, "numero=?", new String[]{numero});
                            // The aux row gets a new IDmem from SQLite, since registro has no
                            // IDmem.
                            registro.put("estado", "confirmar agregar");
                            bdpend.insert(memoriaaux, null, registro);
                        } else if (tipo.equals("control remoto")) {
                            if (!numero.startsWith("0.0.0.0.0.")) {
                                agregarcontrol[contagregarcontrol] = numero;
                                contagregarcontrol++;
                                // The aux row starts without a position;
                                // enviar_control_al_SQLmemorias writes the position again when
                                // GRABAR CONTROL is applied.
                                registro.put("Ncontrol", "");
                                registro.put("estado", "confirmar agregar control");
                                bdpend.insert(memoriaaux, null, registro);


                                registro.put("estado", "suspendido");
                                // update returns the number of rows changed; any result other than
                                // one is logged.
                                if (bdpend.update(memoria, registro, "numero=?", new String[]{numero}) != 1) {
                                    Log.d("*MKJ*", "ERROR agregar control");
                                }
                            }
                            else
                                {
                                    Log.d("*MKJ*", "ERROR control_invalido_no_agregar ");
                                    bdpend.delete(memoriaaux, "numero=?", new String[]{numero});
                                    registro.put("Ncontrol", "");
                                    registro.put("estado", "suspendido");
                                    bdpend.update(memoria, registro, "numero=?", new String[]{numero});

                                }

                        }
                        break;

                    case "suspendido":

                        break;

                }

            }
            Log.e("*MKJ*","\n\n\n/////////////////////////////////////////////////////////////");
            Log.d("*MKJ*", "contagregar=" + contagregar);
            Log.d("*MKJ*", "contagregarcontrol=" + contagregarcontrol);
            Log.d("*MKJ*", "contborrar=" + contborrar);

            Log.d("*MKJ*", "contborrarcontrol=" + contborrarcontrol);

            int j;

        // Telefonos: se envian de 5 en 5
        if (contagregar > 0) {
            j = 0;

            // Worked example: seven numbers n1 to n7 give two messages, "CLAVE <clave> GRABAR
            // n1,n2,n3,n4,n5" inside the loop and "CLAVE <clave> GRABAR n6,n7" after it. Null
            // slots are skipped and do not count toward the five.
            for (int i = 0; i < contagregar; i++)
            {
                if (agregartlf[i] != null) {
                    if (j==0) {
                        //primer elemento
                        concatenado=agregartlf[i];
                    } else {
                        //distinto al primer elemento
                        concatenado = concatenado+","+agregartlf[i];
                    }
                    j++;
                }
                agregartlf[i] = null;
                if (j == 5)
                {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                    concatenado = "";
                    j = 0;
                }

            }

            if (!concatenado.equals("")) {
                enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);
            }
            concatenado = "";
            contagregar = 0;


        }

        // Controles: se envian de 3 en 3
        if (contagregarcontrol > 0) {
            j = 0;

            // Four serials s1 to s4 give "GRABAR CONTROL s1, CONTROL s2, CONTROL s3" and then
            // "GRABAR CONTROL s4"; each control carries its own CONTROL word.
            for (int i = 0; i < contagregarcontrol; i++)
            {
                if (agregarcontrol[i] != null) {

                    if ((j == 0)) {
                        //primer elemento
                        concatenado = "CONTROL " + agregarcontrol[i];
                    } else {
                        //distinto al primer elemento
                        concatenado = concatenado + ", CONTROL " + agregarcontrol[i];
                    }
                    j++;
                }

                agregarcontrol[i] = null;
                if (j == 3) {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                    concatenado = "";
                    j = 0;
                }

            }

            if (!concatenado.equals("")) {
                enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

            }

            concatenado = "";
            contagregarcontrol = 0;



            }
        admin.close();
        bdpend.close();
        fila.close();
        // The refresh shows the resent entries as confirmar rows, which brings up Reenviar
        // pendientes when no unsent row remains.
        actualizar();
        // Cerrar el cuadro de diálogo de carga
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Log.d("*MKJ*", "FIN de reenviar");
    }
//-------------------Fin-Reenviar------------------------------------------------------------------------------------------------------------------------------------------

//-------------------Aceptar y enviar------------------------------------------------------------------------------------------------------------------------------------------
    public void aceptaryenviar()
    {
        Log.d("*MKJ*","aceptaryenviar");

        if(  (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) ==PackageManager.PERMISSION_GRANTED)
            )

        {   // Mostrar un cuadro de diálogo de carga
            progressDialog  = new ProgressDialog(Memoria.this);
            progressDialog.setMessage("Espere porfavor (a.y.e)...");
            progressDialog.setCancelable(false);
            progressDialog.show();


            guardarmodificaciones();
            Log.d("*MKJ*","salio de guardarmodificaciones");
            Arrays.fill(agregartlf, null);
            Arrays.fill(agregarcontrol, null);
            Arrays.fill(borrarcontrol, null);
            Arrays.fill(borrar, null);

            BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bdpend = admin.getWritableDatabase();
            ContentValues registro = new ContentValues();
            Cursor fila;
            contagregar = 0;
            contborrar = 0;
            contagregarcontrol = 0;
            contborrarcontrol = 0;


            fila = bdpend.rawQuery("select * from " + memoriaaux, null);
            while (fila.moveToNext()) {
                Log.d("*MKJ*","entro en while");
                String IDmem = fila.getString(fila.getColumnIndex("IDmem"));
                String titulo = fila.getString(fila.getColumnIndex("titulo"));
                String numero = fila.getString(fila.getColumnIndex("numero"));
                String tipo = fila.getString(fila.getColumnIndex("tipo"));
                String estado = fila.getString(fila.getColumnIndex("estado"));
                Log.d("*MKJ*","IDmem:"+IDmem+" estado:"+estado+" numero: "+numero);
                // agregar becomes confirmar agregar; borrar and modificar borrar become confirmar
                // borrar; suspender becomes confirmar suspender; the control states become their
                // confirmar forms. States not listed, confirmar ones included, are neither changed
                // nor sent.
                switch (estado) {

                    case "agregar":
                        agregartlf[contagregar] = numero;
                        contagregar++;
                        registro.put("estado", "confirmar agregar");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                            Log.d("*MKJ*", "ERROR modificar agregar");
                        break;

                    case "borrar":
                        borrar[contborrar] = numero;
                        contborrar++;
                        registro.put("estado", "confirmar borrar");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                            Log.d("*MKJ*", "ERROR borrar");
                        break;

                    // A suspend sends the same BORRAR as a delete; only the aux state, confirmar
                    // suspender rather than confirmar borrar, later tells
                    // enviar_telefonos_al_SQLmemorias to keep the entry as suspendido instead of
                    // removing it.
                    case "suspender":
                        Log.d("*MKJ*", "suspender");
                        borrar[contborrar] = numero;
                        contborrar++;
                        registro.put("estado", "confirmar suspender");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                        Log.d("*MKJ*", "ERROR suspender");
                        break;


                    case "agregar control":
                        // A control with the "0.0.0.0.0." prefix is not sent and keeps "agregar
                        // control", so Aceptar y enviar stays visible until it is undone or
                        // deleted.
                        if (!numero.startsWith("0.0.0.0.0.")) {
                            Log.d("*MKJ*", "case agregar control");
                            agregarcontrol[contagregarcontrol] = numero;
                            contagregarcontrol++;
                            registro.put("estado", "confirmar agregar control");
                            Log.d("*MKJ*", "confirmar agregar control");
                            if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1) {
                                Log.d("*MKJ*", "ERROR agregar control");

                            }

                        } else {
                            Toast.makeText(this, R.string.control_invalido_no_agregar, Toast.LENGTH_LONG).show();
                            Log.d("*MKJ*", String.valueOf(R.string.control_invalido_no_agregar));
                        }
                        break;

                    case "borrar control":
                        Log.d("*MKJ*", "case borrar control");
                        borrarcontrol[contborrarcontrol] = numero;
                        contborrarcontrol++;
                        registro.put("estado", "confirmar borrar control");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                        Log.d("*MKJ*", "ERROR borrar control");
                        break;

                    case "suspender control":
                        borrarcontrol[contborrarcontrol] = numero;
                        contborrarcontrol++;
                        registro.put("estado", "confirmar suspender control");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                            Log.d("*MKJ*", "ERROR suspender control");
                        break;


                    case "modificar borrar":
                        borrar[contborrar] = numero;
                        contborrar++;
                        registro.put("estado", "confirmar borrar");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                            Log.d("*MKJ*", "ERROR modificar borrar");
                        break;


                }
            }

            Log.e("*MKJ*", "//\n\n");
            Log.d("*MKJ*", "contagregar:" + contagregar);
            Log.d("*MKJ*", "contborrar:" + contborrar);
            Log.d("*MKJ*", "contagregarcontrol:" + contagregarcontrol);
            Log.d("*MKJ*", "contborrarcontrol:" + contborrarcontrol);

            int j;
            // Telefonos a agregar: se envian de 5 en 5
            if (contagregar > 0) {
                j = 0;

                // Same five-per-message grouping as in reenviar: twelve numbers give messages of
                // 5, 5 and 2 numbers.
                for (int i = 0; i < contagregar; i++)
                {
                    if (agregartlf[i] != null) {
                        if (j==0) {
                            //primer elemento
                            concatenado=agregartlf[i];
                        } else {
                            //distinto al primer elemento
                            concatenado = concatenado+","+agregartlf[i];
                        }
                        j++;
                    }
                    agregartlf[i] = null;
                    if (j == 5)
                    {
                            enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                            concatenado = "";
                            j = 0;
                        }

                }

                if (!"".equals(concatenado)) {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);
                }
                concatenado = "";
                contagregar = 0;


            }


            // Controles a agregar: se envian de 3 en 3
             if (contagregarcontrol > 0) {
                j = 0;

                for (int i = 0; i < contagregarcontrol; i++)
                {
                    if (agregarcontrol[i] != null) {

                        if ((j == 0)) {
                            //primer elemento
                            concatenado = "CONTROL " + agregarcontrol[i];
                        } else {
                            //distinto al primer elemento
                            concatenado = concatenado + ", CONTROL " + agregarcontrol[i];
                        }
                        j++;
                    }

                    agregarcontrol[i] = null;
                    if (j == 3) {
                        enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                        concatenado = "";
                        j = 0;
                    }

                 }

                if (!concatenado.equals("")) {
                   enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);
                }

                concatenado = "";
                contagregarcontrol = 0;


            }

            // Telefonos a borrar o suspender: se envian de 5 en 5
            if (contborrar > 0) {
                j = 0;


                // Five per message with BORRAR: numbers a to f give "BORRAR a,b,c,d,e" and then
                // "BORRAR f".
                for (int i = 0; i < contborrar; i++)
                {
                    if (borrar[i] != null) {
                        if (j==0) {
                            //primer elemento
                            concatenado=borrar[i];
                        } else {
                            //distinto al primer elemento
                            concatenado = concatenado+","+borrar[i];
                        }
                        j++;
                    }
                    borrar[i] = null;
                    if (j == 5) {
                        enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                        concatenado = "";
                        j = 0;
                     }

                 }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                }
                concatenado = "";
                contborrar = 0;


             }
            // Controles a borrar o suspender: se envia su posicion (Ncontrol), de 5 en 5
            if (contborrarcontrol > 0) {
                j = 0;

                // Controls are removed by position, not serial: Ncontrol is read back from each
                // aux row, so positions 4 and 9 give "BORRAR CONTROL 4,CONTROL 9". A control whose
                // aux row is not found is skipped. Items here are joined by "," with no space,
                // unlike the GRABAR batches.
                for (int i = 0; i < contborrarcontrol; i++) {
                     if (borrarcontrol[i] != null) {
                            // The main loop's cursor is closed before the variable is reused for
                            // each lookup; the close further down closes the last lookup.
                            fila.close();
                            fila = bdpend.rawQuery("select Ncontrol from " + memoriaaux + " where numero==?", new String[]{borrarcontrol[i]});
                            if (fila.moveToFirst()) {
                                if (j == 0) {
                                    //primer elemento
                                    concatenado = "CONTROL " + fila.getString(0);
                                } else {
                                    //distinto al primer elemento
                                    concatenado = concatenado + ",CONTROL " + fila.getString(0);
                                }
                                j++;
                              }
                     }


                    borrarcontrol[i] = null;
                    if (j == 5) {
                            enviarSMJ(telefono, contrasena, "BORRAR "+ concatenado);

                            concatenado = "";
                            j = 0;
                    }

                 }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                }
                concatenado = "";
                contborrarcontrol = 0;


                 }
            admin.close();
            bdpend.close();
            fila.close();
            // The refresh shows the confirmar states, so Reenviar pendientes replaces Aceptar y
            // enviar unless an unsent row, such as a control without serial, remains.
            actualizar();

            // Cerrar el cuadro de diálogo de carga
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
        else
        {
            SolicitarPermisos(Modulos.permiso.TODO);
        }
            Log.d("*MKJ*","salir de aceptar y enviar");

    }

/**
 * The loading dialog is shown first and aceptaryenviar runs 500 ms later on the main thread
 * through a Handler, so the dialog can be drawn before the work holds the thread; aceptaryenviar
 * also shows a dialog of its own.
 */
private void configurarBotonAceptarYEnviar() {
    Button botonAceptarYEnviar = (Button) findViewById(R.id.Baceptoyenvio);
    botonAceptarYEnviar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mostrar un cuadro de diálogo de carga
            final ProgressDialog progressDialog = new ProgressDialog(Memoria.this);
            progressDialog.setMessage("Enviando todos los datos...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Esperar 500 milisegundos antes de ejecutar la tarea
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Memoria.this.aceptaryenviar(); // Enviar todo...
                    progressDialog.dismiss(); // Cerrar el cuadro de diálogo de carga

                }
            }, 500);
        }
    });
}

    /**
     * Same pattern for Reenviar pendientes: the dialog first, ReenviarPendientes 500 ms later on
     * the main thread, then the dialog is closed.
     */
    private void configurarBotonReenviarPendientes() {
        Button botonReenviarPendientes = (Button) findViewById(R.id.EnviarPendientes);
        botonReenviarPendientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mostrar un cuadro de diálogo de carga
                final ProgressDialog progressDialog = new ProgressDialog(Memoria.this);
                progressDialog.setMessage("Reenviando pendientes...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Esperar 500 milisegundos antes de ejecutar la tarea
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Memoria.this.ReenviarPendientes(); // Reenviar pendientes...
                        progressDialog.dismiss(); // Cerrar el cuadro de diálogo de carga

                    }
                }, 500);
            }
        });
    }

//-------------------Reenviar pendientes------------------------------------------------------------------------------------------------------------------------------------------
public void ReenviarPendientes() {
    int j;
    if (  (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) ==PackageManager.PERMISSION_GRANTED)
            )
    {
        guardarmodificaciones();


        Arrays.fill(agregartlf, null);
        Arrays.fill(agregarcontrol, null);
        Arrays.fill(borrarcontrol, null);
        Arrays.fill(borrar, null);

        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdpend = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        Cursor fila;
        fila = bdpend.rawQuery("select * from " + memoriaaux, null);


        while (fila.moveToNext()) {
            String id = fila.getString(fila.getColumnIndex("IDmem"));
            String titulo = fila.getString(fila.getColumnIndex("titulo"));
            String numero = fila.getString(fila.getColumnIndex("numero"));
            String tipo = fila.getString(fila.getColumnIndex("tipo"));
            String estado = fila.getString(fila.getColumnIndex("estado"));

            Log.d("*MKJ*", "estado " + estado + " numero= " + numero);
            switch (estado) {
                case "confirmar agregar":
                    agregartlf[contagregar] = numero;
                    contagregar++;
                    registro.put("estado","confirmar agregar");
                    if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{numero})!=1)
                        Log.e("*MKJ*","ERROR modificar agregar");
                    break;
                case "confirmar borrar":
                    borrar[contborrar] = numero;
                    contborrar++;
                    registro.put("estado","confirmar borrar");
                    if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{numero})!=1)
                        Log.e("*MKJ*","ERROR borrar");
                    break;
                case "confirmar suspender":
                    borrar[contborrar] = numero;
                    contborrar++;
                    registro.put("estado","confirmar suspender");
                    if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{numero})!=1)
                        Log.e("*MKJ*","ERROR suspender");
                    break;

                case "confirmar agregar control":
                    if (!numero.startsWith("0.0.0.0.0.")) {
                        agregarcontrol[contagregarcontrol] = numero;
                        contagregarcontrol++;
                        registro.put("estado", "confirmar agregar control");
                        if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1) {
                            Log.e("*MKJ*", "ERROR agregar control");

                        }
                    } else {
                        // Controls with the "0.0.0.0.0." prefix are skipped with a toast naming
                        // the entry's title; their state stays confirmar agregar control.
                        Toast.makeText(this, "El control remoto " + titulo + " no puede ser agregado debido a que no posee un serial valido\r\nSolo puede ser borrado o suspendido", Toast.LENGTH_LONG).show();
                    }
                    break;

                case "confirmar modificar borrar":
                    borrar[contborrar] = numero;
                    contborrar++;
                    registro.put("estado","confirmar borrar");
                    if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{numero})!=1)
                        Log.e("*MKJ*","ERROR modificar borrar");
                    break;
                case "confirmar borrar control":
                    Log.i("*MKJ*", "case confirmar borrar control");
                    borrarcontrol[contborrarcontrol] = numero;
                    Log.i("*MKJ*", " borrarcontrol[contborrarcontrol]=" + borrarcontrol[contborrarcontrol]);
                    contborrarcontrol++;
                    Log.i("*MKJ*", "contborrarcontrol=" + contborrarcontrol);
                    registro.put("estado", "confirmar borrar control");
                    if (bdpend.update(memoriaaux, registro, "numero=?", new String[]{numero}) != 1)
                        Log.e("*MKJ*", "ERROR borrar control");

                    break;
                case "confirmar suspender control":
                    borrarcontrol[contborrarcontrol] = numero;
                    contborrarcontrol++;
                    registro.put("estado","confirmar suspender control");
                    if(bdpend.update(memoriaaux,registro,"numero=?",new String[]{numero})!=1)
                        Log.e("*MKJ*","ERROR suspender control");
                    break;
            }
        }





        Log.e("*MKJ*", "\n\n\n/////////////////////////////////////////////////////////////");
        Log.d("*MKJ*", "contagregar=" + contagregar);
        Log.d("*MKJ*", "contagregarcontrol=" + contagregarcontrol);
        Log.d("*MKJ*", "contborrar=" + contborrar);
        Log.d("*MKJ*", "contborrarcontrol=" + contborrarcontrol);

        // Telefonos a agregar: se envian de 5 en 5
        if (contagregar > 0) {
            j = 0;

            // Grouping as in aceptaryenviar: five phones per GRABAR, three controls per GRABAR,
            // and five phones or five control positions per BORRAR.
            for (int i = 0; i < contagregar; i++)
            {
                if (agregartlf[i] != null) {
                    if (j==0) {
                        //primer elemento
                        concatenado=agregartlf[i];
                    } else {
                        //distinto al primer elemento
                        concatenado = concatenado+","+agregartlf[i];
                    }
                    j++;
                }
                agregartlf[i] = null;
                if (j == 5)
                {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                    concatenado = "";
                    j = 0;
                }

            }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);
                }
            concatenado = "";
            contagregar = 0;


        }

        // Controles a agregar: se envian de 3 en 3
        if (contagregarcontrol > 0) {
            j = 0;

            for (int i = 0; i < contagregarcontrol; i++)
            {
                if (agregarcontrol[i] != null) {

                    if ((j == 0)) {
                        //primer elemento
                        concatenado = "CONTROL " + agregarcontrol[i];
                    } else {
                        //distinto al primer elemento
                        concatenado = concatenado + ", CONTROL " + agregarcontrol[i];
                    }
                    j++;
                }

                agregarcontrol[i] = null;
                if (j == 3) {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                    concatenado = "";
                    j = 0;
                }

            }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "GRABAR " + concatenado);

                }


            concatenado = "";
            contagregarcontrol = 0;




        }
        // Telefonos a borrar o suspender: se envian de 5 en 5
        if (contborrar > 0) {
            j = 0;


            for (int i = 0; i < contborrar; i++)
            {
                if (borrar[i] != null) {
                    if (j==0) {
                        //primer elemento
                        concatenado=borrar[i];
                    } else {
                        //distinto al primer elemento
                        concatenado = concatenado+","+borrar[i];
                    }
                    j++;
                }
                borrar[i] = null;
                if (j == 5) {
                    enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                    concatenado = "";
                    j = 0;
                }

            }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                }
            concatenado = "";
            contborrar = 0;




        }
        // Controles a borrar o suspender: se envia su posicion (Ncontrol), de 5 en 5
        if (contborrarcontrol > 0) {
            j = 0;

            for (int i = 0; i < contborrarcontrol; i++) {
                    if (borrarcontrol[i] != null) {
                        fila.close();
                        // Positions come from each control's aux row, as in aceptaryenviar.
                        fila = bdpend.rawQuery("select Ncontrol from " + memoriaaux + " where numero==?", new String[]{borrarcontrol[i]});
                        if (fila.moveToFirst()) {
                            if (j == 0) {
                                //primer elemento
                                concatenado = "CONTROL " + fila.getString(0);
                            } else {
                                //distinto al primer elemento
                                concatenado = concatenado + ",CONTROL " + fila.getString(0);
                            }
                            j++;
                        }
                    }


                borrarcontrol[i] = null;
                if (j == 5) {
                    enviarSMJ(telefono, contrasena, "BORRAR "+ concatenado);

                    concatenado = "";

                    j = 0;
                }

            }

                if (!concatenado.equals("")) {
                    enviarSMJ(telefono, contrasena, "BORRAR " + concatenado);

                }
            concatenado = "";
            contborrarcontrol = 0;


        }
        admin.close();
        bdpend.close();
        fila.close();
        // The states were written back unchanged, so the redraw shows the same rows still awaiting
        // the module.
        actualizar();
    }
    else
    {
        SolicitarPermisos(Modulos.permiso.TODO);
    }
}


//-------------------Fin-Reenviar pendientes------------------------------------------------------------------------------------------------------------------------------------------

    public void enviar_telefonos_al_SQLmemorias(String comando, String telefono) {

        Log.d("*MKJ*", "enviar_telefonos_al_SQLmemorias( " + comando + " , " + telefono + " )");
        String telefono1 = verifica_y_arreglar_numero(telefono);
        Log.d("*MKJ*", "telefono= " + telefono1);
        BasededatosSQL admin1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmemoria = admin1.getWritableDatabase();
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila;
        ContentValues registro = new ContentValues();
        fila = bd.rawQuery("select IDmem,titulo,numero,tipo,estado from " + memoriaaux + " where numero=?", new String[]{telefono1});


        //si se encuentra en la lista auxiliar

        if (fila.moveToFirst())
        {

            String estado = fila.getString(4);
            registro.put("titulo", fila.getString(1));
            registro.put("numero", fila.getString(2));
            registro.put("tipo", fila.getString(3));
            fila.close();
            Log.d("*MKJ*", "comando " + comando + " estado " + estado);

            // confirmar agregar with GRABAR: a suspended memoria row becomes agregado and the aux
            // row is deleted; with no memoria row, a new agregado row is inserted and the aux row
            // deleted. If memoria has the number in another state, only a log line is written and
            // the aux row stays.
            if (estado.equals("confirmar agregar") && (comando.equals("GRABAR"))) {

                Log.d("*MKJ*", "encontro un confirmar agregar");
                fila = bdmemoria.rawQuery("select estado from " + memoria + " where numero=?", new String[]{telefono1});
                if (fila.moveToFirst()) {
                    if(fila.getString(0).equals("suspendido"))
                    {

                        registro.put("estado", "agregado");
                        bdmemoria.update(memoria, registro, "numero=?", new String[]{telefono1});
                        bdmemoria.delete(memoriaaux, "numero=?", new String[]{telefono1});
                    }
                    Log.d("*MKJ*", "ERROR ya el numero estaba ingresado");
                } else {
                    registro.put("estado", "agregado");
                    bdmemoria.insert(memoria, null, registro);
                    bdmemoria.delete(memoriaaux, "numero=?", new String[]{telefono1});
                    Log.d("*MKJ*", "agregado al SQL" + registro);
                }


            } else if (estado.equals("confirmar borrar") && (comando.equals("BORRAR"))) {

                // "confirmar borrar" with BORRAR removes the phone from memoria and from aux.
                Log.d("*MKJ*", "encontro un confirmar borrar");
                fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from " + memoriaaux + " where numero=?", new String[]{telefono1});
                if (fila.moveToFirst()) {
                    //eliminar de aux
                    bdmemoria.update(memoriaaux, registro, "numero=?", new String[]{telefono1});
                    bdmemoria.delete(memoria, "numero=?", new String[]{telefono1});
                    bdmemoria.delete(memoriaaux, "numero=?", new String[]{telefono1});

                    Log.d("*MKJ*", "borrado del SQL" + registro);
                } else {
                    Log.d("*MKJ*", "ERROR el numero no esta en el SQL");
                }
            } else if (estado.equals("confirmar suspender") && (comando.equals("BORRAR"))) {
                Log.d("*MKJ*", "encontro un confirmar suspender");
                fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from " + memoriaaux + " where numero=?", new String[]{telefono1});
                if (fila.moveToFirst()) {
                    registro.put("estado", "suspendido");
                    bdmemoria.update(memoria, registro, "numero=?", new String[]{telefono1});
                    bdmemoria.delete(memoriaaux, "numero=?", new String[]{telefono1});

                    Log.d("*MKJ*", "suspendido del SQL" + registro);
                } else {
                    Log.d("*MKJ*", "ERROR el numero no esta en el SQL");
                }
            }
        }
        else   // si NO existe en la lista auxiliar
        {

            Log.d("*MKJ*", "No esta en memoria aux");
            // No aux row means nothing was pending, so memoria simply follows the module: BORRAR
            // suspends an agregado entry, GRABAR reactivates a suspended one, and a repeated
            // command only logs.
            fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from " + memoria + " where numero=?", new String[]{telefono1});

            if (fila.moveToFirst())//si esta en el SQL memoria, actualizar su estado segun el comando
            {

                String estado = fila.getString(4);
                registro.put("titulo", fila.getString(1));
                registro.put("numero", fila.getString(2));
                registro.put("tipo", fila.getString(3));


                if (estado.equals("agregado") && (comando.equals("GRABAR"))) {
                    Log.d("*MKJ*", "El numero ya esta agregado");
                }
                if (estado.equals("agregado") && (comando.equals("BORRAR"))) {
                    Log.d("*MKJ*", "El numero estaba AGREGADO y cambio a SUSPENDIDO sin tener acciones pendientes");
                    registro.put("estado", "suspendido");
                    bdmemoria.update(memoria, registro, "numero=?", new String[]{telefono1});

                }
                if (estado.equals("suspendido") && (comando.equals("BORRAR"))) {
                    Log.d("*MKJ*", "El numero ya esta suspendido");
                }
                if (estado.equals("suspendido") && (comando.equals("GRABAR"))) {
                    Log.d("*MKJ*", "El numero estaba SUSPENDIDO y cambio a AGREGADO sin tener acciones pendientes");
                    registro.put("estado", "agregado");
                    bdmemoria.update(memoria, registro, "numero=?", new String[]{telefono1});

                }


            } //Si no esta en el SQL memorias agregarlo o suspenderlo
            else {
                //no esta en memoria ni memoria aux
                Log.d("*MKJ*", "No esta en memoria ni memoria aux");
                // A number unknown to both tables is stored as confirmed with a fixed title:
                // GRABAR as agregado titled "Agregado desde el módulo", BORRAR as suspendido
                // titled "Borrado desde el módulo". Any other comando stores nothing. Both are
                // stored as tipo telefono.
                if (comando.equals("GRABAR")) {
                    registro.put("titulo", "Agregado desde el módulo");
                    registro.put("numero", telefono1);
                    registro.put("tipo", "telefono");
                    registro.put("estado", "agregado");
                    bdmemoria.insert(memoria, null, registro);
                    Log.d("*MKJ*", "AGREGADO a memoria sin tener acciones pendientes");
                }
                if (comando.equals("BORRAR")) {
                    registro.put("titulo", "Borrado desde el módulo");
                    registro.put("numero", telefono1);
                    registro.put("tipo", "telefono");
                    registro.put("estado", "suspendido");
                    bdmemoria.insert(memoria, null, registro);
                    Log.d("*MKJ*", "suspendido a memoria sin tener acciones pendientes");
                }
            }
        }


        registro.clear();
        registro.put("actualizar", "SI");

        // Raises the module's update flag; the next timer run sees "SI" and calls actualizar,
        // which lowers it again.
        bdmemoria.update("modulos", registro, "seleccion='true' ", null);

        fila.close();
        bd.close();
        bdmemoria.close();
        admin.close();
        admin1.close();
    }

    //Controles remotos
private void enviar_control_al_SQLmemorias(String comando, String numero)

{
    Log.d("*MKJ*","enviar_control_al_SQLmemorias( "+comando+" , "+numero+" )");

        BasededatosSQL admin1=new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bdmemoria = admin1.getWritableDatabase();

        BasededatosSQL admin=new BasededatosSQL(this,null,null,1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        Cursor fila;
        Cursor fila1;
        ContentValues registro = new ContentValues();

        switch (comando)
        {

            case "GRABAR CONTROL":
                String estadobuscado="confirmar agregar control";
                fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado+"'", null);
                // With a pending add, the control is written to memoria as agregado at this
                // position, but only if memoria has no row with its serial, and its aux row is
                // removed. Example: serial "A1B2" pending and numero "12" give a memoria row A1B2
                // with Ncontrol 12.
                if (fila.moveToFirst())
                {
                    String Idmem= fila.getString(0);
                    String titulo = fila.getString(1);
                    String usuario = fila.getString(2);
                    String tipo = fila.getString(3);
                    String estado = fila.getString(4);

                    registro.put("Ncontrol", numero);
                    registro.put("titulo", titulo);
                    registro.put("numero", usuario);
                    registro.put("tipo", tipo);
                    registro.put("estado", "agregado");
                    Log.d("*MKJ*","Id: "+Idmem+" titulo: "+titulo+" usuario: "+usuario+" tipo: "+tipo+" estado: "+estado);
                    fila1 = bdmemoria.rawQuery("select * from "+memoria+" where numero=?", new String[]{usuario});

                    if (!fila1.moveToFirst())
                    {bdmemoria.insert(memoria, null, registro);}
                    bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});
                    Log.d("*MKJ*", "Agregado: "+titulo+" control: "+usuario+" Numero del control: "+numero);
                 }
                  else
                 {

                        Log.d("*MKJ*", "No existe control remoto pendiente por agregar");
                        // No pending add: if memoria already has a control at this position, that
                        // entry is kept and any aux row for its serial is dropped.
                        fila1 = bdmemoria.rawQuery("select * from "+memoria+" where Ncontrol=?", new String[]{numero});
                        if (fila1.moveToFirst())
                        {
                            String Idmem= fila1.getString(0);
                            String titulo = fila1.getString(1);
                            String usuario = fila1.getString(2);
                            String tipo = fila1.getString(3);
                            String estado = fila1.getString(4);

                            registro.put("Ncontrol", numero);
                            registro.put("titulo", titulo);
                            registro.put("numero", usuario);
                            registro.put("tipo", tipo);
                            registro.put("estado", "agregado");
                            Log.d("*MKJ*","Id: "+Idmem+" titulo: "+titulo+" usuario: "+usuario+" tipo: "+tipo+" estado: "+estado);
                            fila1 = bdmemoria.rawQuery("select * from "+memoria+" where numero=?", new String[]{usuario});
                            if (!fila1.moveToFirst())
                            {bdmemoria.insert(memoria, null, registro);}
                            bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});
                            Log.d("*MKJ*", "Agregado sin pendiente: "+titulo+" control: "+usuario+" Numero del control: "+numero);
                        }
                        else
                        {
                            Log.d("*MKJ*", "no exite control ni pendiente por agregar ni con un numero diferente");
                            // Unknown position: a placeholder is stored as agregado, so position
                            // 12 becomes numero "0.0.0.0.0.12" titled "CONTROL 12 sin serial". The
                            // add and resend paths check this prefix and refuse to send such
                            // controls.
                            registro.put("Ncontrol", numero);
                            registro.put("titulo", "CONTROL " + numero + " sin serial");
                            registro.put("numero", "0.0.0.0.0." + numero);
                            registro.put("tipo", "control remoto");
                            registro.put("estado", "agregado");

                            bdmemoria.insert(memoria,null,registro);
                            Log.d("*MKJ*", "Agregado desde cero:");
                        }
                 }

                registro.clear();
                registro.put("actualizar", "SI");
                bdmemoria.update("modulos", registro, "seleccion='true' ", null);
                fila1.close();

                admin1.close();
                bdmemoria.close();
                break;

            case "BORRAR CONTROL":

                String estadobuscado1="confirmar borrar control";
                String estadobuscado2="confirmar suspender control";
                // Takes the first aux row awaiting either a control delete or a control suspend.
                fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado1+"'"+"or estado=='"+estadobuscado2+"'", null);
                if (fila.moveToFirst())
                {

                    String Idmem= fila.getString(0);
                    String titulo = fila.getString(1);
                    String usuario = fila.getString(2);
                    String tipo = fila.getString(3);
                    String estado = fila.getString(4);

                    registro.put("titulo", titulo);
                    registro.put("numero", usuario);
                    registro.put("tipo", tipo);
                    registro.put("Ncontrol", numero);
                    switch (estado)
                    {
                        // A confirmed delete removes the control from both tables.
                        case "confirmar borrar control":
                            bdmemoria.delete(memoria, "numero=?", new String[]{usuario});
                            bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});


                            break;

                        // A confirmed suspend stores suspendido with the reported position,
                        // updating the memoria row, or inserting one when the serial is missing
                        // there.
                        case "confirmar suspender control":
                            registro.put("estado", "suspendido");
                            Log.d("*MKJ*", "Id: " + Idmem + " titulo: " + titulo + " usuario: " + usuario + " tipo: " + tipo + " estado: " + estado);
                            fila = bdmemoria.rawQuery("select * from " + memoria + " where numero=?", new String[]{usuario});

                            if (fila.moveToFirst()) {
                                bdmemoria.update(memoria, registro, "numero=?", new String[]{usuario});
                            } else {

                                bdmemoria.insert(memoria, null, registro);
                                bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});
                                Log.d("*MKJ*", "Suspendido: " + titulo + " control: " + usuario + " Numero del control: " + numero);
                            }

                            break;

                        default:
                            bdmemoria.insert(memoria,null,registro);
                            break;
                    }


                    // Once a matching row was found, its aux row is removed on every path.
                    bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});
                }

                registro.clear();
                registro.put("actualizar", "SI");
                bdmemoria.update("modulos", registro, "seleccion='true' ", null);
                fila.close();

                admin1.close();
                bdmemoria.close();


                break;
            case "ERROR CONTROL":
                Log.d("*MKJ*","Entrar en control ERROR");
                String estadobuscado3="confirmar agregar control";
                // The first pending control add is stored in memoria as suspendido with the given
                // number as Ncontrol, and its aux row is removed; with none pending nothing
                // changes.
                fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado3+"'", null);
                if (fila.moveToFirst())
                {
                    String Idmem= fila.getString(0);
                    String titulo = fila.getString(1);
                    String usuario = fila.getString(2);
                    String tipo = fila.getString(3);
                    String estado = fila.getString(4);

                    registro.put("titulo", titulo);
                    registro.put("numero", usuario);
                    registro.put("tipo", tipo);
                    registro.put("Ncontrol", numero);
                    registro.put("estado", "suspendido");


                        bdmemoria.insert(memoria, null, registro);
                        bdmemoria.delete(memoriaaux, "numero=?", new String[]{usuario});
                        Log.d("*MKJ*", "actualizo a: " + titulo);
                    fila.close();

                    admin1.close();
                    bdmemoria.close();
                }

                break;

        }

}

//-------------------sincronizar()------------------------------------------------------------------------------------------------------------------------------------------
//Pasa todos los usuarios a suspendido y solicita la memoria al módulo con el comando MEMORIA
public void sincronizar()
{   if (  (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_GRANTED)
            &&(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) ==PackageManager.PERMISSION_GRANTED)    )

{
    BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
    SQLiteDatabase bd = ad.getWritableDatabase();
    ContentValues registro = new ContentValues();
    //pasar todos los telefonos a suspendidos

    registro.put("estado", "suspendido");
    registro.put("Ncontrol", "");
    bd.update(memoria, registro, "tipo='telefono'", null);
    registro.clear();
    //pasar todos los controles a suspendidos
    registro.put("estado", "suspendido");
    bd.update(memoria, registro, "tipo='control remoto'", null);

    registro.clear();
    registro.put("solicitarmem", 1);
    registro.put("ultimaposmem", 1);
    bd.update("modulos", registro, "seleccion='true' ", null);

    ad.close();
    bd.close();

    enviarSMJ(telefono,contrasena,"MEMORIA");
}
else
{
    SolicitarPermisos(Modulos.permiso.TODO);
}
}

    //---------------Menu---------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cargar el menú desde el archivo XML
        getMenuInflater().inflate(R.menu.menu_memoria, menu);

        menu.removeItem(1);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home returns to Modulos and finishes this screen; the other items open screens or start the
     * add, sync, share and resend flows. Unknown items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar las opciones del menu
        switch (item.getItemId()) {
            // Boton <- Flecha superior izquierda
            case android.R.id.home:
                Intent i = new Intent(this, Modulos.class);

                startActivity(i);

                finish();
                return true;

            case R.id.agregar:
                Log.i("*MKJ*","Pulso agregar, agregar="+agregar);
                // Guardar and cancelar put agregar back to 0, so the toggle normally leaves it at
                // 1 and the dialog opens in add mode.
                if(agregar==0) {agregar=1;}
                else{ agregar=0;}
                Log.i("*MKJ*","luego agregar="+agregar);
                Dialogomultifunciones (null, null, null, null, null, null);
                actualizar();

                return true;

            case R.id.configuraciones:

                    i = new Intent(this,Configuraciones.class);

                    startActivity(i);
                    return true;


            case R.id.historial:


                    i = new Intent(this, Historial.class);
                    startActivity(i);
                    return true;
            case R.id.Buscar:
                Log.i("*MKJ*","Pulso buscar");
                i = new Intent(this,Busqueda.class);
                startActivity(i);
                return true;
            case R.id.sincronizar:
                dialogosincronizar(Idmod,telefono,contrasena);
                return true;
            case R.id.compartirmemoria:
                // Sharing runs only on API 16 (JELLY_BEAN) or newer; on older devices the item
                // does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    compartir();
                }
                return true;
            case R.id.reenviartodo:
                dialogoreenviartodo(Idmod,telefono,contrasena);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
