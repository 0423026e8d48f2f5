/*
 * Browses external storage as a list, starting in the VersatilApp folder, and passes a chosen .db
 * file's name and folder to ExportareImportar. Each listing fills two index-aligned lists, display
 * names and full paths, which onListItemClick reads back by position: folders and the parent entry
 * relist, .db files open the import screen, and other files get a toast. The activity also
 * requests runtime SMS, storage and phone-state permissions and answers each denial with a
 * one-button dialog. The back key returns to ExportareImportar.
 */
package a.MKJoules.VersatilVRT.actividades;

import a.MKJoules.VersatilVRT.R;

import android.Manifest;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class exploradordearchivos extends ListActivity {


    /**
     * Header showing the folder being listed. It must be bound before the first listing, because
     * verArchivosDirectorio writes to it.
     */
    private TextView carpetaActual;
    /**
     * Path of the external storage root. A listing of this exact path gets no parent entry, and a
     * failed listing falls back to it.
     */
    private String directorioRaiz;
    /**
     * Display names, index-aligned with listaRutasArchivos so that a clicked position maps to its
     * path. Both lists are replaced on every listing.
     */
    private List<String> listaNombresArchivos;
    private List<String> listaRutasArchivos;
    private ArrayAdapter<String> adaptador;
    /**
     * Request codes: all permissions at once use 1234, single SMS requests share 0, storage uses 1
     * and phone state uses 2. onRequestPermissionsResult logs the code but never branches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_CODE = 1234;
    public static final int MY_PERMISSIONS_REQUEST_SMS = 0;
    public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_READ_PHONE_STATE = 2;

    /**
     * Folder of the current listing. It is sent along with a chosen .db file as that file's
     * directory.
     */
    private String rutaDirectorio2;


    /**
     * Each alert shows a message from resources with an OK button; its null listener means the
     * button just closes the dialog.
     */
    public void alerta_de_permisos_sms() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setMessage(R.string.sin_permisos);
        alerta.setPositiveButton("OK", null);
        AlertDialog alert = alerta.create();
        alert.show();

    }


    public void alerta_de_permisos_storage() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setMessage(R.string.sin_permisos_alamacenamiento);
        alerta.setPositiveButton("OK", null);
        AlertDialog alert = alerta.create();
        alert.show();

    }

    public void alerta_de_permisos_tlf() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(this);
        alerta.setMessage(R.string.sin_permisos_sms);
        alerta.setPositiveButton("OK", null);
        AlertDialog alert = alerta.create();
        alert.show();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The switch on this constant has only a default label, so the loop below always runs
        // whatever requestCode is.
        int PERMISO_INICIAL = 0;



        switch (PERMISO_INICIAL) {

            // An empty grantResults makes the loop run zero times, so nothing is logged or shown.
            default:

                // each listed branch ends in break, so every result is evaluated
                for (int i = 0; i < grantResults.length; i++) {


                    Log.d("*MKJ*", "requestCode=" + requestCode);
                    Log.d("*MKJ*", "permissions=" + permissions[i]);
                    Log.d("*MKJ*", "grantResults=" + grantResults[i]);

                    switch (permissions[i]) {

                        case Manifest.permission.RECEIVE_SMS:
                        case Manifest.permission.SEND_SMS:
                        case Manifest.permission.READ_SMS:
                            if (grantResults.length > 0
                                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de SMS  Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                                alerta_de_permisos_sms();

                            }

                            break;

                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults.length > 0
                                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de  Memoria Externa Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de  Memoria Externa NEGADO");
                                alerta_de_permisos_storage();

                            }

                            break;

                        case Manifest.permission.READ_PHONE_STATE:
                            if (grantResults.length > 0
                                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de TELEFONO Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de  TELEFONO NEGADO");
                                alerta_de_permisos_tlf();

                            }

                            break;


                        // Reached only by a permission name that none of the cases above lists.
                        default:
                            if (grantResults.length > 0
                                    && ((permissions[i].equals("android.permission.RECEIVE_SMS")) || (permissions[i].equals("android.permission.SEND_SMS")) || (permissions[i].equals("android.permission.READ_SMS")))
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de SMS  Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de SMS  NEGADO");
                                alerta_de_permisos_sms();

                            }

                            if (grantResults.length > 0
                                    && (permissions[i].equals("android.permission.READ_PHONE_STATE"))
                                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de TELEFONO  Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de TELEFONO  NEGADO");
                                alerta_de_permisos_tlf();

                            }

                            if (grantResults.length > 0
                                    && ((permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) ||
                                    (permissions[i].equals("android.permission.READ_EXTERNAL_STORAGE")))
                                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                Log.d("*MKJ*", "Permiso de  Memoria Externa  Otorgado");

                            } else {
                                Log.d("*MKJ*", "Permiso de  Memoria Externa  NEGADO");
                                alerta_de_permisos_storage();

                            }


                            // Unlike the breaks above, this return ends the whole method, so
                            // entries after an unlisted permission are not examined.
                            return;


                    }


                }


        }


    }


    public void SolicitarPermisos(Modulos.permiso permisode) {


        Log.d("*MKJ*", "permisode=" + permisode);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            switch (permisode) {
                case TODO:
                    // Answered in onRequestPermissionsResult, which reports each denied entry.
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.RECEIVE_SMS,
                                    Manifest.permission.SEND_SMS,
                                    Manifest.permission.READ_SMS,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE,
                            }, MY_PERMISSIONS_REQUEST_CODE);

                    break;

                case SMS_RECEIVE:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_SMS
                    );
                    break;

                case SMS_SEND:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.SEND_SMS},
                            MY_PERMISSIONS_REQUEST_SMS
                    );
                    break;
                case SMS_READ:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_SMS},
                            MY_PERMISSIONS_REQUEST_SMS
                    );
                    break;
                case SD_READ:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE
                    );
                    break;

                case SD_WRITE:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE
                    );
                    break;
                case TLF:
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_READ_PHONE_STATE
                    );
                    break;
            }


        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorador);
        // String.valueOf on the File yields its path, the VersatilApp folder under public external
        // storage, which becomes the first folder shown.
        String carpetadelaAPP = String.valueOf(Environment.getExternalStoragePublicDirectory("/VersatilApp/"));


        carpetaActual = (TextView) findViewById(R.id.rutaActual);
        // Set before the first listing, because verArchivosDirectorio compares against it to
        // decide whether to add the parent entry.
        directorioRaiz = Environment.getExternalStorageDirectory().getPath();
        verArchivosDirectorio(carpetadelaAPP);


        // getActionBar returns null when the theme has no action bar, so the logo is set only when
        // one exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.telefono);
        }


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("*MKJ*", "se presiono atras");
        // Only the back key is taken over. It opens ExportareImportar with
        // FLAG_ACTIVITY_CLEAR_TOP, which, if that activity is already in the task, closes the
        // activities above it, this one included. Returning true consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK )) {

            Intent back = new Intent(exploradordearchivos.this, ExportareImportar.class);
            back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(back);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Collects every child path of rutaDirectorio and sorts the paths case-insensitively. It then
     * builds names from index x, the index after the optional parent entry, giving folders a
     * leading slash, and installs a new adapter.
     */
    private void verArchivosDirectorio(String rutaDirectorio) {


        carpetaActual.setText("Estas en: " + rutaDirectorio);
        rutaDirectorio2 = rutaDirectorio;

        listaNombresArchivos = new ArrayList<String>();
        listaRutasArchivos = new ArrayList<String>();


        try {

            File directorioActual = new File(rutaDirectorio);
            File[] listaArchivos = directorioActual.listFiles();
            int x = 0;

            if (!rutaDirectorio.equals(directorioRaiz)) {

                listaNombresArchivos.add("../");
                // The parent path stays at index 0 after sorting because it is a prefix of every
                // child path: /sdcard sorts before /sdcard/App/a.db, which keeps "../" aligned
                // with it.
                listaRutasArchivos.add(directorioActual.getParent());
                x = 1;
            }

            // listFiles returns null for a path that is not a readable directory. The loop then
            // throws, and the catch below falls back to the root.
            for (File archivo : listaArchivos) {
                listaRutasArchivos.add(archivo.getPath());
            }

            Collections.sort(listaRutasArchivos, String.CASE_INSENSITIVE_ORDER);

            for (int i = x; i < listaRutasArchivos.size(); i++) {

                File archivo = new File(listaRutasArchivos.get(i));

                if (archivo.isFile()) {

                    listaNombresArchivos.add(archivo.getName());

                } else {

                    listaNombresArchivos.add("/" + archivo.getName());
                }
            }


            // An empty folder gets a placeholder whose path is the folder itself, so both lists
            // stay aligned and clicking the placeholder relists the same folder.
            if (listaArchivos.length < 1) {
                listaNombresArchivos.add("No hay ningun archivo");

                listaRutasArchivos.add(rutaDirectorio);
            }


            adaptador = new ArrayAdapter<String>(this, R.layout.text_view_lista_archivos, listaNombresArchivos);

            setListAdapter(adaptador);
        } catch (Exception e) {

            e.printStackTrace();
            // fall back to the storage root, but not from the root itself
            if (!rutaDirectorio.equals(directorioRaiz)) {
                verArchivosDirectorio(directorioRaiz);
            }
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {


        // position indexes listaRutasArchivos directly, which is why the two lists must stay
        // aligned.
        File archivo = new File(listaRutasArchivos.get(position));


        if (archivo.isFile()) {
            // The suffix check is case-sensitive: copia.db is accepted, while COPIA.DB gets the
            // toast.
            if (archivo.getName().endsWith(".db")) {
                Intent i = new Intent(exploradordearchivos.this, ExportareImportar.class);
                i.putExtra("nombrearchivo", archivo.getName());
                // Sends the name and the folder separately. rutaDirectorio2 is the folder being
                // listed, which contains the clicked file.
                i.putExtra("direccionarchivo", rutaDirectorio2);
                startActivity(i);
            } else {
                Toast.makeText(exploradordearchivos.this, "El archivo debe terminar en .db", Toast.LENGTH_LONG).show();
            }

        } else {

            // Folders, the "../" entry and the empty-folder placeholder all arrive here and are
            // listed.
            verArchivosDirectorio(listaRutasArchivos.get(position));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_explorador, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // editar is consumed with no action; every other item goes to the default handling.
            case R.id.editar:

                break;


            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }





}
