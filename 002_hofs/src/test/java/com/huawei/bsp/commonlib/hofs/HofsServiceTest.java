/*
 * Runs the synchronous and asynchronous file service clients end to end against a HofsAgent that
 * this class starts on a free port, with its store and default local folder inside a JUnit
 * temporary folder. The agent's port goes into the HOFS_AGENT_PORT property, the setting that
 * ResourceType.HOFS reads its port from, before any test runs, so each HofsImpl or AsyncHofsImpl
 * built later reaches it. Results are checked both through the service API and by reading the
 * agent's store folder on disk. One test closes the shared agent and starts a new one on the same
 * port, so the static agent field is replaced mid-run.
 */
package com.huawei.bsp.commonlib.hofs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.hofsagent.HofsAgent;

/**
 * The file service against the file agent stand-in, started here on a free port.
 */
class HofsServiceTest {
    @TempDir
    static Path root;

    /**
     * Shared by every test; noAgentListening closes it and assigns a restarted agent, which the
     * later tests then use.
     */
    private static HofsAgent agent;

    /** the product's folder in the agent's store; the product name is APP_NAME's default */
    private static Path store;

    @BeforeAll
    static void startAgent() throws Exception {
        // Port 0 lets the agent take any free port, read back with getPort. The agent stores under
        // root, and its default local folder is root/local, so the product's default copies land
        // in root/local/app.
        agent = new HofsAgent(0, root, root.resolve("local"));
        System.setProperty("HOFS_AGENT_PORT", String.valueOf(agent.getPort()));
        store = root.resolve("app");
    }

    @AfterAll
    static void stopAgent() throws Exception {
        // Closes whichever agent the field holds at the end, including the one restarted by
        // noAgentListening.
        agent.close();
    }

    @Test
    void fileServiceWithTracking() throws Exception {
        // A thread-safe list, since log events may be appended from whatever thread logs them.
        List<String> spans = new CopyOnWriteArrayList<>();
        // Captures the formatted message of each event logged under com.huawei.talc, so the
        // tracking spans can be searched afterwards.
        AbstractAppender appender = new AbstractAppender("spans", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                spans.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LogManager.getLogger("com.huawei.talc")).addAppender(appender);
        // INFO is set so the span messages are not filtered out before they reach the appender.
        Configurator.setLevel("com.huawei.talc", Level.INFO);
        // Both tracking switches are turned on here and cleared in finally, so the other tests run
        // without tracking.
        System.setProperty("woodpecker.enable", "true");
        System.setProperty("woodpecker.hofs.enable", "true");
        try {
            HofsService hofs = new HofsImpl();
            // About 2.5 MB of random bytes from seed 7, so the content is the same on every run.
            byte[] big = new byte[2_500_000];
            new Random(7).nextBytes(big);
            assertTrue(hofs.write("/docs/big.bin", big, WriteFileType.COVER));
            assertTrue(hofs.write("/docs/big.bin", "end".getBytes(StandardCharsets.UTF_8), WriteFileType.APPEND));
            // The "./" segment checks that a dot segment resolves to the same file as
            // "/docs/big.bin".
            byte[] read = hofs.read("/docs/./big.bin");
            // COVER followed by APPEND of the 3 bytes of "end" gives 2,500,000 + 3 = 2,500,003
            // bytes, with the original bytes first.
            assertEquals(big.length + 3, read.length);
            assertArrayEquals(big, Arrays.copyOf(read, big.length));

            assertTrue(hofs.create("/docs/note.txt", true));
            assertTrue(hofs.create("/docs/sub/deep", false));
            // Creating /docs/sub/deep also made /docs/sub. The flat listing shows only direct
            // children, and the recursive one adds /docs/sub/deep; both are expected in sorted
            // order.
            assertEquals(List.of("/docs/big.bin", "/docs/note.txt", "/docs/sub"), hofs.getFileList("/docs", false));
            assertEquals(List.of("/docs/big.bin", "/docs/note.txt", "/docs/sub", "/docs/sub/deep"),
                hofs.getFileList("/docs", true));
            assertTrue(hofs.move("/docs/note.txt", "/docs/sub/note.txt"));
            assertTrue(hofs.modifyPermissions("600", "/docs/sub/note.txt"));
            assertTrue(hofs.getFileData("/docs/sub/note.txt").contains("\"permissions\":\"600\""));

            // The synchronous zip is expected to be finished when it returns, so its progress
            // already reads 100. Unzip progress is asked for by the archive path, not the target.
            assertTrue(hofs.zipFile("/docs", "/arch/docs.zip", false));
            assertEquals(100, hofs.getZipProcess("/arch/docs.zip"));
            assertTrue(hofs.unzipFile("/arch/docs.zip", "/out", false));
            assertEquals(100, hofs.getUnzipProcess("/arch/docs.zip"));
            assertTrue(hofs.zipFileWithSha256("/docs", "/arch/again.zip", false, "ignored"));
            // The agent checks the expected hash against the lower-case hex SHA-256 of the archive
            // bytes read straight from the store. The hash passed to the zip call plays no part in
            // this check.
            assertTrue(hofs.unzipFileWithSha256("/arch/again.zip", "/out2", false, sha256(store.resolve("arch/again.zip"))));
            assertArrayEquals(read, hofs.read("/out2/big.bin"));
            // The empty directory /docs/sub/deep must survive the zip and unzip round trip.
            assertTrue(Files.isDirectory(store.resolve("out/sub/deep")));

            Path local = root.resolve("mine.txt");
            Files.writeString(local, "local text");
            // Round trip: the specified local file goes up, then comes down into the default local
            // folder. That copy is edited, uploaded from the default folder and downloaded to
            // another local path, so the final text proves both upload paths worked.
            assertTrue(hofs.uploadFileFromSpecified("/up/mine.txt", local.toString()));
            assertTrue(hofs.downloadFile2Default("/up/mine.txt"));
            Path defaultLocal = root.resolve("local/app/mine.txt");
            assertEquals("local text", Files.readString(defaultLocal));
            Files.writeString(defaultLocal, "changed");
            assertTrue(hofs.uploadFileFromDefault("/up/mine.txt"));
            assertTrue(hofs.downloadFile2Specified("/up/mine.txt", root.resolve("back.txt").toString()));
            assertEquals("changed", Files.readString(root.resolve("back.txt")));

            assertTrue(hofs.remove("/docs", true));
            assertFalse(Files.exists(store.resolve("docs")));
            // Supplying spans::toString prints the captured messages if this assertion fails.
            assertTrue(spans.stream().anyMatch(s -> s.contains("method=remove, kind=hofs")), spans::toString);
            assertTrue(spans.stream().anyMatch(s -> s.contains("opsStatus=0")), spans::toString);
        } finally {
            // Cleanup runs even when an assertion fails, so the tracking settings and the appender
            // do not leak into other tests.
            System.clearProperty("woodpecker.enable");
            System.clearProperty("woodpecker.hofs.enable");
            ((Logger) LogManager.getLogger("com.huawei.talc")).removeAppender(appender);
        }
    }

    @Test
    void asyncFileService() throws Exception {
        // Each future is awaited with get(), so the steps run one after another and an agent error
        // surfaces as an ExecutionException.
        AsyncHofsService hofs = new AsyncHofsImpl();
        assertTrue(hofs.asyncWrite("/a/one.txt", "one".getBytes(StandardCharsets.UTF_8), WriteFileType.COVER).get());
        assertTrue(hofs.asyncWrite("/a/one.txt", "+two".getBytes(StandardCharsets.UTF_8), WriteFileType.APPEND).get());
        assertEquals("one+two", new String(hofs.asyncRead("/a/one.txt").get(), StandardCharsets.UTF_8));
        assertTrue(hofs.asyncCreate("/a/dir", false).get());
        assertTrue(hofs.asyncCreate("/a/dir/x.txt", true).get());
        assertEquals(List.of("/a/dir", "/a/one.txt"), hofs.asyncGetFileList("/a", false).get());
        assertEquals(List.of("/a/dir", "/a/dir/x.txt", "/a/one.txt"), hofs.asyncGetFileList("/a", true).get());
        assertTrue(hofs.asyncMove("/a/dir/x.txt", "/a/y.txt").get());
        assertTrue(hofs.modifyPermissions("755", "/a/y.txt").get());
        assertTrue(hofs.asyncGetFileData("/a/y.txt").get().contains("\"permissions\":\"755\""));

        // With true the zip may still be running on return. Progress is polled every 20 ms until
        // it reaches 100, and one 30-second deadline covers both the zip and the unzip loop.
        assertTrue(hofs.asyncZipFile("/a", "/z/a.zip", true).get());
        long deadline = System.currentTimeMillis() + 30000;
        while (hofs.asyncGetZipProcess("/z/a.zip").get() < 100) {
            assertTrue(System.currentTimeMillis() < deadline, "zip progress stuck below 100");
            Thread.sleep(20);
        }
        assertTrue(hofs.asyncZipFileWithSha256("/a", "/z/b.zip", false, "ignored").get());
        assertTrue(hofs.asyncUnzipFile("/z/a.zip", "/u", true).get());
        while (hofs.asyncGetUnzipProcess("/z/a.zip").get() < 100) {
            assertTrue(System.currentTimeMillis() < deadline, "unzip progress stuck below 100");
            Thread.sleep(20);
        }
        assertTrue(hofs.asyncUnzipFileWithSha256("/z/b.zip", "/u2", false, sha256(store.resolve("z/b.zip"))).get());
        assertEquals("one+two", Files.readString(store.resolve("u/one.txt")));
        assertEquals("one+two", Files.readString(store.resolve("u2/one.txt")));

        Path local = root.resolve("async.txt");
        Files.writeString(local, "async");
        assertTrue(hofs.asyncUploadFileFromSpecified("/a/async.txt", local.toString()).get());
        // The download puts async.txt into the default local folder. Uploading /b/async.txt from
        // the default folder then sends that same local file, as the store check below shows.
        assertTrue(hofs.asyncDownloadFile2Default("/a/async.txt").get());
        assertTrue(hofs.asyncUploadFileFromDefault("/b/async.txt").get());
        assertEquals("async", Files.readString(store.resolve("b/async.txt")));
        assertTrue(hofs.asyncDownloadFile2Specified("/a/async.txt", root.resolve("async.back").toString()).get());
        assertEquals("async", Files.readString(root.resolve("async.back")));
        // The recursive remove must delete /a with everything inside it from the store.
        assertTrue(hofs.asyncRemove("/a", true).get());
        assertFalse(Files.exists(store.resolve("a")));
    }

    @Test
    void agentFailuresAndNonOkReplies() throws Exception {
        // These replies come from the running agent, as opposed to the connection failures tested
        // in noAgentListening.
        HofsService hofs = new HofsImpl();
        // an error reply fails the command
        assertThrows(HofsException.class, () -> hofs.read("/missing.txt"));
        // a reply other than OK gives false: the agent answers EXISTS for an existing entry
        assertTrue(hofs.create("/e/twice", false));
        assertFalse(hofs.create("/e/twice", false));
        // a wrong sha256 does not unzip
        assertTrue(hofs.zipFile("/e", "/e.zip", false));
        assertThrows(HofsException.class, () -> hofs.unzipFileWithSha256("/e.zip", "/e-out", false, "00ff"));
        // A failed hash check must leave no target folder behind.
        assertFalse(Files.exists(store.resolve("e-out")));
    }

    @Test
    void noAgentListening() throws Exception {
        // The port is saved so that the restarted agent keeps the value already held in
        // HOFS_AGENT_PORT.
        int port = agent.getPort();
        agent.close();
        try {
            HofsException e = assertThrows(HofsException.class,
                () -> new HofsImpl().write("/x.txt", new byte[1], WriteFileType.COVER));
            // the manager's HofsException, not a wrapper of the proxy's reflection
            assertTrue(e.getCause() instanceof HofsException, e.getCause()::toString);
            // The asynchronous client throws directly here, without any future being returned.
            assertThrows(HofsException.class, () -> new AsyncHofsImpl().asyncRead("/x.txt"));
        } finally {
            // The agent is restarted in finally, so later tests have an agent even when an
            // assertion above fails.
            agent = new HofsAgent(port, root, root.resolve("local"));
        }
        // A new client must connect again once the agent is back on the same port.
        assertTrue(new HofsImpl().create("/after-restart", false));
    }

    private static String sha256(Path file) throws Exception {
        // HexFormat.of() gives lower-case hex without separators, matching the form the agent
        // compares against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
