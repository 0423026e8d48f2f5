/*
 * Holds one memory entry (position, title, number, type and state) as strings fixed by the
 * constructor and exposed only through getters.
 */
package a.MKJoules.VersatilVRT.listas;

public class Lista_memoria {


    private String posicion;
    private String numero;
    private String tipo;
    private String estado;
    private String titulo;

    /**
     * Title is the second argument, placed ahead of number, type and state.
     */
    public Lista_memoria(String posicion,String  titulo,String numero,String tipo, String estado) {

        this.posicion =posicion;
        this.numero=numero;
        this.tipo=tipo;
        this.estado=estado;
        this.titulo=titulo;

    }



    public String get_posicion() {
        return posicion;
    }
    public String get_titulo() {
        return titulo;
    }
    public String get_numero() {
        return numero;
    }
    public String get_tipo() {
        return tipo;
    }
    public String get_estado() {
        return estado;
    }








}
