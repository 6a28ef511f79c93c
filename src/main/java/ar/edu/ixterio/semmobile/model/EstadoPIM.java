package ar.edu.ixterio.semmobile.model;

/**
 * Estados de una operación de PIM, tal como los nombra el servidor SEM.
 */
public enum EstadoPIM {
    PENDIENTE, PAGA, CANCELADA, DEVUELTA;

    public String getNombre() {
        return name();
    }
}
