package ar.edu.ixterio.semmobile.model;

/**
 * Respuesta de una llamada: el código de error que la pantalla evalúa y su mensaje.
 */
public class ResponseHttp {

    private int errorCode;

    private String messageError;

    public ResponseHttp(int errorCode, String messageError) {
        this.errorCode = errorCode;
        this.messageError = messageError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessageError() {
        return messageError;
    }
}
