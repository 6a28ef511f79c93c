/*
 * Two sets of checks. One fixes how SEMUtil converts amounts between pesos, cents and the text
 * format that uses a comma for decimals. The other fixes the error codes the client makes itself
 * when the SEM server can't be reached or answers with something else. codigoConServidorEn points
 * the stored municipality at a given base URL, opens MediosDePagoActivity and reads the error code
 * of its first reply.
 */
package ar.edu.ixterio.semmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.edu.ixterio.semmobile.activity.MediosDePagoActivity;
import ar.edu.ixterio.semmobile.laplata.R;
import ar.edu.ixterio.semmobile.model.Municipio;
import ar.edu.ixterio.semmobile.util.SEMUtil;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest extends SemTest {

    @Test
    public void montosEnCentavosYPesos() {
        // Pesos to cents: 1500.0 gives 150000. 19.99 checks rounding, since 19.99 × 100 in double
        // arithmetic falls just below 1999.
        assertEquals(Long.valueOf(150000), SEMUtil.montoSinDecimales(1500.0));
        assertEquals(Long.valueOf(87550), SEMUtil.montoSinDecimales(875.5));
        assertEquals(Long.valueOf(1999), SEMUtil.montoSinDecimales(19.99));
        assertEquals(875.5, SEMUtil.convertirMonto(87550L), 0);
        // Text format: a dot groups thousands, a comma marks two decimals, and an optional prefix
        // comes first.
        assertEquals("1.500,00", SEMUtil.doubleToString(1500.0));
        assertEquals("$1.234.567,89", SEMUtil.doubleToString(1234567.89, "$"));
        assertEquals("0,50", SEMUtil.doubleToString(0.5));
        for (double pesos : new double[]{0.5, 875.5, 1500.0, 1234567.89}) {
            // stringMonto turns each formatted amount back into text that Double parses to the
            // same value.
            assertEquals(pesos, Double.valueOf(SEMUtil.stringMonto(SEMUtil.doubleToString(pesos))), 0);
        }
        assertEquals("1500", SEMUtil.doubleToStringSinDecimales(1500.0));
        // 15000000 cents is 150000.0 pesos, written without decimals as "150000".
        assertEquals("150000", SEMUtil.doubleToStringSinDecimales(SEMUtil.convertirMonto(15000000L)));
    }

    /** Codes the client makes itself: -1 for a server that can't be reached, 7 for an answer that isn't one. */
    @Test
    public void codigosDelCliente() throws Exception {
        // The port is read before stopping, so it refuses connections. server is set to null so
        // detenerServidor doesn't stop it again.
        int cerrado = server.getPort();
        server.stop();
        server = null;
        assertEquals(-1, codigoConServidorEn("http://127.0.0.1:" + cerrado));

        // Port 0 lets the system pick a free port.
        HttpServer otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otro.createContext("/", exchange -> {
            byte[] body = "<html>mantenimiento</html>".getBytes(StandardCharsets.UTF_8);
            boolean caido = exchange.getRequestURI().getPath().startsWith("/caido");
            // Paths starting with /caido get 503 and the rest get 200, both with an HTML body. The
            // client answers 7 for either status.
            exchange.sendResponseHeaders(caido ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otro.start();
        try {
            String base = "http://127.0.0.1:" + otro.getAddress().getPort();
            assertEquals(7, codigoConServidorEn(base));
            assertEquals(7, codigoConServidorEn(base + "/caido"));
        } finally {
            // A delay of 0 stops the server at once.
            otro.stop(0);
        }
    }

    private int codigoConServidorEn(String urlSem) {
        // Replaces the municipality stored by sesion, so the screen's calls go to urlSem.
        preference.guardarMunicipio(new Municipio("La Plata", urlSem, TODOS, "DNI", "clave"));
        MediosDePagoActivity activity = iniciar(MediosDePagoActivity.class);
        // A connection failure still yields a response object, one that carries the error code.
        esperar(() -> activity.getResponse() != null);
        assertTrue(visible(activity, R.id.error_conexion_layout));
        return activity.getResponse().getErrorCode();
    }
}
