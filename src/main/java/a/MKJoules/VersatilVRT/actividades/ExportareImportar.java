package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.R;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class ExportareImportar extends AppCompatActivity {
    public String Id;
    public String descripcion;
    public String telefono;
    public String password;
    String memoria;
    String memoriaaux;

    String version = "";
    int verCode = 0;

    private static final int REQUEST_CODE_PERMISSION = 1001;
    String nombrearchivo = "VersatilVRT";
    String direccionarchivo = "";
    String ApplicationID = "a.mkjappdev.vrtadmin";
    int PICKFILE_RESULT_CODE = 1;
    int UNIQUE_REQUEST_CODE = 1;
    private boolean Permission_external_storage_manager_solicitado = false;
    private File privateRootDir;
    private File imagesDir;

    String[] imageFilenames;
    File[] imageFiles;


    public void alerta_de_permisos_sms() {//No sirve para nada, lo aconsejable es hacer y aviso y forzar a que deba otorgar el permiso o no usar la app
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void alerta_de_permisos_storage() {//No sirve para nada, lo aconsejable es hacer y aviso y forzar a que deba otorgar el permiso o no usar la app
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos_alamacenamiento);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void alerta_de_permisos_manage_ext() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos_manager_ext);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void alerta_de_permisos_tlf() {//No sirve para nada, lo aconsejable es hacer y aviso y forzar a que deba otorgar el permiso o no usar la app
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sin_permisos_sms);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {//callback de la solicitud de permisos

        // The loop ignores requestCode and dispatches on each permission name. Each listed case
        // ends in break, so after a multi-permission request every entry is looked at and each
        // denied one shows its alert. An empty grantResults, as after a cancelled dialog, skips
        // the loop entirely.
        for (int i = 0; i < grantResults.length; i++) {
            Log.d("*MKJ*", "requestCode=" + requestCode);
            Log.d("*MKJ*", "permissions=" + permissions[i]);
            Log.d("*MKJ*", "grantResults=" + grantResults[i]);

            switch (permissions[i]) {//el permiso llega como string, p. ej. android.permission.RECEIVE_SMS
                case Manifest.permission.SEND_SMS:
                case Manifest.permission.RECEIVE_SMS:
                case Manifest.permission.READ_SMS:
                    if ((grantResults.length > 0) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {//si se otorgo el permiso
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");

                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        alerta_de_permisos_sms();
                    }
                    break;//sigo con el siguiente permiso

                case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                    if ((grantResults.length > 0) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {//si se otorgo el permiso
                        Log.d("*MKJ*", "Permiso de MANAGE_EXTERNAL_STORAGE OK");
                    } else {
                        Log.d("*MKJ*", "Permiso de MANAGE_EXTERNAL_STORAGE NEGADO");
                    }
                    break;


                case Manifest.permission.READ_PHONE_STATE:
                    if ((grantResults.length > 0) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {//si se otorgo el permiso
                        Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");

                    } else {
                        Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                        alerta_de_permisos_tlf();
                    }
                    break;//sigo con el siguiente permiso

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if ((grantResults.length > 0) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {//si se otorgo el permiso
                        Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");

                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                        alerta_de_permisos_storage();
                    }
                    break;//sigo con el siguiente permiso

                default://check por defecto por si falla algo, pongo el del permiso de storage
                    if ((grantResults.length > 0) && (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {//si se otorgo el permiso
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  Otorgado");

                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  NEGADO");
                        alerta_de_permisos_storage();
                    }
                    return;//salgo por que ya no hay nada que hacer por lo menos por ahora en este instante

            }
        }
    }


    /**
     * The local REQUEST_CODE_PERMISSION shadows the field. The code values sent (0, 1, 2, 1234)
     * are not read back, because onRequestPermissionsResult switches on the permission name. Below
     * API 23 nothing is requested, since permissions granted at install need no runtime request.
     */
    public void SolicitarPermisos(Modulos.permiso permisode) {//solicita los permisos correspondientes al tipo pedido
        String[] permisos = null;
        int REQUEST_CODE_PERMISSION = 0;
        Log.d("*MKJ*", "permisode=" + permisode);

        if (Build.VERSION.SDK_INT >= 23) {

            switch (permisode) {
                case SMS_RECEIVE:
                    REQUEST_CODE_PERMISSION = 0;
                    permisos = new String[]{
                            android.Manifest.permission.RECEIVE_SMS
                    };
                    break;

                case SMS_SEND:
                    REQUEST_CODE_PERMISSION = 0;
                    permisos = new String[]{
                            android.Manifest.permission.SEND_SMS
                    };
                    break;

                case SMS_READ:
                    REQUEST_CODE_PERMISSION = 0;
                    permisos = new String[]{
                            android.Manifest.permission.READ_SMS
                    };

                    break;

                case SD_READ:
                    REQUEST_CODE_PERMISSION = 1;
                    permisos = new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    break;

                case SD_WRITE:
                    REQUEST_CODE_PERMISSION = 1;
                    permisos = new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    break;
                case TLF:
                    REQUEST_CODE_PERMISSION = 2;
                    permisos = new String[]{
                            android.Manifest.permission.READ_PHONE_STATE
                    };
                    break;

                case TODO:
                    REQUEST_CODE_PERMISSION = 1234;
                    permisos = new String[]{
                            android.Manifest.permission.RECEIVE_SMS,
                            android.Manifest.permission.SEND_SMS,
                            android.Manifest.permission.READ_SMS,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    };
                    break;

                case STORAGE:
                    REQUEST_CODE_PERMISSION = 2;
                    permisos = new String[]{
                            android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    };
                    break;

                default:
                    return;//salir por q no se definio que necesitaba del permiso
            }


            ActivityCompat.requestPermissions(ExportareImportar.this, permisos, REQUEST_CODE_PERMISSION);


        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        Permission_external_storage_manager_solicitado = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Permission_external_storage_manager_solicitado = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //capturar algo si se presiona el boton de atras de abajo
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("*MKJ*", "se presiono atras");
            // CLEAR_TOP finishes every activity above an existing Modulos in the task. Returning
            // true consumes the key, so the default back handling does not also run.
            Intent volver = new Intent(ExportareImportar.this, Modulos.class);
            volver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(volver);
            return (true);
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("*MKJ*", "onCreate exportar e importar");


        //ACCESSOS ESPECIALES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// Android 11 o superior: acceso a todos los archivos
            if (!Environment.isExternalStorageManager() && !Permission_external_storage_manager_solicitado) {
                // Set before leaving for the settings screen, so coming back to this instance does
                // not open it a second time. onStop and onDestroy reset it.
                Permission_external_storage_manager_solicitado = true;//para que una vez regrese no se vuelva a preguntar

                Log.i("*MKJ*", "NO tiene PERMISO de manage external storage");
                // All-files access is a special permission that is switched on from this settings
                // screen, not from the runtime permission dialog.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                Log.i("*MKJ*", "uri=" + uri);

                intent.setData(uri);
                startActivity(intent);

            }
        }

        Log.i("*MKJ*", "onCreate exportar e importar");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exportareimportar);



        EditText archivoaexportar = findViewById(R.id.archivoaexportar);

        // The null name and factory and version 1 are passed on to BasededatosSQL as they are.
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);//Le mando Null por q ya se en q version esta y de q hay modulos
        SQLiteDatabase bd = admin.getWritableDatabase();//abro la tabla en modo escritura porq despues probablemente actualize los datos


        // Only the first matching row is read. seleccion is compared against the text 'true'. With
        // no selected module, the fields stay null and the export name is not prefilled.
        Cursor fila = bd.rawQuery("select * from modulos where seleccion='true'", null);

        if (fila.moveToFirst()) {//porq debe devolver solo uno

            Id = fila.getString(fila.getColumnIndex("IDmod"));

            descripcion =  fila.getString(fila.getColumnIndex("descripcion"));
            telefono = fila.getString(fila.getColumnIndex("telefono"));
            password = fila.getString(fila.getColumnIndex("clave"));

            Log.i("*MKJ*","fin");

            // memoria is built from the selected module's IDmod. With IDmod 7 it becomes
            // "memoria7".
            memoria="memoria"+ Id;

            Log.i("*MKJ*", "onCreate exportar e importar");
            Calendar c = Calendar.getInstance();
            int ano_actual, mes_actual, dia_actual, hora_actual, minuto_actual;
            ano_actual = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January becomes 1.
            mes_actual = c.get(Calendar.MONTH) + 1;
            dia_actual = c.get(Calendar.DAY_OF_MONTH);
            hora_actual = (c.get(Calendar.HOUR_OF_DAY));
            minuto_actual = (c.get(Calendar.MINUTE));



            String fecha = "(" + dia_actual + "-" + mes_actual + "-" + ano_actual + "-" + hora_actual + "_" + minuto_actual + ")";
            String archivo_destino = "VersatilVRT" + fecha;//este es el resultado del archivo final a exportar
            archivoaexportar.setText(archivo_destino);
        }


        fila.close();


        admin.close();
        bd.close();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setLogo(R.drawable.telefono);

        Bundle extra = getIntent().getExtras();
        Log.d("*MKJ*", "extra " + extra);
        // Whenever any extra is present, both nombrearchivo and direccionarchivo are read. They
        // are removed from the intent afterwards so the same values are not read again from it.
        if (extra != null) {


            EditText archivoaimportar = findViewById(R.id.archivoaimportar);

            Intent intent = getIntent();
            String nombrearchivo2 = intent.getStringExtra("nombrearchivo");
            String direccionarchivo2 = intent.getStringExtra("direccionarchivo");
            intent.removeExtra("nombrearchivo");
            intent.removeExtra("direccionarchivo");

            assert archivoaimportar != null;
            // Both parts must be non-empty. "dir" and "x.db" give "dir/x.db".
            if ((direccionarchivo2.length() != 0) && (nombrearchivo2.length() != 0)) {
                archivoaimportar.setText(direccionarchivo2 + "/" + nombrearchivo2);
            }
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        privateRootDir = getFilesDir();
        imagesDir = new File(privateRootDir, "images");

        // listFiles returns null when the images folder does not exist, so imageFiles can be null.
        this.imageFiles = imagesDir.listFiles();

        // RESULT_CANCELED is what the caller sees if this activity ends
        // without setting another result.
        setResult(Activity.RESULT_CANCELED, null);//por si matan el activity antes de que finalice

    }

    /**
     * Creates the parent folders and the target file first, so FileOutputStream never fails for a
     * missing directory. The finally block closes both channels even when the transfer throws.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!destination.getParentFile().exists())
            destination.getParentFile().mkdirs();

        if (!destination.exists()) {
            destination.createNewFile();
        }

        FileChannel src = null;
        FileChannel dst = null;

        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            // A single transferFrom call, starting at position 0, for the whole source size.
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null)
                src.close();
            if (dst != null)
                dst.close();
        }
    }


    //**********************************Exportar e importar archivos*********************************************


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker is started with PICKFILE_RESULT_CODE but answered here under
        // UNIQUE_REQUEST_CODE. Both are 1, and they must stay equal or picked files are ignored.
        if (requestCode == UNIQUE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {//si regresa de haber escogido algun archivo a importar

                if (data != null) {
                    Uri uri = data.getData();
                    Log.i("*MKJ*", "Uri: " + uri);

                    assert uri != null;
                    String uriString = uri.toString();
                    File myFile = new File(uriString);
                    String path = uri.getPath();
                    String displayName = null;

                    if (uriString.startsWith("content://")) {//si el UrI es content://
                        // A content URI names no file: the field keeps the URI itself, and
                        // importar_db opens it through the ContentResolver.
                        path = uriString;
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                                Log.d("nameeeee>>>>  ", displayName);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (uriString.startsWith("file://")) {//si el UrI es file://
                        displayName = myFile.getName();
                        Log.d("nameeeee>>>>  ", displayName);
                    }
                    EditText  archivoaimportar = this.findViewById(R.id.archivoaimportar);
                    archivoaimportar.setText(path);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void buscarimportar(View v) {
        // Picking, exporting, importing and sharing all require READ_EXTERNAL_STORAGE first.
        // Without it they only start the SD_READ request and the user has to tap again after
        // granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//si existe el permiso
            Intent Intent_chooseFile = new Intent(Intent.ACTION_PICK);
            // The picker is limited to local content of type application/db that can be opened as
            // a stream.
            Intent_chooseFile.setType("application/db");
            Intent_chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
            Intent_chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent_chooseFile, PICKFILE_RESULT_CODE);
        } else {//no existe el permiso
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }

        }
    }

    public void exportar_db(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//si existe el permiso

            EditText archivoaexportar = findViewById(R.id.archivoaexportar);

            if (archivoaexportar != null) {

                Calendar c = Calendar.getInstance();
                //Obtenemos los valores de los diferentes campos referentes a la fecha y hora
                int ano_actual, mes_actual, dia_actual, hora_actual, minuto_actual;
                ano_actual = c.get(Calendar.YEAR);
                mes_actual = c.get(Calendar.MONTH) + 1;//Calendar.MONTH empieza en 0
                dia_actual = c.get(Calendar.DAY_OF_MONTH);

                hora_actual = (c.get(Calendar.HOUR_OF_DAY));
                minuto_actual = (c.get(Calendar.MINUTE));

                // The date parts are not zero-padded: hour 9 and minute 5 give "9_5". Two exports
                // in the same minute produce the same name and the second one overwrites the
                // first.
                String fecha = "(" + dia_actual + "-" + mes_actual + "-" + ano_actual + "-" + hora_actual + "_" + minuto_actual + ")";


                String archivo_destino = archivoaexportar.getText().toString();
                // The field was prefilled in onCreate without an extension, so ".db" is always
                // appended. Typing "copia" gives "copia.db". An empty field falls back to a fresh
                // timestamped name.
                if (archivo_destino.length() != 0) {
                    //existe y se ingreso un nombre de arcivo

                    archivo_destino = archivo_destino + ".db";
                } else {
                    //El campo EXISTE pero esta vacio, seleciono el nombre predeterminado
                    archivo_destino = "VersatilVRT" + fecha + ".db";

                }
                Log.i("*MKJ*", "el archivo a exportar es:" + archivo_destino);
                // Environment.getDataDirectory() is /data, so this resolves to
                // /data/data/<ApplicationID>/databases/VersatilVRT.db. It reads the package named
                // in ApplicationID, not getPackageName().
                String archivo_origen = "data/" + ApplicationID + "/databases/VersatilVRT.db";

                // App-specific external folder. mkdir only creates the last path element and does
                // nothing when it already exists.
                File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
                File data = Environment.getDataDirectory().getAbsoluteFile();

                Log.i("*MKJ*", "sd:" + sd);
                Log.i("*MKJ*", "data:" + data);


                sd.mkdir();

                File currentDB = new File(data, archivo_origen);
                File backupDB = new File(sd, archivo_destino);


                try {
                    FileChannel source = new FileInputStream(currentDB).getChannel();
                    FileChannel destination = new FileOutputStream(backupDB).getChannel();

                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                    // lastIndexOf returns -1 when there is no '/', so +1 yields 0 and the whole
                    // name is shown. "a/b.db" shows "b.db".
                    Toast.makeText(this, "Guardado en la carpeta VersatilAPP \n " + archivo_destino.substring(archivo_destino.lastIndexOf('/') + 1, archivo_destino.length()), Toast.LENGTH_LONG).show();

                    // The share step reads from Download/VersatilApp, so it only finds the file if
                    // this copy into that folder succeeded.
                    copyDbToExternal(archivo_destino);


                    share_file_desde_mem_int(archivo_destino);

                } catch (IOException e) {
                    Log.d("*MKJ*", "error catch " + e);
                    Toast.makeText(this, "ERROR" + e, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else {
                Log.d("*MKJ*", "el nombre es null");
            }
        } else {//no existe el permiso
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }

        }
    }

    public void importar_db(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//si existe el permiso

            EditText archivoaimportar = findViewById(R.id.archivoaimportar);

            if (archivoaimportar != null) {
                String archivo_origen = archivoaimportar.getText().toString();
                if (archivo_origen.length() != 0) {
                    Log.d("*MKJ*", "el archivo a importar es " + archivo_origen);

                    Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();

                    // The imported file is written over the live database path under
                    // /data/data/<ApplicationID>/databases.
                    String archivo_destino = "data/" + ApplicationID + "/databases/VersatilVRT.db";

                    File currentDB = new File(archivo_origen);
                    //El archivo externo DESDE DONDE SE VA A IMPORTAR
                    File backupDB = new File(data, archivo_destino);
                    //El archivo interno PARA SOBREESCIBIR LA NUEVA BASE DE DATOS


                    try {
                        // The backup has to be taken before the copy below overwrites
                        // VersatilVRT.db. volverabasededatosoriginal only restores from
                        // copiadeseguridad.db, so this call is the only source it can restore
                        // from: without it the import stops here.
                        if (!respaldoantesdeimportar()) {
                            return;
                        }
                        Log.i("*MKJ*", "se hizo el respaldo buscando los archivos");
                        // A content URI from the system picker is read through the ContentResolver.
                        FileChannel source = (archivo_origen.startsWith("content://")
                                ? new ParcelFileDescriptor.AutoCloseInputStream(getContentResolver().openFileDescriptor(Uri.parse(archivo_origen), "r"))
                                : new FileInputStream(currentDB)).getChannel();
                        Log.d("*MKJ*", "source: "+source);
                        FileChannel destination = new FileOutputStream(backupDB).getChannel();
                        Log.d("*MKJ*", "destination: "+destination);

                        destination.transferFrom(source, 0, source.size());
                        source.close();
                        destination.close();


                        //se va verificar  el contenido de la base de datos escogida
                        if (verificaciondeconcordanciaSQL()) {//retorno positivo

                            Toast.makeText(this, "" + archivo_origen.substring(archivo_origen.lastIndexOf('/') + 1, archivo_origen.length()) + " \n fue restaurado CORRECTAMENTE", Toast.LENGTH_LONG).show();
                            nombrearchivo = "";//blank devuelta mente los parametros
                            direccionarchivo = "";
                        } else {//contenido no correcto, se vuelve a la database original
                            volverabasededatosoriginal();
                        }

                    } catch (IOException e) {
                        Toast.makeText(this, "ERROR El ARCHIVO NO PUEDE SER UBICADO", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {//Existe pero su contenido esta vacio
                    Toast.makeText(this, "El campo esta vacio ingrese el archivo a importar ", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "El campo esta vacio", Toast.LENGTH_LONG).show();
            }
        } else { //no existe el permiso
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }
    }

    /**
     * Returns false when the modulos query throws, for example on a missing column or table, or
     * when modulos has no rows. An older file that has the four base columns but lacks the status
     * columns gets those columns added here and counts as valid.
     */
    private boolean verificaciondeconcordanciaSQL() {

        BasededatosSQL admin2 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin2.getWritableDatabase();
        boolean SQLcorrecta;

        try {
            Cursor fila = bdmodulos.rawQuery(
                    //Aqui verifica se si tiene esat propiedades en la tabla de modulos
                    "select IDmod,descripcion,telefono,clave from modulos", null);
            Log.i("*MKJ*", "leyendo la base de datos buscando IDmod,descripcion,telefono,clave");

            if (fila.moveToFirst()) {
                SQLcorrecta = true;
            } else {
                SQLcorrecta = false;
            }

            fila.close();

        } catch (Exception e) {
            SQLcorrecta = false;
            Log.d("*MKJ*", "Error al tratar de leer SQL modulos");
        }


        //este IF es porque antes la base de datos no tenia estas propiedades, es una forma de auto actualización
        if (SQLcorrecta) {

            try {
                Log.i("*MKJ*", "leyendo la base de datos buscando esperandostatus,smsstatus,fechalaststatus,version");


                Cursor fila = bdmodulos.rawQuery(
                        //Aqui verifica sis tiene cierta propiedades en la tabla de modulos
                        "select esperandostatus,smsstatus,fechalaststatus,version from modulos", null);
                if (fila.moveToFirst()) {
                    //las columnas ya existen
                }

                fila.close();
            } catch (Exception e) {
                Log.i("*MKJ*", "NO encontrol  esperandostatus,smsstatus,fechalaststatus,version");

                //se agregan las columnas que faltan
                bdmodulos.execSQL("ALTER TABLE modulos ADD COLUMN esperandostatus String");
                bdmodulos.execSQL("ALTER TABLE modulos ADD COLUMN smsstatus String");
                bdmodulos.execSQL("ALTER TABLE modulos ADD COLUMN fechalaststatus String");
                bdmodulos.execSQL("ALTER TABLE modulos ADD COLUMN version String");

                // SQLite column names are case-insensitive, so "esperandoStatus" fills the column
                // added as esperandostatus.
                ContentValues registro = new ContentValues();
                registro.put("esperandoStatus", 0);
                registro.put("smsStatus", "");
                registro.put("fechalastStatus", "");
                registro.put("version", version);

                // Only rows whose actualizar is 'NO' or 'SI' get the defaults. Rows with any other
                // value keep NULL in the new columns.
                bdmodulos.update("modulos", registro, "actualizar='NO'", null);
                bdmodulos.update("modulos", registro, "actualizar='SI'", null);

                Log.e("*MKJ*", "se tuvo q complementar la tabla para q fuese compatible");
                bdmodulos.close();
                admin2.close();
                // Closes the database itself before returning, because this early return skips the
                // closing lines at the end of the method.
                return true;


            }


        }
        bdmodulos.close();//Cierro la base
        admin2.close();
        return SQLcorrecta;


    }

    /**
     * Overwrites copiadeseguridad.db on every import. An error is shown in a toast and returns
     * false, so importar_db does not overwrite the database without a backup.
     */
    public boolean respaldoantesdeimportar() {

        File data = Environment.getDataDirectory().getAbsoluteFile();
        String archivo_origen = "data/" + ApplicationID + "/databases/VersatilVRT.db";
        String archivo_destino = "data/" + ApplicationID + "/databases/copiadeseguridad.db";

        File currentDB = new File(data, archivo_origen);
        File backupDB = new File(data, archivo_destino);

        try {
            FileChannel source = new FileInputStream(currentDB).getChannel();
            FileChannel destination = new FileOutputStream(backupDB).getChannel();

            destination.transferFrom(source, 0, source.size());

            source.close();
            destination.close();
            Log.d("*MKJ*", "Respaldo realizado correctamente");
            return true;

        } catch (IOException e) {//este en realidad no debe ocurrir puesto que la ruta del archivo no lo escribo yo
            Toast.makeText(this, "ERROR" + e, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }


    }

    /**
     * Copies copiadeseguridad.db back over VersatilVRT.db. This is only meaningful within the same
     * import, after respaldoantesdeimportar has run.
     */
    private void volverabasededatosoriginal() {

        Toast.makeText(this, "La base de datos a importar esta dañada o no es compatible, ERROR DE IMPORTACION", Toast.LENGTH_LONG).show();
        Environment.getExternalStorageDirectory().getAbsoluteFile();
        File data = Environment.getDataDirectory().getAbsoluteFile();

        String archivo_origen = "data/" + ApplicationID + "/databases/copiadeseguridad.db";
        String archivo_destino = "data/" + ApplicationID + "/databases/VersatilVRT.db";

        File currentDB = new File(data, archivo_origen);
        File backupDB = new File(data, archivo_destino);

        try {
            FileChannel source = new FileInputStream(currentDB).getChannel();
            FileChannel destination = new FileOutputStream(backupDB).getChannel();

            destination.transferFrom(source, 0, source.size());

            source.close();
            destination.close();
            Log.d("*MKJ*", "Restauranda base de datos original");
        } catch (IOException e) {//este en realidad no debe ocurrir puesto que la ruta del archivo no lo escribo yo
            Toast.makeText(this, "ERROR" + e, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Always writes the fixed name VersatilVRT.db into the app's external files folder, replacing
     * the previous copy.
     */
    public void respaldodelaBD() {
        Log.i("*MKJ*", "resladoalaSD()");

        File sd = getExternalFilesDir("/VersatilApp/");
        File data = Environment.getDataDirectory().getAbsoluteFile();

        String archivo_origen = "data/" + ApplicationID + "/databases/VersatilVRT.db";
        String archivo_destino = "VersatilVRT.db";

        File currentDB = new File(data, archivo_origen);
        File backupDB = new File(sd, archivo_destino);

        try {
            FileChannel source = new FileInputStream(currentDB).getChannel();
            FileChannel destination = new FileOutputStream(backupDB).getChannel();

            destination.transferFrom(source, 0, source.size());

            source.close();
            destination.close();
            Log.d("*MKJ*", "Respaldo realizado correctamente");

        } catch (IOException e) {//este en realidad no debe ocurrir puesto que la ruta del archivo no lo escribo yo
            Log.e("*MKJ*", "ERROR Respaldo al compartir");
            Toast.makeText(this, "ERROR" + e, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    //copia la base de datos del almacenamiento de la app a Download/VersatilApp
    private void copyDbToExternal(String nombre_archivo) {
        Log.i("*MKJ*", "copyDbToExternal(" + nombre_archivo + ")");

        File rutaVRT = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
        File backupDB = new File(rutaVRT, nombre_archivo);
        Log.i("*MKJ*", "backupDB=" + backupDB);

        if (backupDB.exists()) {
            Log.i("*MKJ*", "El arhivo existe");
            try {
                if (backupDB.exists()) {

                    // Obtenemos la ruta de la carpeta VRT dentro de Download
                    String vrtFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp";
                    File vrtFolder = new File(vrtFolderPath);

                    // Verificamos si la carpeta VRT existe, y si no la creamos
                    if (vrtFolder.exists() || vrtFolder.mkdirs()) {
                        // Creamos la ruta del archivo destino dentro de la carpeta VRT

                        File destinationFile = new File(vrtFolder, backupDB.getName());


                        try {
                            // Abrimos streams de entrada y salida para el archivo origen y destino.
                            FileChannel sourceFile = new FileInputStream(backupDB).getChannel();
                            FileChannel destFile = new FileOutputStream(destinationFile).getChannel();

                            // Transferimos los datos del archivo origen al archivo destino.
                            destFile.transferFrom(sourceFile, 0, sourceFile.size());

                            // Cerramos los streams.
                            sourceFile.close();
                            destFile.close();

                            Log.i("*MKJ*", "El archivo se copió correctamente");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("*MKJ*", "Ocurrió un error al copiar el archivo");
                        }
                    } else {
                        Log.e("*MKJ*", "La carpeta VRT no existe");
                    }
                } else {
                    Log.e("*MKJ*", "El archivo de origen no existe");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i("*MKJ*", "el archivo DB NO");
        }
    }



    public void share_file_desde_mem_int(String nombre) {
        //COMPARTIR q el archivo q acabo de crear
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//si existe el permiso

            String rutaArchivo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/VersatilApp/" + nombre;

            // Crear el objeto File del archivo
            File archivo = new File(rutaArchivo);

            // Verificar si el archivo existe
            if (archivo.exists()) {//si existe
                // Crear la intención de compartir
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                // The authority must match a FileProvider declared in the manifest, and the file
                // has to lie under one of its configured paths, or getUriForFile throws
                // IllegalArgumentException.
                Uri bmpUri = FileProvider.getUriForFile(this, "a.MKJoules.VersatilVRT", archivo);

                intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                // Lets the app the user picks in the chooser read the content URI without holding
                // storage permission itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Abrir la intención de compartir
                startActivity(Intent.createChooser(intent, "Compartir archivo"));
            } else {
                // El archivo no existe
                Log.e("*MKJ*", "El archivo no existe.");
            }


        } else {//no existe el permiso
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }


    }


    /**
     * Unlike exportar_db, this ignores the name typed in the field and always uses the timestamped
     * default name.
     */
    public void compartir(View v) {
        Log.d("*MKJ*", "compartir");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {//si existe el permiso

            //Crear un nuevo archivo de respaldo desde 0 con la fecha del momento
            Calendar c = Calendar.getInstance();
            //Obtenemos los valores de los diferentes campos referentes a la fecha y hora
            int ano_actual, mes_actual, dia_actual, hora_actual, minuto_actual;
            ano_actual = c.get(Calendar.YEAR);
            mes_actual = c.get(Calendar.MONTH) + 1;//Calendar.MONTH empieza en 0
            dia_actual = c.get(Calendar.DAY_OF_MONTH);

            hora_actual = (c.get(Calendar.HOUR_OF_DAY));
            minuto_actual = (c.get(Calendar.MINUTE));
            String fecha = "(" + dia_actual + "-" + mes_actual + "-" + ano_actual + "-" + hora_actual + "_" + minuto_actual + ")";


            String archivo_destino = "VersatilVRT" + fecha + ".db";
            Log.i("*MKJ*", "el archivo a exportar es:" + archivo_destino);
            String archivo_origen = "data/" + ApplicationID + "/databases/VersatilVRT.db";

            File sd = getExternalFilesDir("/VersatilApp/").getAbsoluteFile();
            File data = Environment.getDataDirectory().getAbsoluteFile();


            sd.mkdir();

            File currentDB = new File(data, archivo_origen);
            File backupDB = new File(sd, archivo_destino);


            try {
                FileChannel source = new FileInputStream(currentDB).getChannel();
                FileChannel destination = new FileOutputStream(backupDB).getChannel();

                destination.transferFrom(source, 0, source.size());
                source.close();
                destination.close();
                Toast.makeText(this, "Guardado en la carpeta VersatilAPP \n " + archivo_destino.substring(archivo_destino.lastIndexOf('/') + 1, archivo_destino.length()), Toast.LENGTH_LONG).show();

                copyDbToExternal(archivo_destino);
                share_file_desde_mem_int(archivo_destino);

            } catch (IOException e) {
                Log.d("*MKJ*", "error catch " + e);
                Toast.makeText(this, "ERROR" + e, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        } else {//no existe el permiso
            SolicitarPermisos(Modulos.permiso.SD_READ);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                alerta_de_permisos_storage();
            }
        }


    }


    /**
     * Builds a Toast from the toastpersonalizado layout. Imagen is a drawable resource id and
     * Duracion a Toast duration such as Toast.LENGTH_LONG.
     */
    public void ToastPersonalizado(Context donde, String Texto, int Imagen, int Duracion) {
        Toast toast3 = new Toast(donde);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with ToastPer as the root when this activity's layout contains that view, and
        // with a null root otherwise.
        View layout = inflater.inflate(R.layout.toastpersonalizado, (ViewGroup) findViewById(R.id.ToastPer));
        TextView txtMsg = layout.findViewById(R.id.txtMensaje);
        ImageView imagen = layout.findViewById(R.id.imgIcono);

        imagen.setImageResource(Imagen);
        txtMsg.setText(Texto);
        toast3.setDuration(Duracion);
        toast3.setView(layout);
        toast3.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exportareimportar, menu);//agrego el menú inferior
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.explorador://el explorador vuelve abriendo esta pantalla con el archivo escogido
                Intent i = new Intent(this, exploradordearchivos.class);
                startActivity(i);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
