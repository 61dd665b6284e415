package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * File Async Operation Service provides interfaces for managing files in hofs.
 */
public interface AsyncHofsService {

    /**
     * Async write method to write file content to path.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param path: hofs file target path
     * @param data: the file content to be written
     * @param writeFileType: enum WriteFileType
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncWrite(String path, byte[] data, WriteFileType writeFileType) throws HofsException;

    /**
     * Async read method to read file's content from path.
     * The return value of completableFuture is the file's content.
     *
     * @param path: hofs file target path
     * @return CompletableFuture, file's content
     * @throws HofsException HofsException
     */
    CompletableFuture<byte[]> asyncRead(String path) throws HofsException;

    /**
     * Async remove method to remove files or folders
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param path: hofs file target path
     * @param recursive: whether to add the remove subdirectories option
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncRemove(String path, boolean recursive) throws HofsException;

    /**
     * Async move method to move file or folder from srcFile to destFile.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param srcFilePath: source file path
     * @param destFilePath: dest file path
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncMove(String srcFilePath, String destFilePath) throws HofsException;

    /**
     * Async getFileData method to get file data from path
     * The return value is the file base64 String
     *
     * @param path: the file path in hofs to be added to File
     * @return CompletableFuture, file BASE64String
     * @throws HofsException
     */
    CompletableFuture<String> asyncGetFileData(String path) throws HofsException;

    /**
     * Async getFileList method to get fileList, the path is a directory in hofs
     * The return value of completableFuture is the file path list.
     *
     * @param path: the dir path in hofs
     * @param recursive: true, return the files in the path of all subdirectories
     * @return CompletableFuture, file path list
     * @throws HofsException
     */
    CompletableFuture<List<String>> asyncGetFileList(String path, boolean recursive) throws HofsException;

    /**
     * Async unzipFile method to unzip files
     * The return value is true, unzip file success.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param zipPath: the zip file path in hofs
     * @param destPath: the dest path to zip file
     * @param async: async or sync
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncUnzipFile(String zipPath, String destPath, boolean async) throws HofsException;

    /**
     * Async unzipFileWithSha256 method to unzip files using sha256
     * The return value is true, unzip file success.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param zipPath: the zip file path in hofs
     * @param destPath: the dest path to zip file
     * @param async: async or sync
     * @param sha256: input sha256 to validate
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncUnzipFileWithSha256(String zipPath, String destPath, boolean async
            , String sha256) throws HofsException;

    /**
     * Async get process of Unzip File
     *
     * @param zipPath: the zip file path in hofs
     * @return CompletableFuture, process value
     * @throws HofsException
     */
    CompletableFuture<Integer> asyncGetUnzipProcess(String zipPath) throws HofsException;

    /**
     * Async zipFile method to zip files
     * The return value is true, zip file success.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param sourcePath: source path in hofs
     * @param targetZipPath: target path in hofs
     * @param async: async or sync
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncZipFile(String sourcePath, String targetZipPath, boolean async) throws HofsException;

    /**
     * Async zipFileWithSha256 method to zip files using sha256
     * The return value is true, zip file success.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param sourcePath: source path in hofs
     * @param targetZipPath: target path in hofs
     * @param async: async or sync
     * @param sha256: input sha256 to validate
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException
     */
    CompletableFuture<Boolean> asyncZipFileWithSha256(String sourcePath, String targetZipPath, boolean async
            , String sha256) throws HofsException;

    /**
     * Async get process of Zip File
     *
     * @param zipPath: the zip file path in hofs
     * @return CompletableFuture, process value
     * @throws HofsException
     */
    CompletableFuture<Integer> asyncGetZipProcess(String zipPath) throws HofsException;

    /**
     * Async uploadFile method to upload file from the local default path to hofs
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param hofsPath: hofs file target path
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncUploadFileFromDefault(String hofsPath) throws HofsException;

    /**
     * Async uploadFile method to upload file from local to hofs
     * The local path is input
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param hofsPath: hofs file target path
     * @param localPath: local file target path
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncUploadFileFromSpecified(String hofsPath, String localPath) throws HofsException;


    /**
     * Async downloadFile method to download file from hofs to the local default path.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param hofsPath: hofs file target path
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncDownloadFile2Default(String hofsPath) throws HofsException;

    /**
     * Async downloadFile method to download file from hofs to local.
     * The local path is input
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param hofsPath: hofs file target path
     * @param localPath: local file path to store the file
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncDownloadFile2Specified(String hofsPath, String localPath) throws HofsException;

    /**
     * Async create method to create a directory for the path or a file.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param path: hofs file target path
     * @param isFile: true/false indicates to create a file/dir
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> asyncCreate(String path, boolean isFile) throws HofsException;

    /**
     * modifyPermissions method to modify file's permissions.
     * The return value of completableFuture is true, success; otherwise, false.
     *
     * @param permissions: String type like "755"
     * @param path: hofs file target path
     * @return CompletableFuture, true if success; otherwise, false
     * @throws HofsException HofsException
     */
    CompletableFuture<Boolean> modifyPermissions(String permissions, String path) throws HofsException;

}
