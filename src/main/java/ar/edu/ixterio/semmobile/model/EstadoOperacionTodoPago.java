package ar.edu.ixterio.semmobile.model;

/**
 * Última operación de TodoPago del usuario, armada con los datos que devolvió el servidor.
 */
public class EstadoOperacionTodoPago {

    private Long fineId;

    private String fineType;

    private String licensePlate;

    /**
     * A Long rather than a long, so the amount can be absent (null) as well as zero.
     */
    private Long monto;

    /**
     * The state name is kept as text, not as an EstadoTodoPago value, so a name outside that enum
     * is stored as it is.
     */
    private String status;

    private String timestamp;

    private String todoPagoOperationId;

    private String todoPagoStatusCode;

    private String todoPagoStatusMessage;

    private String url;

    private String type;

    public Long getFineId() {
        return fineId;
    }

    public void setFineId(Long fineId) {
        this.fineId = fineId;
    }

    public String getFineType() {
        return fineType;
    }

    public void setFineType(String fineType) {
        this.fineType = fineType;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public Long getMonto() {
        return monto;
    }

    public void setMonto(Long monto) {
        this.monto = monto;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTodoPagoOperationId(String todoPagoOperationId) {
        this.todoPagoOperationId = todoPagoOperationId;
    }

    public void setTodoPagoStatusCode(String todoPagoStatusCode) {
        this.todoPagoStatusCode = todoPagoStatusCode;
    }

    public String getTodoPagoStatusMessage() {
        return todoPagoStatusMessage;
    }

    public void setTodoPagoStatusMessage(String todoPagoStatusMessage) {
        this.todoPagoStatusMessage = todoPagoStatusMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }
}
