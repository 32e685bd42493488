/*
 * Sustituto (stand-in) del servicio web de diseños de disenos.example, que aquí no se puede alcanzar:
 * un servidor HTTP en 127.0.0.1. /admin/LeerDiseno.php busca CIFNIF y PIN en clientes.txt y responde
 * en una línea la dirección de la imagen del diseño, o una línea con ERROR; /disenos/ sirve esas
 * imágenes desde esta carpeta. La aplicación llega a él por las propiedades http.proxyHost/http.proxyPort.
 */
package disenos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ServidorDisenos {

    static final File CARPETA = new File("stubs/disenos");

    /** Arranca el servidor en un puerto libre de 127.0.0.1. */
    public static HttpServer iniciar() throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/admin/LeerDiseno.php", ServidorDisenos::leerDiseno);
        servidor.createContext("/disenos/", ServidorDisenos::imagen);
        servidor.start();
        return servidor;
    }

    static void leerDiseno(HttpExchange intercambio) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        String consulta = intercambio.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] claveValor = par.split("=", 2);
            parametros.put(claveValor[0], claveValor.length == 2 ? URLDecoder.decode(claveValor[1], "UTF-8") : "");
        }
        String respuesta = "ERROR: CIF/NIF o PIN incorrectos";
        for (String linea : Files.readAllLines(new File(CARPETA, "clientes.txt").toPath())) {
            String[] campos = linea.trim().split("\\s+");
            if (!linea.startsWith("#") && campos.length == 3
                    && campos[0].equals(parametros.get("CIFNIF")) && campos[1].equals(parametros.get("PIN"))) {
                respuesta = "http://disenos.example/disenos/" + campos[2];
            }
        }
        responder(intercambio, 200, "text/plain; charset=UTF-8", (respuesta + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void imagen(HttpExchange intercambio) throws IOException {
        File archivo = new File(CARPETA, new File(intercambio.getRequestURI().getPath()).getName());
        if (archivo.getName().endsWith(".png") && archivo.isFile()) {
            responder(intercambio, 200, "image/png", Files.readAllBytes(archivo.toPath()));
        } else {
            responder(intercambio, 404, "text/plain", "No existe\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void responder(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
