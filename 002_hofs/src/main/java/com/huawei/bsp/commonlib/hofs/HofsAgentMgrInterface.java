package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Interface of the hofs agent manager operations
 */
public interface HofsAgentMgrInterface {
    /**
     * write file content
     *
     * @param filePath file path
     * @param data data
     * @param writeFileType type
     * @return write result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> write(String filePath, byte[] data, WriteFileType writeFileType) throws HofsException;

    /**
     * read file content
     *
     * @param filePath file path
     * @return file content
     * @throws HofsException hofs exception
     */
    CompletableFuture<byte[]> read(String filePath) throws HofsException;

    /**
     * remove file
     *
     * @param filePath file path
     * @param recursive if recursive
     * @return remove result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> remove(String filePath, boolean recursive) throws HofsException;

    /**
     * move file
     *
     * @param srcFilePath source file path
     * @param destFilePath destination file path
     * @return move result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> move(String srcFilePath, String destFilePath) throws HofsException;

    /**
     * get file data
     *
     * @param filePath file path
     * @return file data
     * @throws HofsException hofs exception
     */
    CompletableFuture<String> getFileData(String filePath) throws HofsException;

    /**
     * get list of file
     *
     * @param dirPath directory path
     * @param recursive if recursive
     * @return file list
     * @throws HofsException hofs exception
     */
    CompletableFuture<List<String>> getFileList(String dirPath, boolean recursive) throws HofsException;

    /**
     * unzip file
     *
     * @param zipPath zip file path
     * @param destPath destination directory
     * @param async if async decompression
     * @param sha256 file sha256
     * @return unzip result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> unzipFile(String zipPath, String destPath, boolean async, String sha256) throws HofsException;

    /**
     * get unzip process
     *
     * @param zipPath zip file path
     * @return unzip process
     * @throws HofsException hofs exception
     */
    CompletableFuture<String> getUnzipProcess(String zipPath) throws HofsException;

    /**
     * zip file
     *
     * @param srcFilePath source file path
     * @param destFilePath destination file path
     * @param async if async compression
     * @param sha256 file sha256
     * @return zip result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> zipFile(String srcFilePath, String destFilePath, boolean async, String sha256) throws HofsException;

    /**
     * get zip process
     *
     * @param zipPath zip file path
     * @return zip process
     * @throws HofsException hofs exception
     */
    CompletableFuture<String> getZipProcess(String zipPath) throws HofsException;

    /**
     * upload file
     *
     * @param hofsPath hofs path
     * @param localPath local path
     * @return upload result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> uploadFile(String hofsPath, String localPath) throws HofsException;

    /**
     * download file
     *
     * @param hofsPath hofs path
     * @param localPath local path
     * @return download result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> downloadFile(String hofsPath, String localPath) throws HofsException;

    /**
     * create file or dir
     *
     * @param path file or dir path
     * @param isFile if create a file
     * @return create result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> createFileOrDir(String path, boolean isFile) throws HofsException;

    /**
     * modify file permissions
     *
     * @param permissions file permissions
     * @param path file path
     * @return modify result
     * @throws HofsException hofs exception
     */
    CompletableFuture<Boolean> modifyPermissions(String permissions, String path) throws HofsException;

}
