package a.MKJoules.VersatilVRT;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database as the tests read it, and the memory rows that they put in place the way
 * Memoria writes them.
 */
public final class Tablas {

    private Tablas() {
    }

    /** Each row of the query, its columns joined by '|'. */
    public static List<String> filas(String sql, String... valores) {
        List<String> salida = new ArrayList<>();
        try (BasededatosSQL bd = new BasededatosSQL(RuntimeEnvironment.getApplication(), null, null, 1);
             Cursor c = bd.getWritableDatabase().rawQuery(sql, valores)) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    s.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                salida.add(s.toString());
            }
        }
        return salida;
    }

    /** A memory entry in memoria<ID> or memoria<ID>aux; ncontrol null leaves it unset. */
    public static void fila(String tabla, String titulo, String numero, String tipo, String estado, String ncontrol) {
        ContentValues v = new ContentValues();
        v.put("titulo", titulo);
        v.put("numero", numero);
        v.put("tipo", tipo);
        v.put("estado", estado);
        if (ncontrol != null) {
            v.put("Ncontrol", ncontrol);
        }
        try (BasededatosSQL bd = new BasededatosSQL(RuntimeEnvironment.getApplication(), null, null, 1)) {
            bd.getWritableDatabase().insert(tabla, null, v);
        }
    }
}
