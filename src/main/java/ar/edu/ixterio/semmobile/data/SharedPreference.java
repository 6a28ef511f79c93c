/*
 * Keeps the session and payment data in one private preferences file, each object turned into JSON
 * with the shared Gson under its own key. Single objects read back as null when missing, lists as
 * an empty list, and the two MercadoPago ids as empty strings. Every write uses apply, which
 * updates memory at once and reaches disk in the background.
 */
package ar.edu.ixterio.semmobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ar.edu.ixterio.semmobile.model.Decidir;
import ar.edu.ixterio.semmobile.model.MetodoPago;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.model.Province;
import ar.edu.ixterio.semmobile.model.Usuario;
import ar.edu.ixterio.semmobile.util.JsonUtils;

/**
 * Lo que la aplicación guarda entre pantallas: la sesión (usuario y municipio), los parámetros
 * de Decidir con sus tarjetas, las provincias y los ids de pago de MercadoPago. Los objetos se
 * guardan como JSON.
 */
public class SharedPreference {

    /**
     * Same file name for every instance, so any screen that builds a SharedPreference sees the
     * same values.
     */
    private static final String NOMBRE = "sem_preferencias";

    private final SharedPreferences preferences;

    public SharedPreference(Context context) {
        preferences = context.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE);
    }

    public Usuario getUsuario() {
        return leer("usuario", Usuario.class);
    }

    public void guardarUsuario(Usuario usuario) {
        guardar("usuario", usuario);
    }

    public Municipio getMunicipio() {
        return leer("municipio", Municipio.class);
    }

    public void guardarMunicipio(Municipio municipio) {
        guardar("municipio", municipio);
    }

    public Decidir getDecidir() {
        return leer("decidir", Decidir.class);
    }

    public void guardarDecidir(Decidir decidir) {
        guardar("decidir", decidir);
    }

    public List<MetodoPago> getMetodoPagos() {
        return leerLista("metodosPago", new TypeToken<List<MetodoPago>>() {
        });
    }

    public void guardarMetodoPagos(List<MetodoPago> metodosPago) {
        guardar("metodosPago", metodosPago);
    }

    public List<Province> getProvicias() {
        return leerLista("provincias", new TypeToken<List<Province>>() {
        });
    }

    public void guardarProvincias(List<Province> provincias) {
        guardar("provincias", provincias);
    }

    public String getIdPagoMp() {
        return preferences.getString("idPagoMp", "");
    }

    public void setIdPagoMp(String idPagoMp) {
        preferences.edit().putString("idPagoMp", idPagoMp).apply();
    }

    public String getIdPagoInfraccionMp() {
        return preferences.getString("idPagoInfraccionMp", "");
    }

    public void setIdPagoInfraccionMp(String idPagoInfraccionMp) {
        preferences.edit().putString("idPagoInfraccionMp", idPagoInfraccionMp).apply();
    }

    private <T> T leer(String clave, Class<T> clase) {
        // Returns null when the key was never written or was removed by guardar with null.
        String json = preferences.getString(clave, null);
        return json == null ? null : JsonUtils.gson().fromJson(json, clase);
    }

    /**
     * Never returns null: a missing key or a stored JSON null becomes a new empty list. The
     * TypeToken carries the element type, for example List<MetodoPago>, which Gson cannot recover
     * from a raw List.
     */
    private <T> List<T> leerLista(String clave, TypeToken<List<T>> tipo) {
        String json = preferences.getString(clave, null);
        List<T> lista = json == null ? null : JsonUtils.gson().fromJson(json, tipo.getType());
        return lista == null ? new ArrayList<T>() : lista;
    }

    private void guardar(String clave, Object valor) {
        // Null removes the key, so the next read yields null or an empty list.
        if (valor == null) {
            preferences.edit().remove(clave).apply();
        } else {
            preferences.edit().putString(clave, JsonUtils.gson().toJson(valor)).apply();
        }
    }
}
