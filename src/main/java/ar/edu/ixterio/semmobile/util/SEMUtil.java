package ar.edu.ixterio.semmobile.util;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ar.edu.ixterio.semmobile.data.SharedPreference;

/**
 * Utilidades de las pantallas. Los montos viajan al servidor en centavos sin decimales y se
 * muestran en pesos con el formato argentino: 1.234,50.
 */
public final class SEMUtil {

    private static final DecimalFormatSymbols SIMBOLOS = new DecimalFormatSymbols(new Locale("es", "AR"));

    static {
        SIMBOLOS.setDecimalSeparator(',');
        SIMBOLOS.setGroupingSeparator('.');
    }

    private SEMUtil() {
    }

    /** Si Double.valueOf lee el texto como número: "150" sí, "." no. */
    public static boolean esMonto(String monto) {
        try {
            Double.valueOf(monto);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Pesos a centavos: 12,5 da 1250. */
    public static Long montoSinDecimales(Double monto) {
        return Math.round(monto * 100);
    }

    /** Centavos a pesos: 1250 da 12,5. */
    public static Double convertirMonto(Long monto) {
        return monto / 100.0;
    }

    /** Pesos con dos decimales: 1234.5 da "1.234,50". */
    public static String doubleToString(Double monto) {
        return new DecimalFormat("#,##0.00", SIMBOLOS).format(monto);
    }

    /** Lo mismo con un signo delante: "$1.234,50". */
    public static String doubleToString(Double monto, String signo) {
        return signo + doubleToString(monto);
    }

    /** Un número entero, como lo acepta un campo de monto: 1234.5 da "1235". */
    public static String doubleToStringSinDecimales(Double monto) {
        return String.valueOf(Math.round(monto));
    }

    /** Vuelve un texto de doubleToString a la forma que lee Double.valueOf: "1.234,50" da "1234.50". */
    public static String stringMonto(String monto) {
        return monto.replaceAll("[^0-9,-]", "").replace(',', '.');
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Olvida el usuario guardado, muestra el mensaje y cierra la pantalla. */
    public static void cerrarSesion(Activity activity, String mensaje) {
        new SharedPreference(activity).guardarUsuario(null);
        Toast.makeText(activity.getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
