package ar.edu.ixterio.semmobile.model;

/**
 * Estados de una operación de TodoPago, tal como los nombra el servidor SEM.
 */
public enum EstadoTodoPago {
    PENDING, PAID, CANCELLED, REJECTED, REFUNDED;

    public String getNombre() {
        return name();
    }
}
