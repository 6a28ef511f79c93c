package ar.edu.ixterio.semmobile.model;

/**
 * Estados de una operación de Ecopago, tal como los nombra el servidor SEM.
 */
public enum EstadoEcopago {
    PENDIENTE, PAGA, CANCELADA;

    public String getNombre() {
        return name();
    }
}
