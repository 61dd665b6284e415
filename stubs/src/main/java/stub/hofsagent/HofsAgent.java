// Stand-in for the file agent that 002_hofs sends its RESP commands to (a server of another component).
package stub.hofsagent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the file agent that the hofs client (002_hofs) sends its RESP commands to. It
 * speaks RESP on a port and does the work on a local folder: the files of a product lie under
 * {@code <root>/<product>/<path>}, and every command's first argument is the product name.
 * Success is {@code OK} (or the data asked for), a failure an error reply; creating an entry
 * that already exists answers {@code EXISTS}. Zip accepts a sha256 argument and ignores it;
 * unzip checks it against the archive. Upload and download without a local path use the
 * default local folder ({@code <root>/.local} unless given), in a subfolder per product.
 * Start: {@code java stub.hofsagent.HofsAgent <port> <root folder> [default local folder]}.
 */
public class HofsAgent implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger(HofsAgent.class);

    private final ServerSocket server;

    private final Path root;

    private final Path localDir;

    private final Map<String, OpenFile> handlers = new ConcurrentHashMap<>();

    private final Map<Path, Integer> zipProgress = new ConcurrentHashMap<>();

    private final Map<Path, Integer> unzipProgress = new ConcurrentHashMap<>();

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private final Future<?> acceptor;

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "hofs-agent");
        thread.setDaemon(true);
        return thread;
    });

    private record OpenFile(Path path, String mode, RandomAccessFile file) {
    }

    private static final class AgentException extends Exception {
        private static final long serialVersionUID = 1L;

        AgentException(String message) {
            super(message);
        }
    }

    /**
     * Binds the port (0 takes a free one) on loopback and starts serving.
     *
     * @param port port
     * @param root root folder of the store
     * @param localDir default local folder of upload and download
     * @throws IOException port not bound
     */
    public HofsAgent(int port, Path root, Path localDir) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.localDir = localDir.toAbsolutePath().normalize();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        acceptor = workers.submit(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path root = Paths.get(args[1]);
        HofsAgent agent = new HofsAgent(Integer.parseInt(args[0]), root,
            args.length > 2 ? Paths.get(args[2]) : root.resolve(".local"));
        System.out.println("hofs agent on port " + agent.getPort() + ", root " + agent.root);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            // the accept loop ends first, so that no connection it takes is left open and unserved
            acceptor.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
        for (Socket client : clients) {
            client.close();
        }
        workers.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOGGER.error("accept failed", e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try (client; InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream())) {
            while (true) {
                List<byte[]> request = readRequest(in);
                if (request == null) {
                    return;
                }
                try {
                    writeReply(out, execute(request));
                } catch (Exception e) {
                    String message = String.valueOf(e.getMessage()).replaceAll("[\r\n]", " ");
                    out.write(("-ERR " + message + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (IOException e) {
            LOGGER.debug("client gone: {}", e.getMessage());
        } finally {
            clients.remove(client);
        }
    }

    private static List<byte[]> readRequest(InputStream in) throws IOException {
        int first = in.read();
        if (first == -1) {
            return null;
        }
        if (first != '*') {
            throw new IOException("expected an array, got " + (char) first);
        }
        int count = Integer.parseInt(readLine(in));
        List<byte[]> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (in.read() != '$') {
                throw new IOException("expected a bulk string");
            }
            byte[] item = in.readNBytes(Integer.parseInt(readLine(in)));
            readLine(in);
            items.add(item);
        }
        return items;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void writeReply(OutputStream out, Object reply) throws IOException {
        if (reply instanceof String status) {
            out.write(("+" + status + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (reply instanceof byte[] bulk) {
            out.write(("$" + bulk.length + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bulk);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        } else {
            List<?> items = (List<?>) reply;
            out.write(("*" + items.size() + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (Object item : items) {
                writeReply(out, String.valueOf(item).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Object execute(List<byte[]> request) throws Exception {
        String cmd = text(request, 0).toLowerCase();
        Path base = root.resolve(text(request, 1)).normalize();
        if (!base.getParent().equals(root)) {
            throw new AgentException("bad product name");
        }
        switch (cmd) {
            case "hofs.create":
                return open(resolve(base, text(request, 2)), text(request, 3));
            case "hofs.write":
                handler(request, 2, false).file().write(request.get(3));
                return "OK";
            case "hofs.read":
                return read(handler(request, 2, true), Long.parseLong(text(request, 3)),
                    Integer.parseInt(text(request, 4)));
            case "hofs.close":
                return closeHandler(text(request, 2));
            case "hofs.remove":
                return remove(existing(base, text(request, 2)), Boolean.parseBoolean(text(request, 3)));
            case "hofs.dir":
                return list(base, existing(base, text(request, 2)), Boolean.parseBoolean(text(request, 3)));
            case "hofs.move":
                Path dest = resolve(base, text(request, 3));
                Files.createDirectories(dest.getParent());
                Files.move(existing(base, text(request, 2)), dest);
                return "OK";
            case "hofs.metadata":
                return metadata(base, existing(base, text(request, 2)));
            case "hofs.zipfile":
                return zip(existing(base, text(request, 2)), resolve(base, text(request, 3)),
                    Boolean.parseBoolean(text(request, 4)));
            case "hofs.unzipfile":
                return unzip(existing(base, text(request, 2)), resolve(base, text(request, 3)),
                    Boolean.parseBoolean(text(request, 4)), request.size() > 5 ? text(request, 5) : null);
            case "hofs.getzipprogress":
                return progress(zipProgress, resolve(base, text(request, 2)));
            case "hofs.getunzipprogress":
                return progress(unzipProgress, resolve(base, text(request, 2)));
            case "hofs.uploadlocal":
                return copy(local(request, base), resolve(base, text(request, 2)));
            case "hofs.downloadlocal":
                return copy(existing(base, text(request, 2)), local(request, base));
            case "hofs.createinfo":
                return createEntry(resolve(base, text(request, 2)), "file".equals(text(request, 3)));
            case "hofs.chmod":
                return chmod(text(request, 2), existing(base, text(request, 3)));
            default:
                throw new AgentException("unknown command " + cmd);
        }
    }

    private static String text(List<byte[]> request, int index) throws AgentException {
        if (index >= request.size()) {
            throw new AgentException("wrong number of arguments for " + new String(request.get(0),
                StandardCharsets.UTF_8));
        }
        return new String(request.get(index), StandardCharsets.UTF_8);
    }

    private static Path resolve(Path base, String path) throws AgentException {
        Path resolved = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!resolved.startsWith(base)) {
            throw new AgentException("path outside the store: " + path);
        }
        return resolved;
    }

    private static Path existing(Path base, String path) throws AgentException {
        Path resolved = resolve(base, path);
        if (!Files.exists(resolved)) {
            throw new AgentException("no such file or directory: " + path);
        }
        return resolved;
    }

    private static String storePath(Path base, Path path) {
        return "/" + base.relativize(path).toString().replace('\\', '/');
    }

    private byte[] open(Path path, String mode) throws AgentException, IOException {
        RandomAccessFile file;
        if ("r".equals(mode)) {
            if (!Files.isRegularFile(path)) {
                throw new AgentException("no such file: " + path.getFileName());
            }
            file = new RandomAccessFile(path.toFile(), "r");
        } else if ("w".equals(mode) || "a".equals(mode)) {
            Files.createDirectories(path.getParent());
            file = new RandomAccessFile(path.toFile(), "rw");
            if ("w".equals(mode)) {
                file.setLength(0);
            }
            file.seek(file.length());
        } else {
            throw new AgentException("unknown mode " + mode);
        }
        String handler = UUID.randomUUID().toString();
        handlers.put(handler, new OpenFile(path, mode, file));
        return handler.getBytes(StandardCharsets.UTF_8);
    }

    private OpenFile handler(List<byte[]> request, int index, boolean forRead) throws AgentException {
        OpenFile open = handlers.get(text(request, index));
        if (open == null || "r".equals(open.mode()) != forRead) {
            throw new AgentException("bad file handler " + text(request, index));
        }
        return open;
    }

    private static byte[] read(OpenFile open, long offset, int size) throws IOException {
        RandomAccessFile file = open.file();
        byte[] buffer = new byte[(int) Math.max(0, Math.min(size, file.length() - offset))];
        file.seek(offset);
        file.readFully(buffer);
        return buffer;
    }

    private String closeHandler(String handler) throws AgentException, IOException {
        OpenFile open = handlers.remove(handler);
        if (open == null) {
            throw new AgentException("bad file handler " + handler);
        }
        open.file().close();
        return "OK";
    }

    private static String remove(Path path, boolean recursive) throws IOException {
        if (recursive) {
            try (Stream<Path> all = Files.walk(path)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        } else {
            Files.delete(path);
        }
        return "OK";
    }

    private static List<String> list(Path base, Path dir, boolean recursive) throws IOException {
        try (Stream<Path> entries = recursive ? Files.walk(dir).skip(1) : Files.list(dir)) {
            return entries.map(p -> storePath(base, p)).sorted().collect(Collectors.toList());
        }
    }

    private static byte[] metadata(Path base, Path path) throws IOException {
        String json = String.format("{\"path\":\"%s\",\"type\":\"%s\",\"size\":%d,\"modified\":%d,"
            + "\"permissions\":\"%s\"}", storePath(base, path).replace("\"", "\\\""),
            Files.isDirectory(path) ? "dir" : "file", Files.size(path),
            Files.getLastModifiedTime(path).toMillis(), octal(Files.getPosixFilePermissions(path)));
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private static String octal(Set<PosixFilePermission> permissions) {
        int mode = 0;
        for (PosixFilePermission permission : permissions) {
            mode |= 1 << (8 - permission.ordinal());
        }
        return Integer.toOctalString(mode);
    }

    private String zip(Path source, Path target, boolean async) throws IOException {
        List<Path> entries;
        try (Stream<Path> all = Files.walk(source)) {
            entries = all.collect(Collectors.toList());
        }
        zipProgress.put(target, 0);
        return runJob(async, zipProgress, target, () -> {
            Files.createDirectories(target.getParent());
            Path from = Files.isDirectory(source) ? source : source.getParent();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
                for (int i = 0; i < entries.size(); i++) {
                    Path entry = entries.get(i);
                    if (!entry.equals(from)) {
                        String name = from.relativize(entry).toString().replace('\\', '/');
                        boolean dir = Files.isDirectory(entry);
                        out.putNextEntry(new ZipEntry(dir ? name + "/" : name));
                        if (!dir) {
                            Files.copy(entry, out);
                        }
                        out.closeEntry();
                    }
                    zipProgress.put(target, Math.min(99, (i + 1) * 100 / entries.size()));
                }
            }
            // 100 only once the archive is closed and complete
            zipProgress.put(target, 100);
        });
    }

    private String unzip(Path archive, Path dest, boolean async, String sha256) throws Exception {
        if (sha256 != null && !sha256.equalsIgnoreCase(HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive))))) {
            throw new AgentException("sha256 mismatch of " + archive.getFileName());
        }
        unzipProgress.put(archive, 0);
        return runJob(async, unzipProgress, archive, () -> {
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                List<? extends ZipEntry> entries = zip.stream().collect(Collectors.toList());
                Files.createDirectories(dest);
                for (int i = 0; i < entries.size(); i++) {
                    ZipEntry entry = entries.get(i);
                    Path out = dest.resolve(entry.getName()).normalize();
                    if (!out.startsWith(dest)) {
                        throw new IOException("entry outside the destination: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(out);
                    } else {
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    unzipProgress.put(archive, (i + 1) * 100 / entries.size());
                }
                unzipProgress.put(archive, 100);
            }
        });
    }

    private interface Job {
        void run() throws IOException;
    }

    /** A background job that fails drops its progress entry, so that polling gets an error. */
    private String runJob(boolean async, Map<Path, Integer> jobs, Path key, Job job) throws IOException {
        if (!async) {
            job.run();
            return "OK";
        }
        workers.execute(() -> {
            try {
                job.run();
            } catch (IOException e) {
                LOGGER.error("background job failed", e);
                jobs.remove(key);
            }
        });
        return "OK";
    }

    private static byte[] progress(Map<Path, Integer> jobs, Path key) throws AgentException {
        Integer percent = jobs.get(key);
        if (percent == null) {
            throw new AgentException("no job for " + key.getFileName());
        }
        return String.valueOf(percent).getBytes(StandardCharsets.UTF_8);
    }

    private Path local(List<byte[]> request, Path base) throws AgentException {
        if (request.size() > 3) {
            return Paths.get(text(request, 3)).toAbsolutePath();
        }
        return localDir.resolve(base.getFileName().toString())
            .resolve(resolve(base, text(request, 2)).getFileName().toString());
    }

    private static String copy(Path from, Path to) throws AgentException, IOException {
        if (!Files.isRegularFile(from)) {
            throw new AgentException("no such file: " + from);
        }
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        return "OK";
    }

    private static String createEntry(Path path, boolean isFile) throws IOException {
        if (Files.exists(path)) {
            return "EXISTS";
        }
        if (isFile) {
            Files.createDirectories(path.getParent());
            Files.createFile(path);
        } else {
            Files.createDirectories(path);
        }
        return "OK";
    }

    private static String chmod(String permissions, Path path) throws AgentException, IOException {
        if (!permissions.matches("[0-7]{3,4}")) {
            throw new AgentException("bad permissions " + permissions);
        }
        int mode = Integer.parseInt(permissions, 8);
        Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values()) {
            if ((mode & (1 << (8 - permission.ordinal()))) != 0) {
                set.add(permission);
            }
        }
        Files.setPosixFilePermissions(path, set);
        return "OK";
    }
}
