package ar.edu.ixterio.semmobile.model;

/**
 * Infracción impaga de una matrícula; el id es el número de acta y el monto va en centavos.
 */
public class Infraccion {

    private Long id;

    private String tipoMulta;

    private String fecha;

    private Long monto;

    public Long getId() {
        return id;
    }

    public String getTipoMulta() {
        return tipoMulta;
    }

    public String getFecha() {
        return fecha;
    }

    public Long getMonto() {
        return monto;
    }
}
