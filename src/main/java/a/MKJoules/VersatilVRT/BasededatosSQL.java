/*
 * Opens the app's SQLite database, creating it on first use. The database holds one table,
 * modulos, which onCreate builds.
 */
package a.MKJoules.VersatilVRT;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class BasededatosSQL extends SQLiteOpenHelper {


    /**
     * File name of the database. The constructor always passes this name to the helper and ignores
     * the name argument it receives.
     */
    public static final  String DATABASE_NAME = "VersatilVRT.db";




    public BasededatosSQL(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
        super(context,
                DATABASE_NAME, factory, version);
        Environment.getExternalStoragePublicDirectory("/VersatilApp/").getAbsoluteFile();
    }


    @Override
    public void onCreate(SQLiteDatabase bdmodulos) {


        // The helper calls this only when the database file does not exist yet. IDmod is the
        // autoincrementing key; solicitarmem, ultimaposmem and esperandostatus are integers; every
        // other column is declared as text.
        bdmodulos.execSQL(String.format("create table modulos(IDmod integer primary key AUTOINCREMENT ," +
                "descripcion text no null," +
                "telefono text  no null," +
                "clave text  no null," +
                "seleccion text no null," +
                "fechastop text no null," +
                "horaenviada text no null," +
                "horastop text no null," +
                "tiempo text no null," +
                "actualizar text no null," +
                "solicitarmem integer " +
                ",ultimaposmem integer " +
                ",Buzondemsj text no null," +
                "esperandostatus integer " +
                ",smsstatus text no null," +
                "fechalaststatus text no null," +
                "version text no null)"));



    }

    @Override
    public void onUpgrade(SQLiteDatabase bd, int oldVersion, int newVersion) {


    }
}
