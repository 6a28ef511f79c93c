package ar.edu.ixterio.semmobile.model;

/**
 * Parámetros del formulario de Decidir: los del comercio, que da el servidor, y los de la
 * operación en curso, que agrega la pantalla antes de abrirlo.
 */
public class Decidir {

    private String postUrl;

    private String nroComercio;

    private String cuota;

    private String urlDinamica;

    private String nroOp;

    private String medioPago;

    private String monto;

    public String getPostUrl() {
        return postUrl;
    }

    public String getNroComercio() {
        return nroComercio;
    }

    public String getCuota() {
        return cuota;
    }

    public String getUrlDinamica() {
        return urlDinamica;
    }

    public String getNroOp() {
        return nroOp;
    }

    public void setNroOp(String nroOp) {
        this.nroOp = nroOp;
    }

    public String getMedioPago() {
        return medioPago;
    }

    public void setMedioPago(String medioPago) {
        this.medioPago = medioPago;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }
}
