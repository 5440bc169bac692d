/*
 * Does all of the launcher's HTTP over one shared HttpClient with a 10 s connect timeout and
 * redirects followed. Each request goes through request(), which rewrites the URL for a mirror,
 * sets a 30 s timeout and a User-Agent. call() turns interruption and I/O failure into an
 * IOException that names the host. send() then checks the status and parses the JSON body.
 * download() streams into a temporary file beside the target, checks sha1 and moves the file into
 * place.
 */
package dev.welrazo.nebula.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

/**
 * HTTP лаунчера. С {@code -Dnebula.mirror=URL} любой {@code https://host/path} берётся как
 * {@code URL/host/path}; больше ничего не меняется.
 */
public final class Net {

    /**
     * Used when no nebula.site property is set.
     */
    private static final String SITE_DEFAULT = "https://releases.example";

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Net() {}

    /** Сайт Nebula ({@code -Dnebula.site}): релизы DLC, проверка подписки и счётчик онлайна. */
    public static URI site() {
        // The property is read on every call.
        return URI.create(System.getProperty("nebula.site", SITE_DEFAULT));
    }

    private static URI uri(String url) {
        String mirror = System.getProperty("nebula.mirror");
        if (mirror != null && !mirror.isBlank() && url.startsWith("https://")) {
            url = mirror.replaceAll("/+$", "") + "/" + url.substring("https://".length());
        }
        return URI.create(url);
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(uri(url)).timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Nebula Launcher");
    }

    public static Object getJson(String url) throws IOException {
        return send(request(url).GET().build(), false);
    }

    /** GET с токеном; ответ с ошибкой, если он JSON, возвращается как есть. */
    public static Object getJson(String url, String bearer) throws IOException {
        return send(request(url).header("Authorization", "Bearer " + bearer).GET().build(), true);
    }

    /** POST формы; ответ с ошибкой, если он JSON (так отвечает OAuth), возвращается как есть. */
    public static Object postForm(String url, Map<String, String> form) throws IOException {
        // Each key and value is URL-encoded in UTF-8 and joined with &; "XboxLive.signin
        // offline_access" becomes "XboxLive.signin+offline_access".
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(url).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), true);
    }

    public static Object postJson(String url, Object body) throws IOException {
        // errorBody is false here, so any non-2xx status throws.
        return send(request(url).header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body))).build(), false);
    }

    private static <T> HttpResponse<T> call(HttpRequest request, HttpResponse.BodyHandler<T> body) throws IOException {
        try {
            return HTTP.send(request, body);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before rethrowing as IOException.
            Thread.currentThread().interrupt();
            throw new IOException("запрос прерван", e);
        } catch (IOException e) {
            throw new IOException("нет связи с " + request.uri().getHost(), e);
        }
    }

    private static Object send(HttpRequest request, boolean errorBody) throws IOException {
        HttpResponse<String> response = call(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = response.statusCode();
        // Integer division catches every non-2xx status: 400 / 100 = 4.
        if (code / 100 != 2) {
            Object error = null;
            // An unparsable error body is ignored; without a JSON object the status code alone is
            // reported.
            try { error = errorBody ? Json.parse(response.body()) : null; } catch (Exception ignored) {}
            if (!(error instanceof Map)) throw new IOException(request.uri().getHost() + " ответил " + code);
            return error;
        }
        try {
            return Json.parse(response.body());
        } catch (Exception e) {
            throw new IOException("не JSON от " + request.uri().getHost(), e);
        }
    }

    /** Качает во временный файл рядом, сверяет sha1 (если дан) и ставит на место. */
    public static void download(String url, Path target, String sha1, LongConsumer progress) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target folder, so the final move stays on one filesystem
        // and ATOMIC_MOVE can work.
        Path part = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".part");
        try {
            HttpResponse<InputStream> response = call(request(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
                // The status is checked inside the try block, so the body stream is still closed
                // when it throws.
                if (response.statusCode() != 200) throw new IOException(url + ": ответ " + response.statusCode());
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // progress receives the size of each chunk, not a running total.
                    if (progress != null) progress.accept(n);
                }
            }
            // Compared case-insensitively; an unreadable part file gives a null sha1, which never
            // matches.
            if (sha1 != null && !sha1.equalsIgnoreCase(sha1(part))) {
                throw new IOException("контрольная сумма не сошлась: " + target.getFileName());
            }
            // Atomic replace: the target is never seen half-written.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the part file no longer exists; on any failure it is removed
            // here.
            Files.deleteIfExists(part);
        }
    }

    /** sha1 файла строчными hex-цифрами; null, если файл не читается. */
    public static String sha1(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            // 40 lowercase hex digits.
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
