/*
 * Holds one pending item's title, number and state as strings fixed by the constructor, with
 * getters only. The constructor takes the title first.
 */
package a.MKJoules.VersatilVRT.listas;

public class Lista_pendientes {


    private String numero;
    private String estado;
    private String titulo;

    public Lista_pendientes( String  titulo,String numero,String estado) {


        this.numero=numero;
        this.estado=estado;
        this.titulo=titulo;

    }


    public String get_titulo() {
        return titulo;
    }
    public String get_numero() {
        return numero;
    }
    public String get_estado() {
        return estado;
    }








}
