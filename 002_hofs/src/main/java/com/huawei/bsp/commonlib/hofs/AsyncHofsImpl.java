/*
 * Exposes the asynchronous HOFS operations as a Spring service. Each method hands the call to a
 * HofsAgentMgr and returns that agent's future. If an exception is thrown while the call is being
 * started, it is wrapped in a HofsException and thrown at once. If the returned future fails
 * later, that failure reaches the caller unchanged inside the future. The two progress methods
 * also turn the agent's String result into an Integer, and route both immediate and later failures
 * through HofsException. The only state is the single agent manager field.
 */
package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.springframework.stereotype.Service;

/**
 * Implementation class of AsyncHofsService
 */
@Service
public class AsyncHofsImpl implements AsyncHofsService {

    /**
     * Created directly for each instance, not through HofsProxy.newInstance as in HofsImpl, so
     * calls from this class open no tracker span.
     */
    private HofsAgentMgrInterface hofsAgentMgr = new HofsAgentMgr();

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncWrite(String path, byte[] data, WriteFileType writeFileType)
            throws HofsException {
        // Only exceptions thrown synchronously by the agent call are caught here; if the returned
        // future later completes exceptionally, the caller sees that failure through the future,
        // not as a HofsException.
        try {
            return hofsAgentMgr.write(path, data, writeFileType);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<byte[]> asyncRead(String path) throws HofsException {
        try {
            return hofsAgentMgr.read(path);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncRemove(String path, boolean includeSub) throws HofsException {
        try {
            // includeSub is forwarded as the agent interface's recursive flag.
            return hofsAgentMgr.remove(path, includeSub);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncMove(String srcPath, String destPath) throws HofsException {
        try {
            return hofsAgentMgr.move(srcPath, destPath);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<String> asyncGetFileData(String path) throws HofsException {
        try {
            return hofsAgentMgr.getFileData(path);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<List<String>> asyncGetFileList(String path, boolean allSubDir) throws HofsException {
        try {
            return hofsAgentMgr.getFileList(path, allSubDir);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncUnzipFile(String zipPath, String destPath, boolean async)
            throws HofsException {
        try {
            // Same agent call as asyncUnzipFileWithSha256, differing only in passing an empty
            // string as the sha256 argument.
            return hofsAgentMgr.unzipFile(zipPath, destPath, async, "");
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncUnzipFileWithSha256(String zipPath, String destPath, boolean async
            , String sha256) throws HofsException {
        try {
            return hofsAgentMgr.unzipFile(zipPath, destPath, async, sha256);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Integer> asyncGetUnzipProcess(String zipPth) throws HofsException {
        try {
            // The agent reports progress as a String; for example "42" becomes Integer 42 on
            // either path below.
            CompletableFuture<String> asyncResult = hofsAgentMgr.getUnzipProcess(zipPth);
            // Fast path: a future that is already done is read without chaining. If that future
            // failed, join throws CompletionException; if its text is null or not a number,
            // Integer.valueOf throws NumberFormatException. Both are caught below and thrown
            // directly as HofsException, so on this path failures surface synchronously. Otherwise
            // handle is used instead of thenApply so that a failed lookup also reaches
            // toProcessValue and gets wrapped in HofsException; with thenApply the failure would
            // skip parsing and keep its original cause.
            if (asyncResult.isDone()) {
                String result = asyncResult.join();
                return CompletableFuture.completedFuture(Integer.valueOf(result));
            }
            // wait for completion (successful or not), then parse the process value
            return asyncResult.handle((value, throwable) -> asyncResult)
                    .thenCompose(AsyncHofsImpl::toProcessValue);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncZipFile(String sourcePath, String destPath, boolean async)
            throws HofsException {
        try {
            // As with unzipping, the plain zip variant passes an empty string where
            // asyncZipFileWithSha256 passes the caller's sha256.
            return hofsAgentMgr.zipFile(sourcePath, destPath, async, "");
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncZipFileWithSha256(String sourcePath, String destPath, boolean async, String sha256)
            throws HofsException {
        try {
            return hofsAgentMgr.zipFile(sourcePath, destPath, async, sha256);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Integer> asyncGetZipProcess(String destPath) throws HofsException {
        try {
            // Same two-path scheme as asyncGetUnzipProcess, applied to the zip progress lookup for
            // destPath.
            CompletableFuture<String> asyncResult = hofsAgentMgr.getZipProcess(destPath);
            if (asyncResult.isDone()) {
                String result = asyncResult.join();
                return CompletableFuture.completedFuture(Integer.valueOf(result));
            }
            // wait for completion (successful or not), then parse the process value
            return asyncResult.handle((value, throwable) -> asyncResult)
                    .thenCompose(AsyncHofsImpl::toProcessValue);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Parses the result of a completed process future, failures are wrapped in a HofsException
     */
    private static CompletableFuture<Integer> toProcessValue(CompletableFuture<String> asyncResult) {
        // Called only from the thenCompose stage after handle, so asyncResult is already complete
        // and join does not block; for example "100" yields a completed future holding 100. A
        // failed lookup rethrows from join, and a null or non-numeric string fails in
        // Integer.valueOf. Both become a CompletionException whose cause is a HofsException, which
        // completes the composed future exceptionally with that cause.
        try {
            String result = asyncResult.join();
            return CompletableFuture.completedFuture(Integer.valueOf(result));
        } catch (Exception e) {
            throw new CompletionException(new HofsException(e));
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncUploadFileFromDefault(String hofsPath)
            throws HofsException {
        try {
            // The Default variant differs from asyncUploadFileFromSpecified only by passing an
            // empty string as localPath; asyncDownloadFile2Default mirrors this for downloadFile.
            return hofsAgentMgr.uploadFile(hofsPath, "");
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }
    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncUploadFileFromSpecified(String hofsPath, String localPath)
            throws HofsException {
        try {
            return hofsAgentMgr.uploadFile(hofsPath, localPath);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncDownloadFile2Default(String hofsPath) throws HofsException {
        try {
            return hofsAgentMgr.downloadFile(hofsPath, "");
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }
    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncDownloadFile2Specified(String hofsPath, String localPath)
            throws HofsException {
        try {
            return hofsAgentMgr.downloadFile(hofsPath, localPath);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> asyncCreate(String path, boolean isFile) throws HofsException {
        try {
            return hofsAgentMgr.createFileOrDir(path, isFile);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public CompletableFuture<Boolean> modifyPermissions(String permissions, String path) throws HofsException {
        try {
            return hofsAgentMgr.modifyPermissions(permissions, path);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

}
