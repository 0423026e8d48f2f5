/*
 * Manages the modules stored in the SQLite table modulos: it lists them in a ListView, adds,
 * edits, duplicates or deletes them through one dialog, and opens Memoria for the module tapped in
 * normal mode. On create it checks the schema of the GPS, busqueda and modulos tables and of each
 * module's memoria and historial table pairs, repairing any table with a missing column, then
 * loads the list. On start it asks for storage access and prepares the app folders. Each module
 * owns four tables named from its IDmod, created when it is added and dropped when it is deleted.
 * The int fields agregar and editar choose the dialog's mode and the rows' look, and each database
 * helper opens and closes its own BasededatosSQL connection.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.BasededatosSQL;
import a.MKJoules.VersatilVRT.R;
import a.MKJoules.VersatilVRT.listas.Lista_adaptador;
import a.MKJoules.VersatilVRT.listas.Lista_modulos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class Modulos extends AppCompatActivity {
    /**
     * Request codes passed to ActivityCompat.requestPermissions. Some share a value: this one and
     * MY_PERMISSIONS_READ_PHONE_STATE are both 2. onRequestPermissionsResult picks its branch from
     * the permission name, not from the code, so the shared values are never compared.
     */
    public static final int MY_PERMISSIONS_REQUEST_MANAGE_EXTERNAL_STORAGE = 2;
    public static final int MY_PERMISSIONS_REQUEST_SMS = 0;
    /**
     * Table names used inside SQL strings. busqueda is one table shared by all modules, and GPS is
     * the table that corregir_base_de_datos_GPS builds.
     */
    String busqueda = "busqueda";
    String GPS = "GPS";
    public EditText Descripcion;
    public EditText Telefono;
    public EditText Contrasena;
    public EditText IDmod;
    public ListView lista;
    /**
     * Values of the module last tapped in normal mode. Only IdElegido starts as an empty string;
     * the other three start null. ajustaranadidoenSQL reads IdElegido to mark the selected row.
     */
    public String DescElegido, ClvElegido, TlfElegido, IdElegido = "";
    /**
     * Mode flags, 1 for active and 0 for idle. agregar makes Dialogoagregar show the add buttons.
     * editar makes it show edit, duplicate and delete, makes a tap open the dialog instead of
     * Memoria, and gives the rows the radio image. Each path that closes the dialog sets both back
     * to 0.
     */
    public int agregar;
    public int editar;
    String nombrearchivo = "VersatilVRT";
    String direccionarchivo = "";
    String version = "";
    int verCode = 0;
    public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_READ_PHONE_STATE = 2;
    public static final int MY_PERMISSIONS_REQUEST_CODE = 1234;
    /**
     * Folder size limit read by revisar_y_crear_carpeta. It is assigned only here, so that
     * method's size test never deletes the folder.
     */
    int TamanoMaxdelacarpeta = 0;
    String ApplicationID = "a.mkjappdev.vrtadmin";
    private Context mContext;
    private Activity mActivity;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set the first time onStart sends the user to the all-files access screen, so later onStart
     * calls on this instance don't open it again. It is an instance field, so a recreated activity
     * asks once more.
     */
    private boolean Permission_external_storage_manager_solicitado = false;


    /**
     * Runs the storage setup each time the activity becomes visible. On API 30 and up it may open
     * the all-files access settings screen. It requests WRITE_EXTERNAL_STORAGE when that is
     * denied, then prepares the app-specific folder and the Downloads folder. An exception from
     * the folder code is caught so the activity still starts, and the user is told by toast.
     */
    protected void onStart() {
        if (Build.VERSION.SDK_INT >= 16) {

            // Environment.isExternalStorageManager exists only from API 30, so this call must stay
            // inside this check.
            if (Build.VERSION.SDK_INT >= 30) {
                if (!Environment.isExternalStorageManager() && !Permission_external_storage_manager_solicitado) {
                    Permission_external_storage_manager_solicitado = true;
                    Log.i("*MKJ*", "NO tiene PERMISO de manage external storage");
                    // The settings screen is opened for this package through a package URI.
                    // startActivity returns at once, so the user's choice is seen only the next
                    // time isExternalStorageManager is called.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    Log.i("*MKJ*", "uri=" + uri);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
            // The request is asynchronous, so the folder
            // code below still runs without the permission and may take the fallback paths.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                SolicitarPermisos(permiso.SD_WRITE);
            }
            // revisar_y_crear_carpeta handles the folder under the app's own external files
            // directory and its size limit. revisar_y_crear_carpeta_externa then handles the
            // public Downloads folder. Each of them requests READ_EXTERNAL_STORAGE itself when
            // read or write access is missing.
            try {
                revisar_y_crear_carpeta();

                String archivoTXT = "info.txt";
                String nombredelacarpeta = "/VersatilApp/";

                File sd = Environment.getExternalStoragePublicDirectory(nombredelacarpeta);
                File archivo = new File(sd, archivoTXT);

                revisar_y_crear_carpeta_externa();
            } catch (Exception e) {
                // The toast is shown for any exception, but the storage alert only when write
                // access is the missing piece.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    alerta_de_permisos_storage();
                }
                Toast.makeText(this.getApplicationContext(), R.string.Toast_error_permiso_almacenamiento, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            super.onStart();
        }


    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not return to an earlier screen. The activity finishes and a HOME intent is
        // started, so the user lands on the launcher; FLAG_ACTIVITY_NEW_TASK lets the home screen
        // open in its own task. Returning true consumes the key, so the default back handling
        // never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("*MKJ*", "se presiono atras");
            Intent inicio = new Intent(Intent.ACTION_MAIN);
            inicio.addCategory(Intent.CATEGORY_HOME);
            inicio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish(); // Cierra la ventana actual
            startActivity(inicio);
            // Deshabilita la tecla "atrás"
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modulos);
        mContext = getApplicationContext();
        mActivity = Modulos.this;

        Descripcion = (EditText) findViewById(R.id.descripcion_input);
        Telefono = (EditText) findViewById(R.id.telefono_input);
        Contrasena = (EditText) findViewById(R.id.clave_input);
        lista = (ListView) findViewById(R.id.listView_modulos);
        verificar_base_de_datos();
        Actualizarlista();
        selecciondelalista();


        // With no modules, the AUTOINCREMENT counter for modulos in sqlite_sequence is set back to
        // 0. Because the table is empty, the next module gets IDmod 1 and its tables become
        // memoria1, memoria1aux, historial1 and historial1aux. The add dialog then opens at once
        // in add mode.
        if (lista.getCount() == 0) {
            agregar = 1;

            BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase bd = admin.getWritableDatabase();

            ContentValues registro = new ContentValues();
            registro.put("seq", 0);
            String columna = "modulos";
            bd.update("sqlite_sequence", registro, "name='" + columna + "'", null);
            admin.close();
            bd.close();
            Dialogoagregar(null,null,null,null);
        }
        setTitle("Módulos");
        try {
            // versionName and versionCode are read from this app's own installed package.
            // NameNotFoundException is only logged, which leaves version empty and verCode 0.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each alert helper builds an AlertDialog from one string resource with an OK button. The
     * button's null listener only dismisses the dialog. This one is shown when an SMS permission
     * is refused.
     */
    public void alerta_de_permisos_sms() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(R.string.sin_permisos);
        alert.setPositiveButton("OK", null);

        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * Shown when a storage permission is refused, and by onStart and the folder methods when write
     * access is still missing.
     */
    public void alerta_de_permisos_storage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.sin_permisos_alamacenamiento);
        alert.setPositiveButton("OK", null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    public void alerta_de_permisos_manage_ext() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.sin_permisos_manager_ext);
        alert.setPositiveButton("OK", null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Shown when READ_PHONE_STATE is refused.
     */
    public void alerta_de_permisos_tlf() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(R.string.sin_permisos_sms);
        alert.setPositiveButton("OK", null);

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            Log.d("*MKJ*", "requestCode=" + requestCode);
            Log.d("*MKJ*", "permissions=" + permissions[0]);
            Log.d("*MKJ*", "grantResults=" + grantResults[0]);
            switch (permissions[0]) {
                case "android.permission.RECEIVE_SMS":
                case "android.permission.SEND_SMS":
                case "android.permission.READ_SMS":
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_sms();
                    }
                    break;
                // When storage access is granted, revisar_y_crear_carpeta runs again, so the
                // folder is made right away instead of on the next onStart. That method needs READ
                // as well as WRITE. When only WRITE was just granted, it goes on to request
                // READ_EXTERNAL_STORAGE.
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                case "android.permission.READ_EXTERNAL_STORAGE":
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de Memoria Externa Otorgado");
                        revisar_y_crear_carpeta();
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_storage();
                    }
                    break;
                case "android.permission.READ_PHONE_STATE":
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_tlf();
                    }
                    break;
                default:
                    if (grantResults.length > 0
                            && (permissions[0].equals("android.permission.RECEIVE_SMS") ||
                            permissions[0].equals("android.permission.SEND_SMS") ||
                            permissions[0].equals("android.permission.READ_SMS")
                    ) &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de SMS  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_sms();
                    }
                    if (grantResults.length > 0
                            && (permissions[0].equals("android.permission.READ_PHONE_STATE")
                    ) &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de TELEFONO  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de TELEFONO  NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_tlf();
                    }
                    if (grantResults.length > 0
                            && (permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE") ||
                            permissions[0].equals("android.permission.READ_EXTERNAL_STORAGE")
                    ) &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  Otorgado");
                    } else {
                        Log.d("*MKJ*", "Permiso de  Memoria Externa  NEGADO");
                        // Permiso denegado
                        alerta_de_permisos_storage();
                    }
                    break;
            }
        }

    }

    /**
     * Choices for SolicitarPermisos. STORAGE has no case of its own and falls to the default
     * branch, which opens the all-files access screen on API 30 and up.
     */
    public enum permiso {TODO, SMS_RECEIVE, SMS_SEND, SMS_READ, SD_WRITE, STORAGE, SD_READ, TLF}

    public void SolicitarPermisos(permiso permisode) {
        Log.d("*MKJ*", "permisode=" + permisode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permisode) {
                case TODO:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS,
                                    Manifest.permission.SEND_SMS,
                                    Manifest.permission.READ_SMS,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_CODE);
                    break;
                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_SMS);
                    break;
                case SMS_SEND:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.SEND_SMS},
                            MY_PERMISSIONS_REQUEST_SMS);
                    break;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_SMS},
                            MY_PERMISSIONS_REQUEST_SMS);
                    break;
                case SD_READ:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                    break;
                case SD_WRITE:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                    break;
                case TLF:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_READ_PHONE_STATE);
                    break;
                default:
                    // Unlike onStart, this path keeps no once-only flag, so each call made while
                    // access is missing opens the settings screen again.
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (!Environment.isExternalStorageManager()) {
                            Log.i("*MKJ*", "NO tiene PERMISO de manage external storage");
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            Log.i("*MKJ*", "uri=" + uri);

                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                    break;

            }


        }
    }

    public boolean verificarColumnaExistente(String nombreTabla, String nombreColumna) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getReadableDatabase();
        String consulta = "PRAGMA table_info(" + nombreTabla + ")";
        Cursor cursor = bd.rawQuery(consulta, null);
        boolean columnaExistente = false;
        if (cursor != null) {
            int nombreColumnaIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                @SuppressLint("Range") String nombre = cursor.getString(nombreColumnaIndex);
                if (nombre.equals(nombreColumna)) {
                    columnaExistente = true;
                    break;
                }
            }
            cursor.close();
        }
        bd.close();
        admin.close();
        if (!columnaExistente) {
            Log.d("*MKJ*", "nombreColumna:" + nombreColumna + " NO encontrada");
        }
        return columnaExistente;
    }

    /**
     * Brings modulos up to the 17 columns that verificar_base_de_datos checks. CREATE TABLE IF NOT
     * EXISTS makes a missing table; for an existing table, only the ALTER steps whose column is
     * absent run. solicitarmem and ultimaposmem are not in the CREATE statement, so even a freshly
     * created table gets them from the ALTER steps.
     */
    public void corregir_base_de_datos_modulos() {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        bd.execSQL("create table if not exists modulos(IDmod integer primary key AUTOINCREMENT , descripcion text no null, telefono text  no null, clave text  no null, seleccion text no null, fechastop text no null, horaenviada text no null, horastop text no null, tiempo text no null, actualizar text no null, Buzondemsj text no null, esperandostatus integer , smsstatus text no null, fechalaststatus text no null, version text no null)");
        if (!verificarColumnaExistente("modulos", "IDmod")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN IDmod integer primary key AUTOINCREMENT");
        }
        if (!verificarColumnaExistente("modulos", "descripcion")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN descripcion text no null");
        }
        if (!verificarColumnaExistente("modulos", "telefono")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN telefono text no null");
        }
        if (!verificarColumnaExistente("modulos", "clave")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN clave text no null");
        }
        if (!verificarColumnaExistente("modulos", "seleccion")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN seleccion text no null");
        }
        if (!verificarColumnaExistente("modulos", "fechastop")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN fechastop text no null");
        }
        if (!verificarColumnaExistente("modulos", "horastop")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN horastop text no null");
        }
        if (!verificarColumnaExistente("modulos", "horaenviada")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN horaenviada text no null");
        }
        if (!verificarColumnaExistente("modulos", "actualizar")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN actualizar text no null");
        }
        if (!verificarColumnaExistente("modulos", "solicitarmem")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN solicitarmem integer");
        }
        if (!verificarColumnaExistente("modulos", "ultimaposmem")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN ultimaposmem integer");
        }
        if (!verificarColumnaExistente("modulos", "tiempo")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN tiempo text no null");
        }
        if (!verificarColumnaExistente("modulos", "Buzondemsj")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN Buzondemsj text no null");
        }
        if (!verificarColumnaExistente("modulos", "esperandostatus")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN esperandostatus integer");
        }
        if (!verificarColumnaExistente("modulos", "smsstatus")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN smsstatus text no null");
        }
        if (!verificarColumnaExistente("modulos", "fechalaststatus")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN fechalaststatus text no null");
        }
        if (!verificarColumnaExistente("modulos", "version")) {
            bd.execSQL("ALTER TABLE modulos ADD COLUMN version text no null");
        }

        admin.close();
        bd.close();
    }

    /**
     * Only the ALTER steps use nombre_tabla. Both CREATE statements use the memoria and memoriaaux
     * fields, so verificar_base_de_datos sets those fields for the current module before calling
     * this. It is called once for each table of the pair, so the CREATEs run twice, and IF NOT
     * EXISTS makes the second run do nothing.
     */
    public void corregir_base_de_datos_memoria(String nombre_tabla) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        bd.execSQL("create table if not exists " + memoria + "(IDmem integer primary key AUTOINCREMENT ," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null )");
        bd.execSQL("create table if not exists " + memoriaaux + "(IDmem integer primary key AUTOINCREMENT," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null)");
        if (!verificarColumnaExistente(nombre_tabla, "IDmem")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN IDmem integer primary key AUTOINCREMENT");
        }
        if (!verificarColumnaExistente(nombre_tabla, "titulo")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN titulo text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "numero")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN numero text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "tipo")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN tipo text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "estado")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN estado text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "Ncontrol")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN Ncontrol  integer no null ");
        }
        admin.close();
        bd.close();
    }

    /**
     * Same scheme for the history pair. The CREATE statements read the historial and historialaux
     * fields, and the column checks use nombre_tabla.
     */
    public void corregir_base_de_datos_historial(String nombre_tabla) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        bd.execSQL("create table if not exists " + historial + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
        bd.execSQL("create table if not exists " + historialaux + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
        if (!verificarColumnaExistente(nombre_tabla, "IDhist")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN IDhist integer primary key AUTOINCREMENT");
        }
        if (!verificarColumnaExistente(nombre_tabla, "pos")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN pos text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "numero")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN numero text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "descripcion")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN descripcion text no null");
        }
        if (!verificarColumnaExistente(nombre_tabla, "fecha")) {
            bd.execSQL("ALTER TABLE " + nombre_tabla + " ADD COLUMN fecha text no null");
        }
        admin.close();
        bd.close();
    }

    /**
     * The GPS table holds the text columns Fecha, Telefono, IMEI, url, version, cliente and
     * ciudad, keyed by IDgps. This method creates the table if it is absent and adds any absent
     * column.
     */
    public void corregir_base_de_datos_GPS(){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();

        bd.execSQL("create table if not exists " + GPS + "(IDgps integer primary key AUTOINCREMENT," +
                "Fecha text no null,"+
                "Telefono text no null,"+
                "IMEI text no null,"+
                "url text no null,"+
                "version text no null,"+
                "cliente text no null,"+
                "ciudad text no null)");
        if (!verificarColumnaExistente("GPS", "IDgps")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN IDgps integer primary key AUTOINCREMENT");
        }
        if (!verificarColumnaExistente("GPS", "Fecha")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN Fecha text no null");
        }
        if (!verificarColumnaExistente("GPS", "Telefono")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN Telefono text no null");
        }

        if (!verificarColumnaExistente("GPS", "IMEI")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN IMEI text no null");
        }
        if (!verificarColumnaExistente("GPS", "url")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN url text no null");
        }
        if (!verificarColumnaExistente("GPS", "version")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN version text no null");
        }

        if (!verificarColumnaExistente("GPS", "cliente")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN cliente text no null");
        }
        if (!verificarColumnaExistente("GPS", "ciudad")) {
            bd.execSQL("ALTER TABLE GPS ADD COLUMN ciudad text no null");
        }

        admin.close();
        bd.close();
    }



    /**
     * Same scheme for busqueda, the one table with estado, numero and Ncontrol that all modules
     * share. anadir and duplicartabla also create it if needed.
     */
    public void corregir_base_de_datos_buscar(){
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        bd.execSQL("create table if not exists " + busqueda + "(IDbus integer primary key AUTOINCREMENT," + "estado text no null,"+ "numero text no null,"+"Ncontrol integer  no null)");
        if (!verificarColumnaExistente("busqueda", "IDbus")) {
            bd.execSQL("ALTER TABLE busqueda ADD COLUMN IDbus integer primary key AUTOINCREMENT");
        }
        if (!verificarColumnaExistente("busqueda", "estado")) {
            bd.execSQL("ALTER TABLE busqueda ADD COLUMN estado text no null");
        }
        if (!verificarColumnaExistente("busqueda", "numero")) {
            bd.execSQL("ALTER TABLE busqueda ADD COLUMN numero text no null");
        }
        if (!verificarColumnaExistente("busqueda", "Ncontrol")) {
            bd.execSQL("ALTER TABLE busqueda ADD COLUMN Ncontrol integer  no null");
        }
        admin.close();
        bd.close();
    }



    /**
     * Names of the current module's four tables, rebuilt from an IDmod by verificar_base_de_datos,
     * anadir and duplicartabla. For IDmod 7 they are memoria7, memoria7aux, historial7 and
     * historial7aux. The CREATE statements in corregir_base_de_datos_memoria and _historial read
     * these fields, so the fields must be set first.
     */
    String memoria;
    String memoriaaux;
    String historial;
    String historialaux;

    /**
     * Checks the tables in this order: GPS, busqueda, modulos, then each module's tables. Each &&
     * chain stops at the first missing column and sends the whole table to its corregir method.
     * The per-module loop runs only when modulos passed its check. After a repair of modulos, the
     * memoria and historial tables wait until the next call.
     */
    public void verificar_base_de_datos() {

     if(verificarColumnaExistente("GPS", "Fecha")&&
             verificarColumnaExistente("GPS", "Telefono")&&
    verificarColumnaExistente("GPS", "IMEI")&&
    verificarColumnaExistente("GPS", "url")&&
    verificarColumnaExistente("GPS", "version")&&
    verificarColumnaExistente("GPS", "cliente")&&
    verificarColumnaExistente("GPS", "ciudad")){
         Log.d("*MKJ*","tabla GPS OK" );}
        else{
             Log.e("*MKJ*","arreglar tabla GPS" );
             corregir_base_de_datos_GPS();
    }

        if (verificarColumnaExistente("busqueda", "IDbus") &&
                verificarColumnaExistente("busqueda", "estado") &&
                verificarColumnaExistente("busqueda", "numero") &&
                verificarColumnaExistente("busqueda", "Ncontrol")) {
            Log.d("*MKJ*","tabla busqueda OK" );
        }else{

            Log.e("*MKJ*","arreglar tabla busqueda" );
            corregir_base_de_datos_buscar();
        }
        // modulos passes only when all 17 columns exist, including solicitarmem and ultimaposmem.
        if (verificarColumnaExistente("modulos", "IDmod") && verificarColumnaExistente("modulos", "descripcion") && verificarColumnaExistente("modulos", "telefono") && verificarColumnaExistente("modulos", "clave")
                && verificarColumnaExistente("modulos", "seleccion") && verificarColumnaExistente("modulos", "fechastop") && verificarColumnaExistente("modulos", "horastop")
                && verificarColumnaExistente("modulos", "horaenviada") && verificarColumnaExistente("modulos", "actualizar") && verificarColumnaExistente("modulos", "solicitarmem")
                && verificarColumnaExistente("modulos", "ultimaposmem") && verificarColumnaExistente("modulos", "tiempo") && verificarColumnaExistente("modulos", "Buzondemsj")
                && verificarColumnaExistente("modulos", "esperandostatus") && verificarColumnaExistente("modulos", "smsstatus") && verificarColumnaExistente("modulos", "fechalaststatus")
                && verificarColumnaExistente("modulos", "version")) {
            Log.d("*MKJ*", "tabla modulos OK");
            BasededatosSQL Modulos1 = new BasededatosSQL(this, null, null, 1);
            SQLiteDatabase aux = Modulos1.getWritableDatabase();
            // The COUNT(*) decides whether the loop below runs. The do/while handles the row it
            // starts on before testing moveToNext, so it must not run on an empty table.
            Cursor cursor = aux.rawQuery("SELECT COUNT(*) FROM  modulos", null);
            int numeroFilas = 0;
            if (cursor != null && cursor.moveToFirst()) {
                numeroFilas = cursor.getInt(0);
            }
            Log.d("*MKJ*", "numero de modulos:" + numeroFilas);
            if (numeroFilas == 0) { //no existen modulos
                Modulos1.close();
                aux.close();
                cursor.close();

            } else {
                cursor.close();
                // The first moveToNext puts the cursor on the first row. The loop then handles
                // each row and stops after the last one. The four name fields are rebuilt for each
                // IDmod before the checks, because the repair methods read them.
                Cursor cursor1 = aux.rawQuery("select * from modulos", null);
                cursor1.moveToNext();
                do {
                    @SuppressLint("Range") String Idmod = cursor1.getString(cursor1.getColumnIndex("IDmod"));

                    memoria = "memoria" + Idmod;
                    memoriaaux = "memoria" + Idmod + "aux";
                    historial = "historial" + Idmod;
                    historialaux = "historial" + Idmod + "aux";
                    // The pair is judged together. If any of the twelve columns is missing in
                    // either table, both tables go through corregir_base_de_datos_memoria.
                    if (verificarColumnaExistente(memoria, "IDmem") && verificarColumnaExistente(memoria, "titulo") &&
                            verificarColumnaExistente(memoria, "numero") && verificarColumnaExistente(memoria, "tipo") &&
                            verificarColumnaExistente(memoria, "estado") && verificarColumnaExistente(memoria, "Ncontrol") &&
                            verificarColumnaExistente(memoriaaux, "IDmem") &&
                            verificarColumnaExistente(memoriaaux, "titulo") &&
                            verificarColumnaExistente(memoriaaux, "numero") &&
                            verificarColumnaExistente(memoriaaux, "tipo") &&
                            verificarColumnaExistente(memoriaaux, "estado") &&
                            verificarColumnaExistente(memoriaaux, "Ncontrol")


                    ) {
                        Log.d("*MKJ*", "tablas " + memoria + " y " + memoriaaux + " OK");
                    } else {
                        Log.e("*MKJ*", "arreglar tablas " + memoria + " y " + memoriaaux);
                        corregir_base_de_datos_memoria(memoria);
                        corregir_base_de_datos_memoria(memoriaaux);
                    }

                    // The history pair is judged the same way, with ten columns across both
                    // tables.
                    if (verificarColumnaExistente(historial, "IDhist") && verificarColumnaExistente(historial, "pos") &&
                            verificarColumnaExistente(historial, "numero") && verificarColumnaExistente(historial, "descripcion") &&
                            verificarColumnaExistente(historial, "fecha") && verificarColumnaExistente(historialaux, "IDhist") &&
                            verificarColumnaExistente(historialaux, "pos") &&
                            verificarColumnaExistente(historialaux, "numero") &&
                            verificarColumnaExistente(historialaux, "descripcion") &&
                            verificarColumnaExistente(historialaux, "fecha")


                    ) {
                        Log.d("*MKJ*", "tablas " + historial + " y " + historialaux + " OK");
                    } else {
                        Log.e("*MKJ*", "arreglar tablas " + historial + " y " + historialaux);

                        corregir_base_de_datos_historial(historial);
                        corregir_base_de_datos_historial(historialaux);
                    }
                } while (cursor1.moveToNext());
                Modulos1.close();
                aux.close();
                cursor1.close();

            }
        } else {
            Log.e("*MKJ*", "arreglar tabla modulos");

            corregir_base_de_datos_modulos();
        }
    }


    /**
     * Needs both READ and WRITE storage permission, then makes VersatilApp under the public
     * Downloads directory. mkdirs also creates missing parents, and a false result is only logged.
     * Without both permissions, the method requests READ_EXTERNAL_STORAGE. If READ is already
     * granted, so WRITE is the one missing, it also shows the storage alert.
     */
    public void revisar_y_crear_carpeta_externa() {


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("*MKJ*","la app tiene permiso READ_EXTERNAL_STORAGE y WRITE_EXTERNAL_STORAGE " );


            Log.d("*MKJ*","rutina para la carpeta VRT");
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String vrtFolderPath = downloadsPath + "/VersatilApp";
            File vrtFolder = new File(vrtFolderPath);

            if (!vrtFolder.exists()) {
                boolean success = vrtFolder.mkdirs();
                if (success) {
                    Log.d("*MKJ*", "La carpeta VersatilApp se creó correctamente");
                } else {
                    Log.d("*MKJ*", "Ocurrió un error al crear la carpeta VersatilApp");
                }
            }
            Log.d("*MKJ*","rutina para la carpeta VersatilApp FIN");

        }
        else{

            if (Build.VERSION.SDK_INT >= 16) {
                SolicitarPermisos(Modulos.permiso.SD_READ);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    alerta_de_permisos_storage();
                }
            }
        }

    }

    /**
     * Works on VersatilApp under getExternalFilesDir(null), the app's own external folder, with
     * the same permission check and fallback as revisar_y_crear_carpeta_externa. An existing
     * folder is measured with obtenerTamanoCarpetaEnMB before the size limit is applied, and a
     * missing one is created.
     */
    public void revisar_y_crear_carpeta() {


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            File carpeta = new File(this.getExternalFilesDir(null) + "/VersatilApp");

            Environment.getExternalStoragePublicDirectory("/VersatilApp");
            Log.i("*MKJ*","carpeta:" +carpeta );

            if (carpeta.exists()) {
                Log.i("*MKJ*","La carpeta existe" );
                double tamanoCarpetaMb = obtenerTamanoCarpetaEnMB(carpeta);
                Log.e("*MKJ*", String.format("tamaño Carpeta VersatilApp: %.2f MB", tamanoCarpetaMb));

                // TamanoMaxdelacarpeta is in MB and 0 means no limit, so the stored files stay.
                // With a limit, a larger folder is deleted and recreated empty.
                if (TamanoMaxdelacarpeta > 0 && tamanoCarpetaMb > TamanoMaxdelacarpeta) {
                    Log.e("*MKJ*","La carpeta esta llena" );
                    borrarCarpetaRecursivamente(carpeta);
                    Log.e("*MKJ*","carpeta borrada" );
                    carpeta.mkdirs();
                    Log.e("*MKJ*","carpeta creada" );
                }
            } else {
                Log.i("*MKJ*","La carpeta NO existe" );
                carpeta.mkdirs();
            }
        }
        else{

            if (Build.VERSION.SDK_INT >= 16) {
                SolicitarPermisos(Modulos.permiso.SD_READ);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    alerta_de_permisos_storage();
                }
            }
        }
    }

    /**
     * Adds up File.length of every regular file, recursing into subdirectories. A null argument or
     * a path that is not a directory gives 0. A folder whose listFiles returns null, such as one
     * that can't be read, adds nothing. Example: a folder with a 1,000-byte file and a subfolder
     * holding a 500-byte file gives 1,500.
     */
    public long obtenerTamanoCarpeta(File carpeta) {
        if (carpeta != null && carpeta.isDirectory()) {
            long tamanoTotal = 0;
            File[] archivos = carpeta.listFiles();
            if (archivos != null) {
                for (File archivo : archivos) {
                    if (archivo.isFile()) {
                        tamanoTotal += archivo.length();
                    } else if (archivo.isDirectory()) {
                        tamanoTotal += obtenerTamanoCarpeta(archivo);
                    }
                }
            }
            return tamanoTotal;
        }
        return 0;
    }

    /**
     * Converts bytes to megabytes by dividing by 1,048,576: 3,145,728 bytes gives 3.0 and
     * 1,572,864 gives 1.5. Floating-point division keeps the fraction that the %.2f log format
     * shows.
     */
    public double obtenerTamanoCarpetaEnMB(File carpeta) {
        long tamanoTotalBytes = obtenerTamanoCarpeta(carpeta);
        double tamanoTotalMB = tamanoTotalBytes / (1024.0 * 1024.0);
        return tamanoTotalMB;
    }

    /**
     * Deletes depth first, so children go before their parent, because File.delete fails on a
     * directory that isn't empty. The folder passed in is removed too, which is why
     * revisar_y_crear_carpeta calls mkdirs afterwards. delete results are not checked, so a file
     * that can't be removed leaves its parent folders in place.
     */
    public void borrarCarpetaRecursivamente(File carpeta) {
        if (carpeta.isDirectory()) {
            File[] archivos = carpeta.listFiles();
            if (archivos != null) {
                for (File archivo : archivos) {
                    borrarCarpetaRecursivamente(archivo);
                }
            }
        }
        carpeta.delete();
    }

    /**
     * Keeps only the ASCII digits 0 to 9, in their order, and drops every other character. So
     * "12a-34" becomes "1234", and "abc" becomes a string of length 0. The dialog's key checks
     * count the length of this result.
     */
    public String convertir_todo_solo_a_numero(String entrada) {
        StringBuilder entradaprocesada = new StringBuilder();
        for (int i = 0; i < entrada.length(); i++) {
            if (entrada.charAt(i) == '0' || entrada.charAt(i) == '1' ||
                    entrada.charAt(i) == '2' || entrada.charAt(i) == '3' ||
                    entrada.charAt(i) == '4' || entrada.charAt(i) == '5' ||
                    entrada.charAt(i) == '6' || entrada.charAt(i) == '7' ||
                    entrada.charAt(i) == '8' || entrada.charAt(i) == '9') {
                entradaprocesada.append(entrada.charAt(i));
            }
        }
        return entradaprocesada.toString();
    }

    /**
     * One dialog serves add, edit, duplicate and delete. Every button is first made visible, then
     * editar and agregar show or hide the four button groups. agregar is applied last, so if both
     * flags are 1 the add layout wins; with both at 0 the groups keep their layout defaults. Idin
     * is the IDmod that edit, duplicate and delete act on. Add mode passes nulls, which leave the
     * fields empty.
     */
    public void Dialogoagregar(String Idin, String Descin, String tlfin, String clvin) {
        View pantalladialogo = getLayoutInflater().inflate(R.layout.dialogomodulos, null);
        TextView titulodeldialogo = (TextView) pantalladialogo.findViewById(R.id.info_text);
        LinearLayout botones_agregar = (LinearLayout) pantalladialogo.findViewById(R.id.items_agregar);
        LinearLayout botones_editar = (LinearLayout) pantalladialogo.findViewById(R.id.items_editar);
        LinearLayout botones_duplicar = (LinearLayout) pantalladialogo.findViewById(R.id.items_duplicar);
        LinearLayout botones_cancelar = (LinearLayout) pantalladialogo.findViewById(R.id.items_cancel);


        EditText Edescripcion = (EditText) pantalladialogo.findViewById(R.id.descripcion_input);
        EditText Etelefono = (EditText) pantalladialogo.findViewById(R.id.telefono_input);
        EditText Eclave = (EditText) pantalladialogo.findViewById(R.id.clave_input);

        Button Guardar = (Button) pantalladialogo.findViewById(R.id.añadir_boton);
        Button modificar = (Button) pantalladialogo.findViewById(R.id.modificar_boton);
        Button duplicar = (Button) pantalladialogo.findViewById(R.id.duplicar_boton);
        Button eliminar = (Button) pantalladialogo.findViewById(R.id.Eliminar);
        Button cancelar = (Button) pantalladialogo.findViewById(R.id.cancelar_boton);

        AlertDialog.Builder dialogoagregar = new AlertDialog.Builder(this);
        dialogoagregar.setView(pantalladialogo);
        dialogoagregar.setCancelable(true);
        AlertDialog dialog = dialogoagregar.create();


        Guardar.setVisibility(View.VISIBLE);
        cancelar.setVisibility(View.VISIBLE);
        modificar.setVisibility(View.VISIBLE);
        eliminar.setVisibility(View.VISIBLE);
        duplicar.setVisibility(View.VISIBLE);

        if (editar == 1) {
            titulodeldialogo.setText(R.string.TextViewEditaroEliminarmodulo);
            botones_agregar.setVisibility(View.GONE);
            botones_editar.setVisibility(View.VISIBLE);
            botones_duplicar.setVisibility(View.VISIBLE);
            botones_cancelar.setVisibility(View.VISIBLE);
        }
        if (agregar == 1) {
            titulodeldialogo.setText(R.string.TextViewAgregarModulo);
            botones_agregar.setVisibility(View.VISIBLE);
            botones_editar.setVisibility(View.GONE);
            botones_duplicar.setVisibility(View.GONE);
            botones_cancelar.setVisibility(View.VISIBLE);

        }
        String EId = Idin;
        Edescripcion.setText(Descin);
        Etelefono.setText(tlfin);
        Eclave.setText(clvin);

        // Add: the key is reduced to digits, and if nothing is left it becomes 0000 with a toast.
        // The module is saved only when the key has 4 to 6 digits, the phone is not empty and no
        // module already has that phone. Otherwise one toast names the first failing check, with
        // the duplicate phone tested first. Example: the key "12 34 5" becomes 12345, which has 5
        // digits and is accepted.
        Guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Descrip_input = Edescripcion.getText().toString();
                String Telefono_input = Etelefono.getText().toString();
                String Clave_input = Eclave.getText().toString();
                Clave_input = convertir_todo_solo_a_numero(Clave_input);
                if (Clave_input.length() == 0) {
                    Clave_input = "0000";
                    Toast.makeText(getApplicationContext(), R.string.Toast_clave_de_fabrica, Toast.LENGTH_LONG).show();
                }

                boolean tlf_duplicado = revisar_duplicidad(Telefono_input, null);
                if (Clave_input.length() >= 4 && Clave_input.length() <= 6 && Telefono_input.length() != 0 && tlf_duplicado == false) {
                    anadir(Descrip_input, Telefono_input, Clave_input);
                    Log.d("*MKJ*", "modulo guardado satisfactoriamente");
                    agregar = 0;
                    editar = 0;
                    dialog.cancel();

                } else {
                    if (tlf_duplicado == true) {
                        Toast.makeText(getApplicationContext(), R.string.Toast_existe_numero_en_el_modulo, Toast.LENGTH_LONG).show();
                    } else if (Clave_input.length() < 4 || Clave_input.length() > 6) {
                        Toast.makeText(getApplicationContext(), R.string.Toast_clave_fuera_de_rango, Toast.LENGTH_LONG).show();
                    } else if (Telefono_input.length() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.numero_vacio, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Edit: same checks as add, but an empty key is not replaced with 0000, so it fails the
        // 4-to-6 length test. EId is passed to revisar_duplicidad, so the module's own unchanged
        // phone is not counted as a duplicate.
        modificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Descrip_input = Edescripcion.getText().toString();
                String Telefono_input = Etelefono.getText().toString();
                String Clave_input = Eclave.getText().toString();
                Clave_input = convertir_todo_solo_a_numero(Clave_input);

                boolean tlf_duplicado = revisar_duplicidad(Telefono_input, EId);
                Log.i("*MKJ*", "Telefono_input:" + Telefono_input);
                Log.i("*MKJ*", "Clave_input:" + Clave_input);

                if (Clave_input.length() >= 4 && Clave_input.length() <= 6 && Telefono_input.length() != 0 && tlf_duplicado == false) {
                    modificacion(EId, Descrip_input, Telefono_input, Clave_input);
                    agregar = 0;
                    editar = 0;
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                    dialog.cancel();

                } else {
                    if (tlf_duplicado == true) {
                        Toast.makeText(getApplicationContext(), R.string.Toast_existe_numero_en_el_modulo, Toast.LENGTH_LONG).show();
                    } else if (Clave_input.length() < 4 || Clave_input.length() > 6) {
                        Toast.makeText(getApplicationContext(), R.string.longitud_de_clave_invalida, Toast.LENGTH_LONG).show();
                    } else if (Telefono_input.length() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.numero_vacio, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Delete only asks for confirmation here. The row and its tables are removed by
        // borrarporID when the confirm button of dialogoeliminar is pressed, after this dialog has
        // already closed.
        eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoeliminar(EId);
                agregar = 0;
                editar = 0;
                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                dialog.cancel();
            }
        });
        // Duplicate adds " copia" to the description and passes the key as typed, with no digit
        // filtering or length check. duplicartabla stores an empty phone for the copy.
        duplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Descrip_input = Edescripcion.getText().toString() + " copia";
                String Telefono_input = Etelefono.getText().toString();
                String Clave_input = Eclave.getText().toString();
                Log.i("*MKJ*", "se pulso duplicar");
                duplicartabla(EId, Descrip_input, Telefono_input, Clave_input);
                agregar = 0;
                editar = 0;
                Actualizarlista();
                dialog.cancel();
            }
        });
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                Actualizarlista();
                agregar = 0;
                editar = 0;
                dialog.cancel();

            }
        });
        // Runs on each dialog.cancel() from the buttons and on the back key, because the dialog is
        // cancelable. The mode flags are therefore reset whichever way the dialog is cancelled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                agregar = 0;
                editar = 0;
                Log.e("*MKJ*", "Cancelado");
            }
        });
        dialog.show();

    }


    /**
     * Returns true when a module other than Id already has the phone tlf. Only the first matching
     * row is read. With Id null, any match counts as a duplicate. With Id "3", a first match whose
     * IDmod is "3" does not. The phone is bound as a query argument and compared exactly as typed,
     * spaces included.
     */
    public boolean revisar_duplicidad(String tlf, String Id) {
        Log.d("*MKJ*", "revisar_duplicidad(" + tlf + "," + Id + ")");
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        Cursor fila = bdmodulos.rawQuery("select * from modulos where telefono=?", new String[]{String.valueOf(tlf)});
        if (fila.moveToFirst()) {
            // El número de teléfono existe en la base de datos
            @SuppressLint("Range") String Idmod = fila.getString(fila.getColumnIndex("IDmod"));
            Log.d("*MKJ*", "Existe un módulo con este número.");
            if (!Objects.equals(Idmod, Id)) {
                Log.d("*MKJ*", Idmod + " != " + Id);
                fila.close();
                bdmodulos.close();
                admin.close();
                return true;
            }

        } else {
            // El número de teléfono no existe en la base de datos
            Log.d("*MKJ*", "NO Existe un módulo con este número.");
            fila.close();
            bdmodulos.close();
            admin.close();
            return false;
        }
        fila.close();
        bdmodulos.close();
        admin.close();
        return false;
    }

    /**
     * Copies a module. It inserts a new modulos row with the given description and key, an empty
     * phone and default status fields, and takes MAX(IDmod) as the new ID. It creates the new
     * module's four tables plus busqueda, then copies the memory rows. For EId 2 and new ID 5,
     * memoria2 goes into memoria5 and memoria2aux into memoria5aux; historial5 and historial5aux
     * stay empty.
     */
    @SuppressLint("Range")
    public void duplicartabla(String EId, String des, String tlf, String clv) {
        Log.i("*MKJ*", "duplicartabla(" + EId + "," + des + "," + tlf + "," + clv + ")");
        BasededatosSQL Modulos1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = Modulos1.getWritableDatabase();
        ContentValues registro = new ContentValues();
        // An empty description is replaced by Versátil RT followed by the last IDmod issued, read
        // from sqlite_sequence.
        if (des.length() == 0) {
            Cursor fila = bd.rawQuery("select seq from sqlite_sequence where name='modulos'", null);
            if (fila.moveToFirst()) {
                des = "Versátil RT " + fila.getString(0);
            } else {
                des = "Versátil RT 0";
            }
            fila.close();
        }
        Log.i("*MKJ*", "aquui luego d if (des.length() == 0) ");

        registro.put("descripcion", des);
        registro.put("telefono", "");
        registro.put("clave", clv);

        // New modules start with actualizar set to no and Buzondemsj set to 0. SQLite matches
        // column names without regard to case, so keys such as esperandoStatus fill
        // esperandostatus.
        registro.put("actualizar", "no");
        registro.put("Buzondemsj", "0");

        registro.put("esperandoStatus", 0);
        registro.put("smsStatus", "");
        registro.put("fechalastStatus", "");
        registro.put("version", version);
        bd.insert("modulos", null, registro);
        String modulo_original = EId;
        String modulo_duplicado = "";
        // Right after the insert, MAX(IDmod) is the new row's ID, because AUTOINCREMENT always
        // gives a new row an ID larger than any used before.
        Cursor fila = bd.rawQuery("select MAX(IDmod) from modulos", null);
        if (fila.moveToFirst()) {
            modulo_duplicado = String.valueOf(fila.getString(0));
            memoria = "memoria" + fila.getString(0);
            memoriaaux = "memoria" + fila.getString(0) + "aux";
            historial = "historial" + fila.getString(0);
            historialaux = "historial" + fila.getString(0) + "aux";
            bd.execSQL("create table if not exists " + historial + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
            bd.execSQL("create table if not exists " + historialaux + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
            bd.execSQL("create table if not exists " + memoria + "(IDmem integer primary key AUTOINCREMENT ," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null )");
            bd.execSQL("create table if not exists " + memoriaaux + "(IDmem integer primary key AUTOINCREMENT," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null)");
            bd.execSQL("create table if not exists " + busqueda + "(IDbus integer primary key AUTOINCREMENT," + "estado text no null,"+ "numero text no null,"+"Ncontrol integer  no null)");

        }
        Log.i("*MKJ*", "creo las nuevas tablas");
        Log.i("*MKJ*", "destino:" + modulo_duplicado + " origen:" + modulo_original);
        // INSERT ... SELECT * copies the IDmem values as well. This relies on the new table being
        // empty and having the same column order as the source. If a source table doesn't exist,
        // execSQL throws SQLiteException, and nothing here catches it.
        bd.execSQL("INSERT INTO memoria" + modulo_duplicado + " SELECT * FROM memoria" + modulo_original);
        bd.execSQL("INSERT INTO memoria" + modulo_duplicado + "aux SELECT * FROM memoria" + modulo_original + "aux");
        Log.i("*MKJ*", "duplico las tablas");
        fila.close();
        bd.close();
        Modulos1.close();
    }

    /**
     * setCancelable(false) keeps back from dismissing the dialog. Only the confirm button deletes;
     * the cancel button just closes it.
     */
    public void dialogoeliminar(final String IDpas) {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this, R.style.Mitema_dialogos);
        dialogo1.setTitle(R.string.Dialogo_titulo_eleminar_modulo);
        dialogo1.setMessage(R.string.Dialogo_mensaje_eliminar_modulo);
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton(R.string.string_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                borrarporID(IDpas);
            }
        });
        dialogo1.setNegativeButton(R.string.string_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        dialogo1.show();
    }

    /**
     * Looks up one module and opens Dialogoagregar with its values. The dialog's mode comes from
     * editar, which the long press or edit mode set to 1 before this call. The ID is quoted into
     * the SQL as text, and SQLite's type affinity compares it with the integer IDmod, so '3' finds
     * row 3.
     */
    public void consultaporID(String ID) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        Cursor fila = bdmodulos.rawQuery("select * from modulos where IDmod='" + ID + "'", null);
        if (fila.moveToFirst()) {
            Dialogoagregar(fila.getString(fila.getColumnIndex("IDmod")), fila.getString(fila.getColumnIndex("descripcion")), fila.getString(fila.getColumnIndex("telefono")), fila.getString(fila.getColumnIndex("clave")));
        } else {

            Toast.makeText(this, R.string.Toast_no_existe_el_modulo, Toast.LENGTH_SHORT).show();
        }
        fila.close();
        bdmodulos.close();
        admin.close();
    }

    /**
     * Inserts a module, then creates its four tables named from the new IDmod, plus the shared
     * busqueda table, all through one connection. Any exception is only logged. The list refresh
     * and the added toast come after the try, so they run whether or not the insert succeeded.
     */
    public void anadir(String des, String tlf, String clv) {
        try {
            BasededatosSQL Modulos1 = new BasededatosSQL(this, null, null, 1);


            SQLiteDatabase bd = Modulos1.getWritableDatabase();
            ContentValues registro = new ContentValues();
            // With seq at 4 in sqlite_sequence, the new module gets IDmod 5 and is named Versátil
            // RT 4. When there is no sequence row, the name ends in 0.
            if (des.length() == 0) {
                Cursor fila = bd.rawQuery("select seq from sqlite_sequence where name='modulos'", null);
                if (fila.moveToFirst()) {
                    des = "Versátil RT " + fila.getString(0);
                } else {
                    des = "Versátil RT 0";
                }
                fila.close();
            }
            Log.d("*MKJ*", "agregando modulo");
            registro.put("descripcion", des);
            registro.put("telefono", tlf);
            registro.put("clave", clv);
            registro.put("actualizar", "no");
            registro.put("Buzondemsj", "0");
            registro.put("smsStatus", "");
            registro.put("fechalaststatus", "");
            registro.put("version", version);
            // solicitarmem and ultimaposmem start at 0 for each new module.
            registro.put("solicitarmem", 0);
            registro.put("ultimaposmem", 0);
            bd.insert("modulos", null, registro);
            Cursor fila = bd.rawQuery("select MAX(IDmod) from modulos", null);
            if (fila.moveToFirst()) {
                memoria = "memoria" + fila.getString(0);
                memoriaaux = "memoria" + fila.getString(0) + "aux";
                historial = "historial" + fila.getString(0);
                historialaux = "historial" + fila.getString(0) + "aux";
                bd.execSQL("create table if not exists " + historial + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
                bd.execSQL("create table if not exists " + historialaux + "(IDhist integer primary key AUTOINCREMENT ," + "pos text no null," + "numero text no null," + "descripcion text no null," + "fecha text no null)");
                bd.execSQL("create table if not exists " + memoria + "(IDmem integer primary key AUTOINCREMENT ," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null )");
                bd.execSQL("create table if not exists " + memoriaaux + "(IDmem integer primary key AUTOINCREMENT," + "titulo text no null," + "numero text no null," + "tipo text  no null," + "estado text no null," + "Ncontrol integer no null)");
                bd.execSQL("create table if not exists " + busqueda + "(IDbus integer primary key AUTOINCREMENT ," + "estado text no null,"+ "numero text no null,"+"Ncontrol integer  no null)");
            }
            fila.close();
            bd.close();
            Modulos1.close();
        } catch (Exception e) {
            Log.d("*MKJ*", "Error al agregar modulo");
        }
        Actualizarlista();
        Toast.makeText(this, R.string.Toast_modulo_añadido, Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the description, phone and key of one module. The where clause writes Idmod while
     * the column is IDmod, and SQLite column names ignore case, so it matches. Exactly one changed
     * row refreshes the list and shows the success toast. Zero rows shows the not-found toast.
     */
    public void modificacion(String Id, String descri, String tlf, String clave) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        ContentValues registro = new ContentValues();
        registro.put("descripcion", descri);
        registro.put("telefono", tlf);
        registro.put("clave", clave);
        int cant = bdmodulos.update("modulos", registro, "Idmod='" + Id + "'", null);
        bdmodulos.close();
        admin.close();
        if (cant == 1) {
            Actualizarlista();
            Toast.makeText(this, R.string.Toast_se_modifico_modulo, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.Toast_no_existe_modulo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the row, then drops the module's four tables whatever the delete count was;
     * busqueda, which all modules share, stays. lista.getCount reflects the adapter that
     * Actualizarlista installed after a successful delete. When the count reaches 0, the sequence
     * is reset and the add dialog opens, as in onCreate. Example: deleting ID 3 drops memoria3,
     * memoria3aux, historial3 and historial3aux.
     */
    public void borrarporID(String Id) {
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bd = admin.getWritableDatabase();
        int cant = bd.delete("modulos", "IDmod='" + Id + "'", null);
        if (cant == 1) {
            Actualizarlista();
            Toast.makeText(this, "Se borró el módulo por el número", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "No existe un módulo con ese número", Toast.LENGTH_SHORT).show();
        }
        String ext = String.valueOf(Id);
        bd.execSQL("DROP TABLE IF EXISTS memoria" + ext);
        bd.execSQL("DROP TABLE IF EXISTS memoria" + ext + "aux");
        bd.execSQL("DROP TABLE IF EXISTS historial" + ext);
        bd.execSQL("DROP TABLE IF EXISTS historial" + ext + "aux");
        if (lista.getCount() == 0) {
            agregar = 1;
            ContentValues registro = new ContentValues();
            registro.put("seq", 0);
            String columna = "modulos";
            bd.update("sqlite_sequence", registro, "name='" + columna + "'", null);
            admin.close();
            bd.close();
            Dialogoagregar(null, null, null, null);
        } else {
            admin.close();
            bd.close();
        }
    }

    /**
     * Makes the tapped module the only row whose seleccion is 'true'. Every true row is first set
     * to 'false', then the row of IdElegido is set to 'true'. The row is found through the field
     * IdElegido, and the one caller sets that field to the same value it passes as ID. The same
     * ContentValues is reused, and the second put replaces the first value.
     */
    public void ajustaranadidoenSQL(String ID) {
        BasededatosSQL Modulos1 = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = Modulos1.getWritableDatabase();
        ContentValues registro = new ContentValues();
        registro.put("seleccion", "false");
        bdmodulos.update("modulos", registro, "seleccion='true'", null);
        registro.put("seleccion", "true");
        int existeporlomenosuno = bdmodulos.update("modulos", registro, "IDmod='" + IdElegido + "'", null);
        Log.d("*MKJ*", "existe por lo menos un modulo true" + existeporlomenosuno);
        bdmodulos.close();
        Modulos1.close();
    }

    /**
     * In normal mode, a tap stores the row's values, marks the module as selected in the database
     * and opens Memoria. In edit mode, a tap opens the edit dialog for that row. A long press sets
     * edit mode and opens the dialog in any mode, and returning true keeps the tap listener from
     * firing as well.
     */
    public void selecciondelalista() {
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("Range")
            @Override
            public void onItemClick(AdapterView<?> pariente, View view, int posicion, long id) {
                if (editar == 0) {
                    Lista_modulos elegido = (Lista_modulos) pariente.getItemAtPosition(posicion);
                    DescElegido = elegido.get_textodescripcion();
                    TlfElegido = elegido.get_textotelefono();
                    ClvElegido = elegido.get_textoclv();
                    IdElegido = elegido.get_textoid();
                    Log.d("*MKJ*", DescElegido + " " + TlfElegido + " " + ClvElegido + " " + IdElegido);

                    ajustaranadidoenSQL(IdElegido);

                    Intent i = new Intent(Modulos.this, Memoria.class);
                    startActivity(i);
                } else {
                    Lista_modulos elegido = (Lista_modulos) pariente.getItemAtPosition(posicion);
                    consultaporID(elegido.get_textoid());
                }

            }
        });
        lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> pariente, View view, int posicion, long id) {
                editar = 1;
                Lista_modulos elegido = (Lista_modulos) pariente.getItemAtPosition(posicion);
                consultaporID(elegido.get_textoid());
                return true;
            }
        });
    }

    /**
     * Rebuilds the whole list from every modulos row, in the order the query returns them. Each
     * row becomes a Lista_modulos of ID, description, phone and key, and a new adapter is
     * installed. The row look depends on editar, so callers run this after changing editar to
     * redraw the rows. onEntrada fills one row view. Each text view is set only if the row layout
     * has it.
     */
    public void Actualizarlista() {

        ArrayList<Lista_modulos> datos = new ArrayList<Lista_modulos>();
        BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
        SQLiteDatabase bdmodulos = admin.getWritableDatabase();
        Cursor fila = bdmodulos.rawQuery("select * from modulos", null);
        @SuppressLint("Range") String IDmodaux, telefonoaux, descripcionaux, claveaux;
        while (fila.moveToNext()) {
            IDmodaux = fila.getString(fila.getColumnIndex("IDmod"));
            telefonoaux = fila.getString(fila.getColumnIndex("telefono"));
            descripcionaux = fila.getString(fila.getColumnIndex("descripcion"));
            claveaux = fila.getString(fila.getColumnIndex("clave"));
            datos.add(new Lista_modulos(IDmodaux, descripcionaux, telefonoaux, claveaux));
        }
        admin.close();
        bdmodulos.close();
        fila.close();

        // findViewById returns the same ListView each time, so the listeners set by
        // selecciondelalista stay attached.
        lista = (ListView) findViewById(R.id.listView_modulos);

        lista.setAdapter(new Lista_adaptador(this, R.layout.elementoslistamodulos, datos) {
            @Override
            public void onEntrada(Object entrada, View view) {
                if (entrada != null) {

                    if (editar == 1) {
                        ImageView selector_id_entrada = (ImageView) view.findViewById(R.id.selector);

                        if (selector_id_entrada != null)
                            selector_id_entrada.setEnabled(true);
                        // In edit mode, a row layout without R.id.selector throws AssertionError
                        // here.
                        if (selector_id_entrada == null) {
                            throw new AssertionError();
                        }
                        selector_id_entrada.setImageResource(R.drawable.abc_btn_radio_to_on_mtrl_000);

                    }
                    // In normal mode, the selector is disabled and shows the white colour instead
                    // of the radio image.
                    if (editar == 0) {
                        ImageView selector_id_entrada = (ImageView) view.findViewById(R.id.selector);
                        if (selector_id_entrada != null) {
                            selector_id_entrada.setEnabled(false);
                        }
                        selector_id_entrada.setImageResource(R.color.fondoblanco);
                    }


                    TextView texto_id_entrada = (TextView) view.findViewById(R.id.idlist);
                    if (texto_id_entrada != null)
                        texto_id_entrada.setText(((Lista_modulos) entrada).get_textoid());

                    TextView texto_descripcion_entrada = (TextView) view.findViewById(R.id.descrilista);
                    if (texto_descripcion_entrada != null)
                        texto_descripcion_entrada.setText(((Lista_modulos) entrada).get_textodescripcion());

                    TextView texto_telefono_entrada = (TextView) view.findViewById(R.id.tlflista);
                    if (texto_telefono_entrada != null)
                        texto_telefono_entrada.setText(((Lista_modulos) entrada).get_textotelefono());

                    TextView texto_clv_entrada = (TextView) view.findViewById(R.id.clvlist);
                    if (texto_clv_entrada != null)
                        texto_clv_entrada.setText(((Lista_modulos) entrada).get_textoclv());
                }
            }
        });
    }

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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_modulos, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The agregar item opens the add dialog. show does not block, so the list refreshes at once.
     * The editar item switches edit mode on or off, sets the list background to show the mode, and
     * refreshes the list so the row selectors follow. The other two items start ExportareImportar
     * and informacion.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.agregar:
                agregar = 1;
                Dialogoagregar(null,null,null, null);
                Actualizarlista();
                return true;
            case R.id.editar:
                // Any value of 1 or more counts as on, so this turns edit mode off and restores
                // the light background.
                if (editar >= 1) {
                    editar = 0;
                    lista.setBackgroundColor(getResources().getColor(android.R.color.background_light));
                } else {
                    editar = 1;
                    lista.setBackgroundColor(getResources().getColor( R.color.fondotabla));
                    Toast.makeText(this,R.string.Toast_seleccione_modulo,Toast.LENGTH_SHORT).show();
                }
                Actualizarlista();
                return true;
            case R.id.exportareimportar:
                Intent i = new Intent(this, ExportareImportar.class);
                startActivity(i);
                return true;
            case R.id.informacion:
                Intent i1 = new Intent(this, informacion.class);
                startActivity(i1);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
