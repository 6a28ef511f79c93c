/*
 * Holds a municipality's settings in five strings set by the constructor and never changed
 * afterwards; SharedPreference stores it as JSON under the key municipio.
 */
package ar.edu.ixterio.semmobile.model;

/**
 * Municipio del usuario: su servidor SEM y los medios de pago que acepta, separados por coma.
 */
public class Municipio {

    private String nombre;

    private String urlSem;

    private String metodoPago;

    private String tipoNombreUsuario;

    private String clavePublica;

    public Municipio(String nombre, String urlSem, String metodoPago, String tipoNombreUsuario,
                     String clavePublica) {
        this.nombre = nombre;
        this.urlSem = urlSem;
        this.metodoPago = metodoPago;
        this.tipoNombreUsuario = tipoNombreUsuario;
        this.clavePublica = clavePublica;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Sent as urlSem with each SEM request, as the Ecopago credit screen does.
     */
    public String getUrlSem() {
        return urlSem;
    }

    /**
     * Returned as the raw comma-separated string; it is not split here.
     */
    public String getMetodoPago() {
        return metodoPago;
    }

    public String getTipoNombreUsuario() {
        return tipoNombreUsuario;
    }

    public String getClavePublica() {
        return clavePublica;
    }
}
