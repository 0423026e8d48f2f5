/*
 * Holds one module's textoid, description, phone and textoclv values as strings, set once in the
 * constructor and read back through getters with no setters.
 */
package a.MKJoules.VersatilVRT.listas;

public class Lista_modulos {


    private String textoid;
    private String textodescripcion;
    private String textotelefono;
    private String textoclv;

    /**
     * The arguments come in the same order as the fields, so a list row must supply the id first.
     */
    public Lista_modulos(String textoid, String textodescripcion, String textotelefono, String textoclv) {

        this.textoid = textoid;
        this.textodescripcion = textodescripcion;
        this.textotelefono = textotelefono;
        this.textoclv = textoclv;

    }


    public String get_textodescripcion() {
        return textodescripcion;
    }
    public String get_textotelefono() {
        return textotelefono;
    }
    public String get_textoid() {
        return textoid;
    }
    public String get_textoclv() {
        return textoclv;
    }


}
