/*
 * Maps remote file-system operations such as chunked read and write, listing, move, zip and unzip
 * with progress, local upload and download, and permission changes onto named commands sent
 * through the shared HofsAgentRespClient instance. Each command is prefixed with the application
 * name, and paths are normalized first. Every reply arrives as a CompletableFuture of bytes: a
 * reply equal to "OK", ignoring case, means success, and other replies become false or are
 * returned as text. When a reply future is already complete, the result is computed inline;
 * otherwise a continuation is chained. Write and read follow a fixed order: create a handle, loop
 * over 1 MiB chunks, then close the handle. writeResume and readResume re-enter that sequence at a
 * numbered state after each pending step, so the handle is closed on success, on a false reply and
 * on an error.
 */
package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;
import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.redis.RuntimeCommandType;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.util.Strings;

/**
 * Holds no instance state; all shared data is static and final, and every request goes through the
 * HofsAgentRespClient singleton, so one instance can serve concurrent callers without per-call
 * fields.
 */
public class HofsAgentMgr implements HofsAgentMgrInterface {
    private static final OssLog LOGGER = OssLogFactory.getLogger(HofsAgentMgr.class);

    /**
     * Command names that identify each request; each public method sends at least one of them as
     * the command type.
     */
    private static final RuntimeCommandType HOFS_CREATE = new RuntimeCommandType("hofs.create");

    private static final RuntimeCommandType HOFS_WRITE = new RuntimeCommandType("hofs.write");

    private static final RuntimeCommandType HOFS_CLOSE = new RuntimeCommandType("hofs.close");

    private static final RuntimeCommandType HOFS_READ = new RuntimeCommandType("hofs.read");

    private static final RuntimeCommandType HOFS_REMOVE = new RuntimeCommandType("hofs.remove");

    private static final RuntimeCommandType HOFS_DIR = new RuntimeCommandType("hofs.dir");

    private static final RuntimeCommandType HOFS_MOVE = new RuntimeCommandType("hofs.move");

    private static final RuntimeCommandType HOFS_METADATA = new RuntimeCommandType("hofs.metadata");

    private static final RuntimeCommandType HOFS_UNZIP_FILE = new RuntimeCommandType("hofs.unzipfile");

    private static final RuntimeCommandType HOFS_GET_UNZIP_PROCESS = new RuntimeCommandType("hofs.getunzipprogress");

    private static final RuntimeCommandType HOFS_ZIP_FILE = new RuntimeCommandType("hofs.zipfile");

    private static final RuntimeCommandType HOFS_GET_ZIP_PROCESS = new RuntimeCommandType("hofs.getzipprogress");

    private static final RuntimeCommandType HOFS_UPLOAD_FILE = new RuntimeCommandType("hofs.uploadlocal");

    private static final RuntimeCommandType HOFS_DOWNLOAD_FILE = new RuntimeCommandType("hofs.downloadlocal");

    private static final RuntimeCommandType HOFS_CREATE_FILE_DIR = new RuntimeCommandType("hofs.createinfo");

    private static final RuntimeCommandType HOFS_MODIFY_PERMISSIONS = new RuntimeCommandType("hofs.chmod");

    /**
     * Chunk size for both directions, 1 MiB = 1,048,576 bytes. Read treats a reply shorter than
     * this as end of file, so the size requested and the size compared against must stay equal.
     */
    private static final int HOFS_READ_SIZE_1M = 1 * 1024 * 1024;
    private static final int HOFS_WRITE_SIZE_1M = 1 * 1024 * 1024;

    /**
     * Resolved once at class load and sent as the first argument of every command.
     */
    private static final String PRODUCT_NAME = DefaultEnvUtil.getAppName();

    /**
     * Compared with equalsIgnoreCase everywhere, so "ok" or "Ok" also counts as success.
     */
    private static final String RESPONSE_SUCCESS = "OK";

    /**
     * Type flags for the create-info command, chosen by createFileOrDir's isFile argument.
     */
    private static final String FILE_FLAG = "file";
    private static final String DIR_FLAG = "dir";

    /**
     * normalize path.
     *
     * @param path source path
     *
     * @return normalized path
     */
    private static String normalizePath(String path) {
        // Collapses "." and ".." segments and redundant separators under the default file system's
        // rules; for example "/a/./b/../c" becomes "/a/c". A null path makes Paths.get throw
        // NullPointerException.
        return Paths.get(path).normalize().toString();
    }

    /**
     * A RespException raised while sending is rewrapped as HofsException. Failures that happen
     * after the send show up only through the returned future.
     */
    private static CompletableFuture<byte[]> doCommand(RuntimeCommandType cmd, Object... args) throws HofsException {
        try {
            return HofsAgentRespClient.instance().send(cmd, args);
        } catch (RespException e) {
            throw new HofsException(e);
        }
    }

    /**
     * Same wrapping as doCommand, but the client decodes the reply as a list of strings; only the
     * directory listing uses it.
     */
    private static CompletableFuture<java.util.List<String>> doCommandAndRetStrList(RuntimeCommandType cmd, Object... args) throws HofsException {
        try {
            return HofsAgentRespClient.instance().sendAndRetStrList(cmd, args);
        } catch (RespException e) {
            throw new HofsException(e);
        }
    }

    /**
     * 创建文件
     *
     * @param path          文件路径
     * @param writeFileType write mode
     * @return handler
     * @throws HofsException 异常
     */
    private static CompletableFuture<byte[]> create(String path, String writeFileType) throws HofsException {
        // The mode string is passed as given: write passes WriteFileType.getType() and read passes
        // "r". The reply bytes are the handle later passed to the write, read and close commands.
        return doCommand(HOFS_CREATE, PRODUCT_NAME, normalizePath(path), writeFileType);
    }

    /**
     * 获取指定文件夹下文件
     *
     * @param path       文件路径
     * @param allSubDir  是否包含子路径文件
     * @return 文件路径列表
     * @throws HofsException 异常
     */
    @Override
    public CompletableFuture<List<String>> getFileList(String path, boolean allSubDir) throws HofsException {
        // allSubDir travels as the text "true" or "false".
        String filePath = normalizePath(path);
        return doCommandAndRetStrList(HOFS_DIR, PRODUCT_NAME, filePath, String.valueOf(allSubDir));
    }

    /**
     * 写文件
     *
     * @param handler 文件句柄
     * @param data    文件内容
     * @return 写入是否成功 true/false
     */
    private static CompletableFuture<Boolean> doWrite(byte[] handler, byte[] data) throws HofsException {
        // The handle goes out as raw bytes here, whereas close decodes it to a UTF-8 string before
        // sending.
        CompletableFuture<byte[]> sending = doCommand(HOFS_WRITE, PRODUCT_NAME, handler, data);
        // Shortcut when the reply is already there: decode it now and return a completed future,
        // so write's loop can continue without chaining. If the command has already failed, join
        // throws out of this method instead of yielding a failed future.
        if (sending.isDone()) {
            byte[] result = sending.join();
            String res = new String(result, StandardCharsets.UTF_8);
            // Any reply other than OK is reported as false rather than raised, which lets write
            // stop its loop and still close the handle.
            if (RESPONSE_SUCCESS.equalsIgnoreCase(res)) {
                return CompletableFuture.completedFuture(true);
            } else {
                return CompletableFuture.completedFuture(false);
            }
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                // join rethrows the failure of the original command
                byte[] result = sending.join();
                String res = new String(result, StandardCharsets.UTF_8);
                if (RESPONSE_SUCCESS.equalsIgnoreCase(res)) {
                    return CompletableFuture.completedFuture(true);
                } else {
                    return CompletableFuture.completedFuture(false);
                }
            });
    }

    /**
     * 关闭文件
     *
     * @param handler 文件句柄
     */
    private static CompletableFuture<Void> close(byte[] handler) throws HofsException {
        // The handle is decoded once as UTF-8 and used both as the command argument and in error
        // messages.
        String handlerStr = new String(handler, StandardCharsets.UTF_8);
        CompletableFuture<byte[]> sending = doCommand(HOFS_CLOSE, PRODUCT_NAME, handlerStr);
        if (sending.isDone()) {
            byte[] result = sending.join();
            if (!RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8))) {
                // Unlike doWrite, a non-OK close reply is an error, so write and read surface it
                // even after their data step succeeded.
                throw new HofsException("[hofs] close file handler " + handlerStr + " failed,cause RedisCommandExecutionException:"
                    + new String(result, StandardCharsets.UTF_8));
            }
            return CompletableFuture.completedFuture(null);
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                if (!RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8))) {
                    // The lambda cannot declare the checked HofsException, so sneakyThrow throws
                    // it unchecked; thenCompose then completes the returned future exceptionally
                    // with it wrapped in CompletionException.
                    throw sneakyThrow(new HofsException("[hofs] close file handler " + handlerStr
                        + " failed,cause RedisCommandExecutionException:" + new String(result, StandardCharsets.UTF_8)));
                }
                return CompletableFuture.completedFuture(null);
            });
    }

    /**
     * 写文件
     *
     * @param path          文件路径
     * @param data          文件内容
     * @param writeFileType write mode
     * @return 写入是否成功 true/false
     */
    @Override
    public CompletableFuture<Boolean> write(String path, byte[] data, WriteFileType writeFileType) throws HofsException {
        String filePath = normalizePath(path);
        // Opens a handle in the requested mode; no data is sent until this reply arrives.
        CompletableFuture<byte[]> creating = create(filePath, writeFileType.getType());
        if (!creating.isDone()) {
            // Create is still pending, so the rest is handed to writeResume at state 1, which
            // joins the handle and runs the chunk loop. exceptionally(ex -> null) makes the
            // continuation run on failure too, where joining the original future rethrows that
            // failure.
            return creating.exceptionally(ex -> null)
                .thenCompose(created -> writeResume(this, path, data, writeFileType, filePath, creating, null, 0, 0, 0, 0, null, null, null, 1, created));
        } else {
            byte[] handler = creating.join();
            int totalSize = data.length;
            boolean written = true;
            try {
                // Walks the data in 1 MiB slices with an inclusive bound. For 2,621,440 bytes the
                // slices are 0..1,048,576, 1,048,576..2,097,152 and 2,097,152..2,621,440, after
                // which index 3,145,728 ends the loop. For exactly 2,097,152 bytes a third, empty
                // slice is sent at index 2,097,152, and empty data sends one empty write.
                for (int index = 0; index <= totalSize; index += HOFS_WRITE_SIZE_1M) {
                    int endSize = index + HOFS_WRITE_SIZE_1M;
                    // Clamps the last slice to the end of the data, which makes realSize 0 when
                    // index equals totalSize.
                    endSize = endSize > totalSize ? totalSize : endSize;
                    int realSize = endSize - index;
                    // Copies the slice into its own array so each write command carries exactly
                    // realSize bytes.
                    ByteArrayOutputStream writeData = new ByteArrayOutputStream(realSize);
                    writeData.write(data, index, realSize);

                    CompletableFuture<Boolean> writing = doWrite(handler, writeData.toByteArray());
                    // A pending write suspends the loop. writeResume at state 2 waits for this
                    // reply, then continues from finalIndex plus 1 MiB with the same handle.
                    if (!writing.isDone()) {
                        final int finalIndex = index;
                        final int finalEndSize = endSize;
                        return writing.exceptionally(ex -> null)
                            .thenCompose(done -> writeResume(this, path, data, writeFileType, filePath, writing, handler, totalSize, finalIndex, finalEndSize, realSize, writeData, null, null, 2, done));
                    }
                    // A false reply stops further chunks; the handle is still closed below and
                    // false becomes the result.
                    if (!writing.join()) {
                        LOGGER.error("[hofs] write fail. file path:{},close file handler:{}", filePath,
                            new String(handler, StandardCharsets.UTF_8));
                        written = false;
                        break;
                    }
                }
            } catch (Throwable e) {
                // Any exception from the loop, including a failed write rethrown by join, closes
                // the handle first. If close is pending, writeResume state 5 rethrows the
                // exception after close settles.
                CompletableFuture<Void> closing = close(handler);
                if (!closing.isDone()) {
                    return closing.exceptionally(ex -> null)
                        .thenCompose(ignored -> writeResume(this, path, data, writeFileType, filePath, null, handler, totalSize, 0, 0, 0, null, closing, e, 5, ignored));
                }
                closing.join();
                // Rethrowing a Throwable compiles because the catch parameter is effectively final
                // and the try body throws only HofsException and unchecked exceptions.
                throw e;
            }
            CompletableFuture<Boolean> result = CompletableFuture.completedFuture(written);
            // State 4 marks a close after full success and state 3 a close after a false chunk;
            // writeResume treats both alike and returns the result computed here.
            int closedState = written ? 4 : 3;
            CompletableFuture<Void> closing = close(handler);
            if (!closing.isDone()) {
                // The result is released only after a pending close settles. A failed close makes
                // closing.join() in writeResume throw, and that failure replaces the result.
                return closing.exceptionally(ex -> null)
                    .thenCompose(ignored -> writeResume(this, path, data, writeFileType, filePath, result, handler, totalSize, 0, 0, 0, null, closing, null, closedState, ignored));
            }
            // Close has already completed; join rethrows a failed close, which overrides the write
            // result.
            closing.join();
            return result;
        }
    }

    /**
     * Continues {@link #write} after a pending step: 1 create done, 2 chunk write done,
     * 3/4 close done after failure/success, 5 close done after an error.
     */
    @SuppressWarnings("unchecked")
    private static CompletableFuture<Boolean> writeResume(HofsAgentMgr self, String path, byte[] data,
            WriteFileType writeFileType, String filePath, CompletableFuture resumePoint, byte[] closeHandler,
            int totalSize, int index, int endSize, int realSize, ByteArrayOutputStream writeData,
            CompletableFuture<Void> closing, Throwable e, int state, Object resumed) {
        // Every call site of this method is inside a thenCompose lambda. The whole body is
        // therefore wrapped so that checked exceptions leave through sneakyThrow, and thenCompose
        // turns them into a failed composed future.
        try {
            // These locals start from the captured arguments and are overwritten by the state
            // switch; handler, total and position carry the loop state across suspensions.
            String writePath = filePath;
            byte[] handler = closeHandler;
            int total = totalSize;
            int position = index;
            boolean awaitingWrite = false;
            CompletableFuture<Boolean> writing = null;
            switch (state) {
                // State 0 repeats write's opening steps, starting from the raw path.
                case 0:
                    writePath = normalizePath(path);
                    CompletableFuture<byte[]> creating = create(writePath, writeFileType.getType());
                    if (!creating.isDone()) {
                        final String createdPath = writePath;
                        return creating.exceptionally(ex -> null)
                            .thenCompose(created -> writeResume(self, path, data, writeFileType, createdPath, creating, null, 0, 0, 0, 0, null, null, null, 1, created));
                    }
                    handler = creating.join();
                    total = data.length;
                    position = 0;
                    break;
                case 1:
                    // State 1: create has settled, and join returns the handle or rethrows the
                    // create failure. That throw happens before the inner try, so the outer catch
                    // fails the result without closing anything, as no handle exists.
                    handler = (byte[]) resumePoint.join();
                    total = data.length;
                    position = 0;
                    break;
                case 2:
                    // State 2: a chunk write has settled. The loop skips sending and checks this
                    // reply at the position the chunk was sent from.
                    writing = resumePoint;
                    awaitingWrite = true;
                    break;
                case 3:
                case 4:
                    // States 3 and 4: close has settled. join rethrows a close failure; otherwise
                    // the stored result future is returned as is.
                    closing.join();
                    return resumePoint;
                case 5:
                    // State 5: the original error is rethrown after a successful close, while a
                    // failed close throws from join first and replaces it.
                    closing.join();
                    throw e;
                default:
                    // Only states 0 to 5 have handlers; any other value fails the composed future
                    // through the outer catch.
                    throw new IllegalArgumentException();
            }
            boolean written = true;
            try {
                while (true) {
                    if (!awaitingWrite) {
                        // Same end test as write's for loop: the loop continues while position <=
                        // total, so an exact multiple of 1 MiB ends with one empty chunk.
                        if (position > total) {
                            break;
                        }
                        // Clamps the slice end to total, as in write.
                        int end = position + HOFS_WRITE_SIZE_1M;
                        end = end > total ? total : end;
                        int size = end - position;
                        ByteArrayOutputStream chunk = new ByteArrayOutputStream(size);
                        chunk.write(data, position, size);

                        // Sends the next slice; a pending reply suspends again into state 2 with
                        // this chunk's start position.
                        writing = doWrite(handler, chunk.toByteArray());
                        if (!writing.isDone()) {
                            final String finalPath = writePath;
                            final byte[] finalHandler = handler;
                            final int finalTotal = total;
                            final int finalIndex = position;
                            final int finalEndSize = end;
                            final CompletableFuture<Boolean> finalWriting = writing;
                            return finalWriting.exceptionally(ex -> null)
                                .thenCompose(done -> writeResume(self, path, data, writeFileType, finalPath, finalWriting, finalHandler, finalTotal, finalIndex, finalEndSize, size, chunk, null, null, 2, done));
                        }
                    }
                    // Clears the resume flag so later iterations send their own chunk.
                    awaitingWrite = false;
                    // join rethrows a failed write as CompletionException, which the catch below
                    // handles by closing the handle.
                    if (!writing.join()) {
                        LOGGER.error("[hofs] write fail. file path:{},close file handler:{}", writePath,
                            new String(handler, StandardCharsets.UTF_8));
                        written = false;
                        break;
                    }
                    // Advances only after an OK chunk; when resuming from state 2, this moves past
                    // the chunk that just finished.
                    position += HOFS_WRITE_SIZE_1M;
                }
            } catch (Throwable error) {
                // The error path mirrors write: close first, then rethrow, suspending into state 5
                // if close is pending.
                CompletableFuture<Void> closingOnError = close(handler);
                if (!closingOnError.isDone()) {
                    final String finalPath = writePath;
                    final byte[] finalHandler = handler;
                    final int finalTotal = total;
                    return closingOnError.exceptionally(ex -> null)
                        .thenCompose(ignored -> writeResume(self, path, data, writeFileType, finalPath, null, finalHandler, finalTotal, 0, 0, 0, null, closingOnError, error, 5, ignored));
                }
                closingOnError.join();
                throw error;
            }
            CompletableFuture<Boolean> result = CompletableFuture.completedFuture(written);
            // Normal end: close the handle, then return written, suspending into state 3 or 4 if
            // close is pending.
            CompletableFuture<Void> closingAtEnd = close(handler);
            if (!closingAtEnd.isDone()) {
                final String finalPath = writePath;
                final byte[] finalHandler = handler;
                final int finalTotal = total;
                final int closedState = written ? 4 : 3;
                return closingAtEnd.exceptionally(ex -> null)
                    .thenCompose(ignored -> writeResume(self, path, data, writeFileType, finalPath, result, finalHandler, finalTotal, 0, 0, 0, null, closingAtEnd, null, closedState, ignored));
            }
            closingAtEnd.join();
            return result;
        } catch (Throwable undeclared) {
            // Rethrows anything unchanged, checked exceptions included; the declared return type
            // exists only to satisfy the compiler.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * 读文件
     *
     * @param path 文件路径
     * @return 文件内容
     * @throws HofsException 异常
     */
    @Override
    public CompletableFuture<byte[]> read(String path) throws HofsException {
        String filePath = normalizePath(path);
        // Opens a handle in mode "r"; a pending create resumes in readResume state 1.
        CompletableFuture<byte[]> creating = create(filePath, "r");
        if (!creating.isDone()) {
            return creating.exceptionally(ex -> null)
                .thenCompose(created -> readResume(this, path, filePath, creating, null, 0, null, null, null, 1, created));
        } else {
            byte[] handler = creating.join();
            int index = 0;
            // Collects every chunk in memory; the whole file comes back as one array.
            ByteArrayOutputStream readData = new ByteArrayOutputStream();
            CompletableFuture<byte[]> result;
            try {
                try {
                    do {
                        // Requests up to 1 MiB starting at byte offset index; the handle, offset
                        // and size are the command arguments.
                        CompletableFuture<byte[]> readingCmd = doCommand(HOFS_READ, PRODUCT_NAME, handler, index,
                            HOFS_READ_SIZE_1M);
                        // A pending read suspends into readResume state 2, which reuses the same
                        // handle, offset and buffer.
                        if (!readingCmd.isDone()) {
                            final int finalIndex = index;
                            return readingCmd.exceptionally(ex -> null)
                                .thenCompose(waiting -> readResume(this, path, filePath, readingCmd, handler, finalIndex, readData, null, null, 2, waiting));
                        }
                        byte[] readLengthArray = readingCmd.join();
                        // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and
                        // declares IOException, which is why the inner catch is needed.
                        readData.write(readLengthArray);
                        // A short reply ends the loop. A 2,621,440-byte file is read at offsets 0,
                        // 1,048,576 and 2,097,152, and the third reply of 524,288 bytes stops it.
                        // A file of exactly 2,097,152 bytes stops on an empty third reply.
                        if (readLengthArray.length < HOFS_READ_SIZE_1M) {
                            result = CompletableFuture.completedFuture(readData.toByteArray());
                            break;
                        }
                        index += HOFS_READ_SIZE_1M;
                    } while (true);
                } catch (IOException e) {
                    // Logs the path, the cause and the handle, then converts the error into
                    // HofsException, which the outer catch handles by closing the handle.
                    LOGGER.error("[hofs] read fail. file path:{}. cause: {},close file handler:{} ",
                        new Object[] {filePath, e.getMessage(), new String(handler, StandardCharsets.UTF_8)});
                    throw new HofsException("[hofs] read fail. cause: " + e.getMessage());
                }
            } catch (Throwable e) {
                // Any failure, including a failed read rethrown by join or the HofsException
                // above, closes the handle before rethrowing; a pending close resumes in state 4.
                CompletableFuture<Void> closing = close(handler);
                if (!closing.isDone()) {
                    final int finalIndex = index;
                    return closing.exceptionally(ex -> null)
                        .thenCompose(ignored -> readResume(this, path, filePath, null, handler, finalIndex, readData, closing, e, 4, ignored));
                }
                closing.join();
                // Close has completed here; a failed close throws from join before this line and
                // replaces the original error.
                throw e;
            }
            // On success the buffered content is released only after close settles, through state
            // 3 if close is pending.
            CompletableFuture<Void> closing = close(handler);
            if (!closing.isDone()) {
                final int finalIndex = index;
                final CompletableFuture<byte[]> readResult = result;
                return closing.exceptionally(ex -> null)
                    .thenCompose(ignored -> readResume(this, path, filePath, readResult, handler, finalIndex, readData, closing, null, 3, ignored));
            }
            closing.join();
            return result;
        }
    }

    /**
     * Continues {@link #read} after a pending step: 1 create done, 2 chunk read done,
     * 3 close done after success, 4 close done after an error.
     */
    @SuppressWarnings("unchecked")
    private static CompletableFuture<byte[]> readResume(HofsAgentMgr self, String path, String filePath,
            CompletableFuture resumePoint, byte[] handler, int index, ByteArrayOutputStream readData,
            CompletableFuture<Void> closing, Throwable e, int state, Object resumed) {
        // Wrapped like writeResume, so checked exceptions thrown inside the thenCompose
        // continuation reach the composed future through sneakyThrow.
        try {
            String readPath = filePath;
            byte[] readHandler = handler;
            int position = index;
            // The same buffer object is passed along every suspension, so chunks read before a
            // pause are kept.
            ByteArrayOutputStream buffer = readData;
            boolean awaitingRead = false;
            CompletableFuture<byte[]> readingCmd = null;
            switch (state) {
                case 0:
                    readPath = normalizePath(path);
                    CompletableFuture<byte[]> creating = create(readPath, "r");
                    if (!creating.isDone()) {
                        final String finalPath = readPath;
                        return creating.exceptionally(ex -> null)
                            .thenCompose(created -> readResume(self, path, finalPath, creating, null, 0, null, null, null, 1, created));
                    }
                    readHandler = creating.join();
                    position = 0;
                    buffer = new ByteArrayOutputStream();
                    break;
                case 1:
                    // State 1: join yields the handle or rethrows the create failure; no handle
                    // exists, so nothing is closed.
                    readHandler = (byte[]) resumePoint.join();
                    position = 0;
                    buffer = new ByteArrayOutputStream();
                    break;
                case 2:
                    // State 2: the read sent at position has settled, and the loop consumes it
                    // before sending the next one.
                    readingCmd = resumePoint;
                    awaitingRead = true;
                    break;
                case 3:
                    // State 3: close has settled; join rethrows a close failure, otherwise the
                    // stored content future is returned.
                    closing.join();
                    return resumePoint;
                case 4:
                    // State 4: rethrows the read error after close, unless close failed and join
                    // throws first.
                    closing.join();
                    throw e;
                default:
                    throw new IllegalArgumentException();
            }
            CompletableFuture<byte[]> result;
            try {
                try {
                    while (true) {
                        if (!awaitingRead) {
                            // Sends the next 1 MiB read at position; a pending reply suspends into
                            // state 2.
                            readingCmd = doCommand(HOFS_READ, PRODUCT_NAME, readHandler, position, HOFS_READ_SIZE_1M);
                            if (!readingCmd.isDone()) {
                                final String finalPath = readPath;
                                final byte[] finalHandler = readHandler;
                                final int finalIndex = position;
                                final ByteArrayOutputStream finalBuffer = buffer;
                                final CompletableFuture<byte[]> finalReadingCmd = readingCmd;
                                return finalReadingCmd.exceptionally(ex -> null)
                                    .thenCompose(waiting -> readResume(self, path, finalPath, finalReadingCmd, finalHandler, finalIndex, finalBuffer, null, null, 2, waiting));
                            }
                        }
                        awaitingRead = false;
                        byte[] readLengthArray = readingCmd.join();
                        buffer.write(readLengthArray);
                        // Same short-reply end test as read: fewer than 1,048,576 bytes means the
                        // end of the file.
                        if (readLengthArray.length < HOFS_READ_SIZE_1M) {
                            result = CompletableFuture.completedFuture(buffer.toByteArray());
                            break;
                        }
                        // Advances only after a full 1 MiB chunk.
                        position += HOFS_READ_SIZE_1M;
                    }
                } catch (IOException error) {
                    LOGGER.error("[hofs] read fail. file path:{}. cause: {},close file handler:{} ",
                        new Object[] {readPath, error.getMessage(), new String(readHandler, StandardCharsets.UTF_8)});
                    throw new HofsException("[hofs] read fail. cause: " + error.getMessage());
                }
            } catch (Throwable error) {
                // Error path: close the handle, then rethrow, suspending into state 4 if close is
                // pending.
                CompletableFuture<Void> closingOnError = close(readHandler);
                if (!closingOnError.isDone()) {
                    final String finalPath = readPath;
                    final byte[] finalHandler = readHandler;
                    final int finalIndex = position;
                    final ByteArrayOutputStream finalBuffer = buffer;
                    return closingOnError.exceptionally(ex -> null)
                        .thenCompose(ignored -> readResume(self, path, finalPath, null, finalHandler, finalIndex, finalBuffer, closingOnError, error, 4, ignored));
                }
                closingOnError.join();
                throw error;
            }
            // Normal end: close, then return the content, suspending into state 3 if close is
            // pending.
            CompletableFuture<Void> closingAtEnd = close(readHandler);
            if (!closingAtEnd.isDone()) {
                final String finalPath = readPath;
                final byte[] finalHandler = readHandler;
                final int finalIndex = position;
                final ByteArrayOutputStream finalBuffer = buffer;
                final CompletableFuture<byte[]> readResult = result;
                return closingAtEnd.exceptionally(ex -> null)
                    .thenCompose(ignored -> readResume(self, path, finalPath, readResult, finalHandler, finalIndex, finalBuffer, closingAtEnd, null, 3, ignored));
            }
            closingAtEnd.join();
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * 删除文件
     *
     * @param path       删除文件的路径
     * @param includeSub 是否包含子路径
     */
    @Override
    public CompletableFuture<Boolean> remove(String path, boolean includeSub) throws HofsException {
        String filePath = normalizePath(path);
        // includeSub travels as "true" or "false". The Boolean comes only from the OK test, so a
        // failed command fails the future, or throws from join on the shortcut path, rather than
        // returning false.
        CompletableFuture<byte[]> sending = doCommand(HOFS_REMOVE, PRODUCT_NAME, filePath, String.valueOf(includeSub));
        // Same already-done shortcut as doWrite: decode inline when the reply is present,
        // otherwise chain on the original future.
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
            });
    }

    /**
     * 移动文件
     *
     * @param srcPath  源地址
     * @param destPath 目的地址
     * @return 是否移动成功
     */
    @Override
    public CompletableFuture<Boolean> move(String srcPath, String destPath) throws HofsException {
        String srcFilePath = normalizePath(srcPath);
        String targetFilePath = normalizePath(destPath);
        // Each path is normalized on its own; the source goes before the destination in the
        // argument order.
        CompletableFuture<byte[]> sending = doCommand(HOFS_MOVE, PRODUCT_NAME, srcFilePath, targetFilePath);
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
            });
    }

    /**
     * 获取文件metadata数据
     *
     * @param path 文件路径
     * @return 返回指定文件的信息
     */
    @Override
    public CompletableFuture<String> getFileData(String path) throws HofsException {
        String filePath = normalizePath(path);
        // The metadata reply is returned as UTF-8 text without any parsing.
        CompletableFuture<byte[]> sending = doCommand(HOFS_METADATA, PRODUCT_NAME, filePath);
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
            });
    }

    /**
     * 解压文件
     *
     * @param zipPath  需要解压的文件路径
     * @param destPath 将文件解压到指定的文件夹
     * @param async    是否异步执行操作
     * @param sha256   sha256值
     * @return 是否解压成功
     */
    @Override
    public CompletableFuture<Boolean> unzipFile(String zipPath, String destPath, boolean async, String sha256)
            throws HofsException {
        String zipFilePath = normalizePath(zipPath);
        String destDirPath = normalizePath(destPath);
        byte[] result;
        // Strings.isEmpty is true for null or "". In that case sha256 is left out and the command
        // carries four arguments; otherwise sha256 is appended as a fifth.
        if (Strings.isEmpty(sha256)) {
            CompletableFuture<byte[]> sending = doCommand(HOFS_UNZIP_FILE, PRODUCT_NAME, zipFilePath, destDirPath,
                String.valueOf(async));
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        } else {
            CompletableFuture<byte[]> sending = doCommand(HOFS_UNZIP_FILE, PRODUCT_NAME, zipFilePath, destDirPath,
                String.valueOf(async), sha256);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        }
        // Reached only from the two shortcut paths, each of which has assigned result before
        // falling through.
        return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
    }

    /**
     * 获取解压进度
     *
     * @param zipPath  需要获取解压进度的文件路径
     * @return 返回解压进度
     */
    @Override
    public CompletableFuture<String> getUnzipProcess(String zipPath) throws HofsException {
        String zipFilePath = normalizePath(zipPath);
        // Progress is returned as the raw reply text, without interpretation.
        CompletableFuture<byte[]> sending = doCommand(HOFS_GET_UNZIP_PROCESS, PRODUCT_NAME, zipFilePath);
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
            });
    }

    /**
     * 压缩
     *
     * @param sourcePath 需要压缩的文件路径
     * @param destPath   压缩后的文件
     * @param async      是否异步执行操作
     * @param sha256     sha256值
     * @return 是否压缩成功
     */
    @Override
    public CompletableFuture<Boolean> zipFile(String sourcePath, String destPath, boolean async, String sha256)
            throws HofsException {
        String destDirPath = normalizePath(destPath);
        // zipFilePath holds the normalized sourcePath and is sent before destDirPath, although
        // destPath is normalized first.
        String zipFilePath = normalizePath(sourcePath);
        byte[] result;
        // sha256 is appended only when it is non-empty; otherwise the command carries four
        // arguments, as in unzipFile.
        if (Strings.isNotEmpty(sha256)) {
            CompletableFuture<byte[]> sending = doCommand(HOFS_ZIP_FILE, PRODUCT_NAME, zipFilePath, destDirPath,
                String.valueOf(async), sha256);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        } else {
            CompletableFuture<byte[]> sending = doCommand(HOFS_ZIP_FILE, PRODUCT_NAME, zipFilePath, destDirPath,
                String.valueOf(async));
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        }
        // Reached only after one of the two shortcut paths has assigned result.
        return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
    }

    /**
     * 获取压缩进度
     *
     * @param zipPath  需要获取压缩进度的文件路径
     * @return 返回压缩进度
     */
    @Override
    public CompletableFuture<String> getZipProcess(String zipPath) throws HofsException {
        String zipFilePath = normalizePath(zipPath);
        // Progress is returned as the raw reply text.
        CompletableFuture<byte[]> sending = doCommand(HOFS_GET_ZIP_PROCESS, PRODUCT_NAME, zipFilePath);
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(new String(result, StandardCharsets.UTF_8));
            });
    }

    /**
     * 上传文件
     *
     * @param path      文件路径
     * @param localPath 本地文件路径
     * @return 是否成功
     */
    @Override
    public CompletableFuture<Boolean> uploadFile(String path, String localPath) throws HofsException {
        String filePath = normalizePath(path);
        byte[] result;
        // A non-empty localPath is normalized and sent as a third argument; otherwise only the
        // remote path follows the application name.
        if (Strings.isNotEmpty(localPath)) {
            String dealLocalPath = normalizePath(localPath);
            CompletableFuture<byte[]> sending = doCommand(HOFS_UPLOAD_FILE, PRODUCT_NAME, filePath, dealLocalPath);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        } else {
            CompletableFuture<byte[]> sending = doCommand(HOFS_UPLOAD_FILE, PRODUCT_NAME, filePath);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        }
        // Reached only after a shortcut path has assigned result.
        return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
    }

    /**
     * 下载文件
     *
     * @param path      需要下载文件路径
     * @param localPath 下载后的本地路径
     * @return 是否成功
     */
    @Override
    public CompletableFuture<Boolean> downloadFile(String path, String localPath) throws HofsException {
        String filePath = normalizePath(path);
        byte[] result;
        // An empty or null localPath sends only the remote path; otherwise the normalized local
        // path is added.
        if (Strings.isEmpty(localPath)) {
            CompletableFuture<byte[]> sending = doCommand(HOFS_DOWNLOAD_FILE, PRODUCT_NAME, filePath);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        } else {
            String dealLocalPath = normalizePath(localPath);
            CompletableFuture<byte[]> sending = doCommand(HOFS_DOWNLOAD_FILE, PRODUCT_NAME, filePath, dealLocalPath);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        }
        // Reached only after a shortcut path has assigned result.
        return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
    }

    /**
     * 创建文件或者文件夹
     *
     * @param path   文件或文件夹路径
     * @param isFile true创建文件；false创建文件夹
     * @return 是否成功
     */
    @Override
    public CompletableFuture<Boolean> createFileOrDir(String path, boolean isFile) throws HofsException {
        String filePath = normalizePath(path);
        byte[] result;
        // isFile chooses the "file" or "dir" flag; the path and command are the same either way.
        if (isFile) {
            CompletableFuture<byte[]> sending = doCommand(HOFS_CREATE_FILE_DIR, PRODUCT_NAME, filePath, FILE_FLAG);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        } else {
            CompletableFuture<byte[]> sending = doCommand(HOFS_CREATE_FILE_DIR, PRODUCT_NAME, filePath, DIR_FLAG);
            if (sending.isDone()) {
                result = sending.join();
            } else return sending.exceptionally(ex -> null)
                .thenCompose(ignored -> {
                    byte[] reply = sending.join();
                    return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(reply, StandardCharsets.UTF_8)));
                });
        }
        // Reached only after a shortcut path has assigned result.
        return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
    }

    /**
     * 修改权限
     *
     * @param permissions 权限字符串
     * @param path        指定文件路径
     * @return 是否成功
     */
    @Override
    public CompletableFuture<Boolean> modifyPermissions(String permissions, String path) throws HofsException {
        String filePath = normalizePath(path);
        // The permissions string is sent as given, before the path; only the path is normalized.
        CompletableFuture<byte[]> sending = doCommand(HOFS_MODIFY_PERMISSIONS, PRODUCT_NAME, permissions, filePath);
        if (sending.isDone()) {
            byte[] result = sending.join();
            return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
        } else return sending.exceptionally(ex -> null)
            .thenCompose(ignored -> {
                byte[] result = sending.join();
                return CompletableFuture.completedFuture(RESPONSE_SUCCESS.equalsIgnoreCase(new String(result, StandardCharsets.UTF_8)));
            });
    }

    /**
     * Throws any Throwable without the compiler requiring it to be declared: T is inferred as
     * RuntimeException at the call sites, and the cast is erased at run time. It never returns
     * normally; the RuntimeException return type lets callers write throw sneakyThrow(...) so the
     * compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
