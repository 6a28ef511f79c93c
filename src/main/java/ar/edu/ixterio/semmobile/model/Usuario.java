package ar.edu.ixterio.semmobile.model;

/**
 * Usuario con sesión iniciada; viaja en cada llamada al servidor SEM.
 */
public class Usuario {

    private String nombreUsuario;

    private String token;

    public Usuario(String nombreUsuario, String token) {
        this.nombreUsuario = nombreUsuario;
        this.token = token;
    }
}
