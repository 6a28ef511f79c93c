// Stands in for the municipality's SEM server, which is outside this code, following
// ../shared/PROTOCOL.md: one POST per Task at /{TASK_NAME}, answers {errorCode, messageError, extra}.
// State (operations, personal data) lives in memory per instance; data comes from a JSON file (datos.json).
package semserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class SemServer {
    private static final String MP = "mercadopago", DECIDIR = "decidir", TP = "todopago", PIM = "pim", ECO = "ecopago";
    /** State names per method: the first is the pending one, the second the paid one. */
    private static final Map<String, List<String>> STATES = Map.of(
            MP, List.of("PENDIENTE", "PAGA", "CANCELADA", "DEVUELTA"),
            PIM, List.of("PENDIENTE", "PAGA", "CANCELADA", "DEVUELTA"),
            ECO, List.of("PENDIENTE", "PAGA", "CANCELADA"),
            DECIDIR, List.of("PENDING", "PAYED", "CANCELLED", "USER_CANCELLED", "SUPERVISOR_USER_CANCELLED"),
            TP, List.of("PENDING", "PAID", "CANCELLED", "REJECTED", "REFUNDED"));
    private static final String[] PERSONAL = {"surname", "name", "street", "city", "postalCode", "cellphoneNumber", "email", "stateCode"};
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final String HOST = "127.0.0.1";

    private static final String MSG_SESION = "Sesión inválida o vencida. Ingrese nuevamente.";
    private static final String MSG_MONTO = "El monto debe ser un número entero mayor a 0.";
    private static final String MSG_MULTA = "La infracción no existe o ya está paga.";
    private static final String MSG_NINGUNA = "No hay operaciones registradas.";
    private static final String MSG_NO_PENDIENTE = "La operación no existe o no está pendiente.";

    /** A fine found in the data file, with the plate it belongs to. */
    private record Fine(long id, JsonObject data, String plate) {}

    /** One credit load or fine payment of a user. */
    private static final class Op {
        final String id, user, method, timestamp;
        final boolean fine;
        final long monto;
        final Fine multa;                       // null for a load
        final JsonObject info = new JsonObject(); // method details: dni, type, email...
        String estado;

        Op(String id, String user, String method, boolean fine, long monto, Fine multa) {
            this.id = id; this.user = user; this.method = method; this.fine = fine; this.monto = monto; this.multa = multa;
            this.estado = STATES.get(method).get(0);
            this.timestamp = LocalDateTime.now().format(FECHA);
        }
        boolean pending() { return estado.equals(STATES.get(method).get(0)); }
        boolean paid() { return estado.equals(STATES.get(method).get(1)); }
    }

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();          // nombreUsuario -> user
    private final Map<String, JsonObject> plates = new LinkedHashMap<>();   // normalised plate -> plate
    private final Map<String, JsonObject> personalData = new HashMap<>();   // last sent per user
    private final List<Op> ops = new ArrayList<>();                          // oldest first
    private long nextId = 1001;

    private SemServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        for (JsonElement u : data.getAsJsonArray("usuarios"))
            users.put(u.getAsJsonObject().get("nombreUsuario").getAsString(), u.getAsJsonObject());
        for (JsonElement p : data.getAsJsonArray("patentes"))
            plates.put(normalizar(p.getAsJsonObject().get("matricula").getAsString()), p.getAsJsonObject());
    }

    public static SemServer start(int port, String dataJson) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        SemServer sem = new SemServer(http, JsonParser.parseString(dataJson).getAsJsonObject());
        http.createContext("/", sem::handle);
        http.start();
        return sem;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Uso: SemServer PUERTO ARCHIVO_DE_DATOS");
            System.exit(2);
        }
        SemServer sem = start(Integer.parseInt(args[0]), Files.readString(Path.of(args[1])));
        System.out.println("SEM server en " + sem.url(""));
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(1);
            switch (path) {
                case "decidir" -> page(ex, "Decidir");
                case "todopago" -> page(ex, "TodoPago");
                case "ecopago" -> page(ex, "Ecopago");
                case "notificacion" -> notificacion(ex, body(ex));
                default -> {
                    JsonObject body = body(ex);
                    Function<String, JsonObject> call = ex.getRequestMethod().equals("POST") ? task(path, body) : null;
                    if (call == null) {
                        send(ex, 404, "text/plain", "No existe: /" + path);
                    } else {
                        String user = usuario(body);
                        send(ex, 200, "application/json", (user == null ? err(11, MSG_SESION) : call.apply(user)).toString());
                    }
                }
            }
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /**
     * Every gateway path gets the same fixed HTML, with only the gateway's name in it, whatever
     * operation id the query carries; no payment form is shown, unlike a real gateway page where
     * the payer enters the card, so here an operation changes state only through /notificacion or
     * the calls that complete or cancel it.
     */
    private static void page(HttpExchange ex, String gateway) throws IOException {
        send(ex, 200, "text/html", "<html><body><h1>" + gateway + "</h1><p>Página de pago de " + gateway + ".</p></body></html>");
    }

    /** A gateway's notice: {"id": operation id, "estado": a state name of that method}. */
    private void notificacion(HttpExchange ex, JsonObject b) throws IOException {
        String id = text(b.get("id")), estado = text(b.get("estado"));
        Op op = ops.stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
        JsonObject answer;
        if (op == null) answer = err(404, "Operación desconocida.");
        else if (!STATES.get(op.method).contains(estado)) answer = err(400, "Estado desconocido para " + op.method + ".");
        else {
            op.estado = estado;
            if (op.method.equals(TP)) op.info.addProperty("todoPagoStatusMessage", estado);
            answer = ok(0, null);
        }
        send(ex, answer.get("errorCode").getAsInt() == 0 ? 200 : answer.get("errorCode").getAsInt(), "application/json", answer.toString());
    }

    // ---------------------------------------------------------------- calls

    /** The call of that name, to run for a known user; null for an unknown call. */
    private Function<String, JsonObject> task(String name, JsonObject b) {
        return switch (name) {
            case "PAYABLE_FINES_TASK" -> u -> payableFines(text(b.get("matricula")));
            case "CONSULTAR_ULTIMA_CARGA" -> u -> metodo(last(u, false, null), 500, 501);
            case "CONSULTAR_ULTIMO_PAGO" -> u -> metodo(last(u, true, null), 502, 503);

            // MercadoPago
            case "INICIAR_CARGA_TRANSACCION_MP" -> u -> iniciar(u, MP, false, b, null, 114, 112, 112, null);
            case "CONSULTAR_ULTIMA_CARGA_TRANSACCION_MP" -> u -> consultar(last(u, false, MP), 121, 120);
            case "CANCELAR_CARGA_TRANSACCION_MP" -> u -> cambiar(find(u, b.get("preferenceId"), false, MP), "CANCELADA", 116, 117);
            case "COMPLETAR_CARGA_TRANSACCION_MP" -> u -> cambiar(last(u, false, MP), "PAGA", 118, 115);
            case "INICIAR_PAGO_TRANSACCION_MP" -> u -> iniciar(u, MP, true, b, b.get("nroActa"), 124, 122, 122, null);
            case "CONSULTAR_ULTIMO_PAGO_TRANSACCION_MP" -> u -> consultar(last(u, true, MP), 129, 128);
            case "CANCELAR_PAGO_TRANSACCION_MP" -> u -> cambiar(find(u, b.get("preferenceId"), true, MP), "CANCELADA", 125, 126);
            case "COMPLETAR_PAGO_TRANSACCION_MP" -> u -> cambiar(last(u, true, MP), "PAGA", 127, 123);

            // Decidir
            case "OBTENER_PARAMETROS_DECIDIR_TASK" -> u -> parametrosDecidir();
            case "INICIAR_TRANSACCION_DECIDIR" -> u -> {
                boolean fine = "DECIDIR_FINE_VOLUNTARY_PAYMENT".equals(text(b.get("op")));
                return iniciar(u, DECIDIR, fine, b, fine ? b.get("nroActa") : null, 82, 78, 79, null);
            };
            case "CONSULTAR_ULTIMA_TRANSACCION" ->
                    u -> consultar(last(u, "DECIDIR_FINE_VOLUNTARY_PAYMENT".equals(text(b.get("op"))), DECIDIR), 87, 86);
            case "CANCELAR_TRANSACCION_DECIDIR" -> u -> cambiar(find(u, b.get("codigo"), null, DECIDIR), "USER_CANCELLED", 90, 89);

            // PIM
            case "INICIAR_TRANSACCION_PIM" -> u -> iniciar(u, PIM, false, b, null, 185, 188, 188, null);
            case "CONSULTAR_ULTIMA_TRANSACCION_PIM" -> u -> consultar(last(u, false, PIM), 192, 194);
            case "INICIAR_PAGO_VOLUNTARIO_PIM" -> u -> iniciar(u, PIM, true, b, b.get("idMulta"), 192, 189, 189, null);
            case "CONSULTAR_ULTIMO_PAGO_VOLUNTARIO_PIM" -> u -> consultar(last(u, true, PIM), 193, 195);
            case "COMPLETAR_OPERACION_PIM" -> u -> {
                Op op = find(u, b.get("transactionId"), null, PIM);
                return cambiar(op, "PAGA", op != null && op.fine ? 191 : 190, 189);
            };
            case "CANCELAR_TRANSACCION_PIM" -> u -> {
                Op op = find(u, b.get("transactionId"), null, PIM);
                JsonObject r = cambiar(op, "CANCELADA", op != null && op.fine ? 187 : 190, 189);
                if (r.get("errorCode").getAsInt() == 187) r.addProperty("messageError", "El pago de la infracción fue cancelado.");
                return r;
            };

            // Ecopago
            case "INICIAR_PAGO_VOLUNTARIO_ECOPAGO" ->
                    u -> iniciar(u, ECO, true, b, b.get("idMulta"), 169, 1, 1, "EcopagoPagoVoluntarioTarjeta");
            case "CONSULTAR_PAGO_VOLUNTARIO_ECOPAGO" -> u -> consultar(last(u, true, ECO), 170, 174);
            case "CANCELAR_PAGO_VOLUNTARIO_ECOPAGO" -> u -> cambiar(find(u, b.get("preferenceId"), true, ECO), "CANCELADA", 171, 1);
            case "INICIAR_TRANSACCION_ECOPAGO" -> u -> iniciar(u, ECO, false, b, null, 169, 1, 1, null);
            case "CONSULTAR_ULTIMA_TRANSACCION_ECOPAGO" -> u -> consultar(last(u, false, ECO), 170, 174);
            case "CANCELAR_TRANSACCION_ECOPAGO" -> u -> cambiar(find(u, b.get("preferenceId"), false, ECO), "CANCELADA", 171, 1);

            // TodoPago
            case "CONSULTAR_ESTADO_TRANSACCION_TODOPAGO" -> u -> {
                Op op = last(u, "TODOPAGO_FINE_VOLUNTARY_PAYMENT".equals(text(b.get("type"))), TP);
                return ok(155, op == null ? null : describir(op));
            };
            case "OBTENER_DATOS_PERSONALES" -> u -> {
                JsonObject extra = new JsonObject();
                JsonObject pd = personalData.getOrDefault(u, users.get(u).getAsJsonObject("personalData"));
                extra.add("personalData", pd == null ? JsonNull.INSTANCE : pd.deepCopy());
                extra.add("provincias", data.get("provincias").deepCopy());
                return ok(152, extra);
            };
            case "INICIAR_TRANSACCION_TODOPAGO" -> u -> iniciar(u, TP, false, b, null, 156, 153, 153, "TODOPAGO_CREDIT_CHARGE");
            case "PAGO_VOLUNTARIO_TODOPAGO" ->
                    u -> iniciar(u, TP, true, b, b.get("fineId"), 157, 159, 159, "TODOPAGO_FINE_VOLUNTARY_PAYMENT");
            case "CANCELAR_TRANSACCION_TODOPAGO" ->
                    u -> cambiar(find(u, b.get("todoPagoOperationId"), null, TP), "CANCELLED", 160, 154);
            default -> null;
        };
    }

    private JsonObject payableFines(String matricula) {
        JsonObject plate = matricula == null ? null : plates.get(normalizar(matricula));
        if (plate == null) return err(21, "La patente no está registrada.");
        JsonArray list = new JsonArray();
        for (JsonElement f : plate.getAsJsonArray("infracciones"))
            if (!pagada(f.getAsJsonObject().get("id").getAsLong())) list.add(f.deepCopy());
        JsonObject extra = new JsonObject();
        extra.add("payableFines", list);
        return ok(62, extra);
    }

    private static JsonObject metodo(Op op, int found, int none) {
        if (op == null) return err(none, MSG_NINGUNA);
        JsonObject extra = new JsonObject();
        extra.addProperty("metodoPago", op.method);
        return ok(found, extra);
    }

    private JsonObject parametrosDecidir() {
        JsonObject decidir = data.getAsJsonObject("decidir").deepCopy();
        for (String key : new String[]{"postUrl", "urlDinamica"})
            if (decidir.has(key) && decidir.get(key).getAsString().startsWith("/"))
                decidir.addProperty(key, url(decidir.get(key).getAsString()));
        JsonObject extra = new JsonObject();
        extra.add("decidir", decidir);
        extra.add("metodosPago", data.get("metodosPago").deepCopy());
        return ok(92, extra);
    }

    /**
     * Starts a load (fineId null) or a fine payment. A fine payment takes the fine's own amount, but the
     * monto the client sends must still be a whole number above 0 (PIM's fine payment sends none).
     */
    private JsonObject iniciar(String u, String method, boolean fine, JsonObject b, JsonElement fineId,
                               int okCode, int badAmount, int badFine, String tipo) {
        Long monto = null;
        if (!(fine && method.equals(PIM)) && (monto = monto(b.get("monto"))) == null) return err(badAmount, MSG_MONTO);
        Fine multa = null;
        if (fine && (multa = payable(fineId)) == null) return err(badFine, MSG_MULTA);
        if (multa != null) monto = multa.data().get("monto").getAsLong();

        String prefix = switch (method) { case MP -> "mp-"; case PIM -> "pim-"; case ECO -> "eco-"; case TP -> "tp-"; default -> ""; };
        Op op = new Op(prefix + nextId++, u, method, fine, monto, multa);
        ops.add(op);
        JsonObject extra = new JsonObject();
        switch (method) {
            case MP -> extra.addProperty("preferenceId", op.id);
            case DECIDIR -> extra.addProperty("codigoTransaccion", Long.parseLong(op.id));
            case PIM -> {
                op.info.addProperty("nroDocumento", text(b.get("dni")));
                extra = describir(op);
            }
            case ECO -> {
                if (tipo != null) op.info.addProperty("tipo", tipo);
                extra.addProperty("preferenceId", op.id);
                extra.addProperty("preferenceUrl", url("/ecopago?id=" + op.id));
            }
            case TP -> {
                op.info.addProperty("type", tipo);
                JsonObject pd = new JsonObject();
                for (String key : PERSONAL) if (b.has(key)) pd.add(key, b.get(key).deepCopy());
                personalData.put(u, pd);
                extra.addProperty("url", url("/todopago?id=" + op.id));
                extra.addProperty("todoPagoOperationId", op.id);
            }
            default -> throw new IllegalArgumentException(method);
        }
        return ok(okCode, extra);
    }

    private JsonObject consultar(Op op, int found, int none) {
        return op == null ? err(none, MSG_NINGUNA) : ok(found, describir(op));
    }

    /** Moves a pending operation to a new state. */
    private static JsonObject cambiar(Op op, String estado, int okCode, int refused) {
        if (op == null || !op.pending()) return err(refused, MSG_NO_PENDIENTE);
        op.estado = estado;
        return ok(okCode, null);
    }

    /** The extra of a status answer, per method (fine fields only for a fine payment). */
    private JsonObject describir(Op op) {
        JsonObject e = new JsonObject();
        Fine f = op.multa;
        String tipoMulta = f == null ? null : f.data().get("tipoMulta").getAsString();
        Long id = f == null ? null : f.id();
        switch (op.method) {
            case MP -> {
                e.addProperty("preferenceId", op.id);
                e.addProperty("estado", op.estado);
                e.addProperty("monto", op.monto);
                if (f != null) { e.addProperty("tipoMulta", tipoMulta); e.addProperty("nroActa", id); }
            }
            case DECIDIR -> {
                e.addProperty("codigoTransaccion", Long.parseLong(op.id));
                e.addProperty("estado", op.estado);
                e.addProperty("monto", op.monto);
                e.addProperty("tipoMulta", tipoMulta);
                e.addProperty("nroActa", id);
            }
            case PIM -> {
                e.addProperty("transactionId", op.id);
                e.add("nroDocumento", op.info.get("nroDocumento"));
                e.addProperty("estado", op.estado);
                if (f != null) { e.addProperty("tipoMulta", tipoMulta); e.addProperty("codigoMulta", id); }
                e.addProperty("monto", op.monto);
            }
            case ECO -> {
                e.addProperty("preferenceId", op.id);
                e.addProperty("preferenceUrl", url("/ecopago?id=" + op.id));
                if (f != null) e.add("tipo", op.info.get("tipo"));
                e.addProperty("estado", op.estado);
                if (f != null) {
                    e.addProperty("tipoMulta", tipoMulta);
                    e.addProperty("codigoMulta", id);
                    e.addProperty("idMulta", id);
                }
                e.addProperty("monto", op.monto);
            }
            case TP -> {
                e.addProperty("fineId", id);
                e.addProperty("fineType", tipoMulta);
                e.addProperty("licensePlate", f == null ? null : f.plate());
                e.addProperty("monto", op.monto);
                e.addProperty("status", op.estado);
                e.addProperty("timestamp", op.timestamp);
                e.addProperty("todoPagoOperationId", op.id);
                e.add("todoPagoStatusCode", JsonNull.INSTANCE);
                e.add("todoPagoStatusMessage", op.info.has("todoPagoStatusMessage") ? op.info.get("todoPagoStatusMessage") : JsonNull.INSTANCE);
                e.addProperty("url", url("/todopago?id=" + op.id));
                e.add("type", op.info.get("type"));
            }
            default -> throw new IllegalArgumentException(op.method);
        }
        return e;
    }

    // ---------------------------------------------------------------- helpers

    /** The user's name when usuario names a known user with its token, else null. */
    private String usuario(JsonObject b) {
        if (!b.has("usuario") || !b.get("usuario").isJsonObject()) return null;
        JsonObject u = b.getAsJsonObject("usuario");
        String name = text(u.get("nombreUsuario")), token = text(u.get("token"));
        JsonObject known = name == null ? null : users.get(name);
        return known != null && token != null && token.equals(text(known.get("token"))) ? name : null;
    }

    /** The user's newest operation of that kind, and of that method unless method is null. */
    private Op last(String u, boolean fine, String method) {
        for (int i = ops.size() - 1; i >= 0; i--) {
            Op op = ops.get(i);
            if (op.user.equals(u) && op.fine == fine && (method == null || op.method.equals(method))) return op;
        }
        return null;
    }

    /** The user's operation with that id and method, of that kind unless fine is null. */
    private Op find(String u, JsonElement id, Boolean fine, String method) {
        String key = text(id);
        for (Op op : ops)
            if (op.id.equals(key) && op.user.equals(u) && op.method.equals(method) && (fine == null || op.fine == fine)) return op;
        return null;
    }

    /** The fine with that id when it exists and isn't paid, else null. */
    private Fine payable(JsonElement idElement) {
        Long id = entero(idElement);
        if (id == null || pagada(id)) return null;
        for (JsonObject plate : plates.values())
            for (JsonElement f : plate.getAsJsonArray("infracciones"))
                if (f.getAsJsonObject().get("id").getAsLong() == id)
                    return new Fine(id, f.getAsJsonObject(), plate.get("matricula").getAsString());
        return null;
    }

    private boolean pagada(long fineId) {
        return ops.stream().anyMatch(o -> o.multa != null && o.multa.id() == fineId && o.paid());
    }

    /** A whole number above 0, sent as a JSON number or text; else null. */
    private static Long monto(JsonElement e) {
        Long n = entero(e);
        return n != null && n > 0 ? n : null;
    }

    /** A whole number sent as a JSON number or text ("17", 17, "17.0"); else null. */
    private static Long entero(JsonElement e) {
        String s = text(e);
        if (s == null) return null;
        try {
            return new BigDecimal(s.trim()).longValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            return null;
        }
    }

    private static String text(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String normalizar(String plate) { return plate.trim().toUpperCase(Locale.ROOT); }

    private String url(String path) { return "http://" + HOST + ":" + getPort() + path; }

    private static JsonObject ok(int code, JsonObject extra) {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", code);
        r.add("messageError", JsonNull.INSTANCE);
        r.add("extra", extra == null ? JsonNull.INSTANCE : extra);
        return r;
    }

    private static JsonObject err(int code, String message) {
        JsonObject r = ok(code, null);
        r.addProperty("messageError", message);
        return r;
    }
}
