package ar.edu.ixterio.semmobile.model;

/**
 * Tarjeta aceptada por Decidir; iguales por código, se muestra por su nombre.
 */
public class MetodoPago {

    private Long code;

    private String name;

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetodoPago && code != null && code.equals(((MetodoPago) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
