package ar.edu.ixterio.semmobile.model;

/**
 * Estados de una operación de Decidir, tal como los nombra el servidor SEM.
 */
public enum EstadoDecidir {
    PENDING, PAYED, CANCELLED, USER_CANCELLED, SUPERVISOR_USER_CANCELLED;

    public String getNombre() {
        return name();
    }
}
