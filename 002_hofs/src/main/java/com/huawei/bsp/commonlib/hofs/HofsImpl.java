/*
 * Offers the HOFS operations as a blocking Spring service: each method calls the agent manager,
 * waits on the returned future with get, and returns its value. The constructor wraps the agent
 * manager in HofsProxy, so every call passes through the tracking proxy before reaching
 * HofsAgentMgr. Exceptions are rethrown as a HofsException with the original as its cause, whether
 * raised while starting the call, by the proxy, or by get as ExecutionException or
 * InterruptedException. A HofsException from the proxy therefore arrives wrapped in another
 * HofsException. The progress methods also parse the agent's String result into an int.
 */
package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Implementation class of {@link HofsService}
 *
 */
@Service
public class HofsImpl implements HofsService {

    /**
     * Holds the proxy, not the HofsAgentMgr itself; it is assigned once in the constructor and
     * shared by all calls on this bean.
     */
    private HofsAgentMgrInterface hofsAgentMgr;

    /**
     * public no-arg construct
     */
    public HofsImpl() {
        // The cast inside newInstance holds because the proxy is created for
        // HofsAgentMgrInterface, with the HofsAgentMgr as its invocation target. Assigning a bare
        // HofsAgentMgr here instead would bypass the proxy and its tracker spans.
        hofsAgentMgr = HofsProxy
                .newInstance(new HofsAgentMgr());
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean write(String path, byte[] data, WriteFileType writeFileType)
            throws HofsException {
        try {
            // get blocks the calling thread until the agent's future completes and has no timeout,
            // so a future that never completes blocks this call indefinitely.
            return hofsAgentMgr.write(path, data, writeFileType).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public byte[] read(String path) throws HofsException {
        try {
            return hofsAgentMgr.read(path).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean remove(String path, boolean includeSub)
            throws HofsException {
        try {
            // includeSub is forwarded as the agent's recursive flag.
            return hofsAgentMgr.remove(path, includeSub).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean move(String srcPath, String destPath) throws HofsException {
        try {
            return hofsAgentMgr.move(srcPath, destPath).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public String getFileData(String path) throws HofsException {
        try {
            return hofsAgentMgr.getFileData(path).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public List<String> getFileList(String path, boolean allSubDir)
            throws HofsException {
        try {
            return hofsAgentMgr.getFileList(path, allSubDir).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean unzipFile(String zipPath, String destPath, boolean async) throws HofsException {
        try {
            // The plain unzip differs from unzipFileWithSha256 only in passing an empty string as
            // the sha256 argument.
            return hofsAgentMgr.unzipFile(zipPath, destPath, async,"").get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean unzipFileWithSha256(String zipPath, String destPath, boolean async
            , String sha256) throws HofsException {
        try {
            return hofsAgentMgr.unzipFile(zipPath, destPath, async, sha256).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public int getUnzipProcess(String zipPth) throws HofsException {
        try {
            // Waits for the progress string and parses it with Integer.parseInt, so "37" returns
            // 37. A null or non-numeric string throws NumberFormatException, which the catch below
            // turns into HofsException. Unlike AsyncHofsImpl, there is one path whether or not the
            // future was already done.
            String result = hofsAgentMgr.getUnzipProcess(zipPth).get();
            return Integer.parseInt(result);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean zipFile(String sourcePath, String destPath, boolean async) throws HofsException {
        try {
            // The plain zip variant passes an empty string as sha256, like unzipFile.
            return hofsAgentMgr.zipFile(sourcePath, destPath, async, "").get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean zipFileWithSha256(String sourcePath, String destPath, boolean async, String sha256)
            throws HofsException {
        try {
            return hofsAgentMgr.zipFile(sourcePath, destPath, async, sha256).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public int getZipProcess(String destPath) throws HofsException {
        try {
            // Same blocking parse as getUnzipProcess, for the zip progress looked up by destPath.
            String result = hofsAgentMgr.getZipProcess(destPath).get();
            return Integer.parseInt(result);
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean uploadFileFromSpecified(String hofsPath, String localPath)
            throws HofsException {
        try {
            return hofsAgentMgr.uploadFile(hofsPath, localPath).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean downloadFile2Specified(String hofsPath, String localPath)
            throws HofsException {
        try {
            return hofsAgentMgr.downloadFile(hofsPath, localPath).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean uploadFileFromDefault(String hofsPath)
            throws HofsException {
        try {
            // The Default variants pass an empty string as localPath, while the Specified variants
            // forward the caller's path.
            return hofsAgentMgr.uploadFile(hofsPath, "").get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean downloadFile2Default(String hofsPath) throws HofsException {
        try {
            return hofsAgentMgr.downloadFile(hofsPath, "").get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean create(String path, boolean isFile) throws HofsException {
        try {
            return hofsAgentMgr.createFileOrDir(path, isFile).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

    /**
     * Please refer to HofsService doc
     */
    @Override
    public boolean modifyPermissions(String permissions, String path) throws HofsException {
        try {
            return hofsAgentMgr.modifyPermissions(permissions, path).get();
        } catch (Exception e) {
            throw new HofsException(e);
        }
    }

}
