/*
 * Extends ResponseHttp with one Extra object that carries whatever data a call returns, so screens
 * first branch on the error code and then read only the Extra fields that call fills. The
 * constructor leaves extra null; it is set only when the response is parsed by Gson, as
 * onRestoreInstanceState does in the Ecopago screen.
 */
package ar.edu.ixterio.semmobile.model;

import java.util.List;

/**
 * Respuesta del servidor SEM: el código y mensaje de ResponseHttp más los datos que trae cada
 * llamada. Los montos van en centavos.
 */
public class ResponseWS extends ResponseHttp {

    /**
     * Null when the reply carried no data, so callers of getExtra must match the error code to a
     * call that fills it.
     */
    private Extra extra;

    public ResponseWS(int errorCode, String messageError) {
        super(errorCode, messageError);
    }

    public Extra getExtra() {
        return extra;
    }

    /**
     * Datos de la respuesta; cada llamada completa solo los suyos.
     */
    public static class Extra {

        private String metodoPago;

        /**
         * The Infraccion rows that BuscarInfraccionesFragment lists.
         */
        private List<Infraccion> payableFines;

        /**
         * Ecopago transaction id; the credit screen keeps it and sends it back to cancel.
         */
        private String preferenceId;

        /**
         * Passed as the url extra to EcopagoWebActivity.
         */
        private String preferenceUrl;

        /**
         * Compared with the EstadoEcopago names by cargarEstado.
         */
        private String estado;

        private Long monto;

        private String tipo;

        private String tipoMulta;

        private Long nroActa;

        private Long codigoMulta;

        private Long idMulta;

        private Long codigoTransaccion;

        private String transactionId;

        private String nroDocumento;

        /**
         * From fineId to type, these fields have the same names and types as those of
         * EstadoOperacionTodoPago.
         */
        private Long fineId;

        private String fineType;

        private String licensePlate;

        private String status;

        private String timestamp;

        private String todoPagoOperationId;

        private String todoPagoStatusCode;

        private String todoPagoStatusMessage;

        private String url;

        private String type;

        private PersonalData personalData;

        /**
         * Same Decidir type that SharedPreference saves under the key decidir.
         */
        private Decidir decidir;

        /**
         * This list and provincias use the types SharedPreference saves under metodosPago and
         * provincias; both element classes compare by code.
         */
        private List<MetodoPago> metodosPago;

        private List<Province> provincias;

        public String getMetodoPago() {
            return metodoPago;
        }

        public List<Infraccion> getPayableFines() {
            return payableFines;
        }

        public String getPreferenceId() {
            return preferenceId;
        }

        public String getPreferenceUrl() {
            return preferenceUrl;
        }

        public String getEstado() {
            return estado;
        }

        public Long getMonto() {
            return monto;
        }

        public String getTipo() {
            return tipo;
        }

        public String getTipoMulta() {
            return tipoMulta;
        }

        public Long getNroActa() {
            return nroActa;
        }

        public Long getCodigoMulta() {
            return codigoMulta;
        }

        public Long getIdMulta() {
            return idMulta;
        }

        public Long getCodigoTransaccion() {
            return codigoTransaccion;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getNroDocumento() {
            return nroDocumento;
        }

        public Long getFineId() {
            return fineId;
        }

        public String getFineType() {
            return fineType;
        }

        public String getLicensePlate() {
            return licensePlate;
        }

        public String getStatus() {
            return status;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getTodoPagoOperationId() {
            return todoPagoOperationId;
        }

        public String getTodoPagoStatusCode() {
            return todoPagoStatusCode;
        }

        public String getTodoPagoStatusMessage() {
            return todoPagoStatusMessage;
        }

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public PersonalData getPersonalData() {
            return personalData;
        }

        public Decidir getDecidir() {
            return decidir;
        }

        public List<MetodoPago> getMetodosPago() {
            return metodosPago;
        }

        public List<Province> getProvincias() {
            return provincias;
        }
    }
}
