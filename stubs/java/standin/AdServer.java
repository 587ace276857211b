/*
 * Stand-in for the ad server (a game's server, not rebuilt): a JDK HttpServer on loopback. It
 * answers the start request with its own file address (DLC1, Base64) and the DLC version, answers
 * cm=DLC with the files of the folder it is given (h = MD5 hex, p = sub folder, s = size), and
 * serves those files under /files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    private final HttpServer server;
    private final Path folder;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder.toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::Serve);
        server.createContext("/", this::Answer);
        server.start();
    }

    public String FilesAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    public void Stop() {
        server.stop(0);
    }

    private static void Send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void Serve(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length()).replaceAll("^/+", "")).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) Send(exchange, 404, new byte[0]);
        else Send(exchange, 200, Files.readAllBytes(file));
    }

    private void Answer(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject files = ListFiles();
            // The DLC version follows the files' contents.
            String version = Integer.toString(files.toString().hashCode() & 0x7fffff);
            JSONObject answer = new JSONObject();
            switch (request.optString("cm")) {
                case "start":
                    answer.put("DLC1", Base64.getEncoder().encodeToString(FilesAddress().getBytes(StandardCharsets.UTF_8)));
                    answer.put("DLCV", version);
                    break;
                case "DLC":
                    answer.put("dataResponce", 1);
                    answer.put("DLCV", version);
                    answer.put("Files", files);
                    break;
                default:
                    Send(exchange, 400, new byte[0]);
                    return;
            }
            Send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NoSuchAlgorithmException e) {
            Send(exchange, 400, new byte[0]);
        }
    }

    private JSONObject ListFiles() throws IOException, JSONException, NoSuchAlgorithmException {
        JSONObject files = new JSONObject();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(path))) hash.append(String.format("%02x", b));
            Path parent = folder.relativize(path).getParent();
            JSONObject file = new JSONObject();
            file.put("h", hash.toString());
            file.put("p", parent == null ? "" : parent.toString());
            file.put("s", Files.size(path));
            files.put(path.getFileName().toString(), file);
        }
        return files;
    }
}
