package ar.edu.ixterio.semmobile.model;

/**
 * Provincia de los datos personales; iguales por código, se muestra por su nombre.
 */
public class Province {

    private String code;

    private String name;

    public Province(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Province && code != null && code.equals(((Province) o).code);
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
