/*
 * Holds one history record as six strings set once in the constructor and read through getters.
 * There are no setters, so a changed record needs a new instance.
 */
package a.MKJoules.VersatilVRT.listas;

public class Lista_historial {

    private String ID;
    private String solohora;
    private String solofecha;
    private String numero;
    private String posicion;
    private String descripcion;



    /**
     * The argument order differs from the field order: date comes before time, and position before
     * number.
     */
    public Lista_historial(String iDhisto ,String solofecha,String solohora, String posicion,String numero,String descripcion ) {
        this.ID = iDhisto;
        this.solofecha= solofecha;
        this.solohora= solohora;
        this.posicion = posicion;
        this.numero = numero;
        this.descripcion = descripcion;

    }


    public String get_ID() {
        return ID;
    }

    public String get_fecha() {
        return solofecha;
    }
    public String get_hora() {
        return solohora;
    }
    public String get_posicion() {
        return posicion;
    }
    public String get_numero() {
        return numero;
    }

    public String get_descripcion() {
        return descripcion;
    }

}
