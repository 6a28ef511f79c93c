package ar.edu.ixterio.semmobile.model;

/**
 * Estados de una operación de MercadoPago, tal como los nombra el servidor SEM.
 */
public enum EstadoMP {
    PENDIENTE, PAGA, CANCELADA, DEVUELTA;

    public String getNombre() {
        return name();
    }
}
