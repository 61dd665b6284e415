package com.huawei.bsp.commonlib.hofs;

import com.huawei.bsp.commonlib.hofs.constant.WriteFileType;

import java.util.List;

/**
 * File Operation Service provides interfaces for managing files in hofs.
 */
public interface HofsService {
    /**
     * write method to write file content to path
     *
     * @param path: hofs file target path
     * @param data: the file content to be written
     * @param writeFileType: enum WriteFileType
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean write(String path, byte[] data, WriteFileType writeFileType) throws HofsException;

    /**
     * read method to read file content from path
     *
     * @param path: hofs file target path
     * @return file's content
     * @throws HofsException HofsException
     */
    byte[] read(String path) throws HofsException;

    /**
     * remove method to remove files or folders
     *
     * @param path: hofs file target path
     * @param recursive: whether to add the remove subdirectories option
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean remove(String path, boolean recursive) throws HofsException;

    /**
     * move method to move file or folder from srcFile to destFile
     *
     * @param srcFilePath: source file path
     * @param destFilePath: dest file path
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean move(String srcFilePath, String destFilePath) throws HofsException;

    /**
     * getFileData method to get file data from path
     *
     * @param path: the file path in hofs to be added to File
     * @return file BASE64String
     * @throws HofsException
     */
    String getFileData(String path) throws HofsException;

    /**
     * getFileList method to get fileList, the path is a directory in hofs
     *
     * @param path: the dir path in hofs
     * @param recursive: true, return the files in the path of all subdirectories
     * @return file path list
     * @throws HofsException
     */
    List<String> getFileList(String path, boolean recursive) throws HofsException;

    /**
     * unzipFile method to unzip files
     *
     * @param zipPath: the zip file path in hofs
     * @param destPath: the dest path to zip file
     * @param async: async or sync
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean unzipFile(String zipPath, String destPath, boolean async) throws HofsException;

    /**
     * unzipFile method to unzip files using sha256
     *
     * @param zipPath: the zip file path in hofs
     * @param destPath: the dest path to zip file
     * @param async: async or sync
     * @param sha256: input sha256 to validate
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean unzipFileWithSha256(String zipPath, String destPath, boolean async, String sha256)
            throws HofsException;

    /**
     * Get process of Unzip File
     *
     * @param zipPath: the zip file path in hofs
     * @return process value
     * @throws HofsException
     */
    int getUnzipProcess(String zipPath) throws HofsException;

    /**
     * zipFile method to zip files
     *
     * @param sourcePath: source path in hofs
     * @param targetZipPath: target path in hofs
     * @param async: async or sync
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean zipFile(String sourcePath, String targetZipPath, boolean async) throws HofsException;

    /**
     * zipFile method to zip files using sha256
     *
     * @param sourcePath: source path in hofs
     * @param targetZipPath: target path in hofs
     * @param async: async or sync
     * @param sha256: input sha256 to validate
     * @return true if success; otherwise, false
     * @throws HofsException
     */
    boolean zipFileWithSha256(String sourcePath, String targetZipPath, boolean async, String sha256)
            throws HofsException;

    /**
     * Get process of Zip File
     *
     * @param zipPath: the zip file path in hofs
     * @return process value
     * @throws HofsException
     */
    int getZipProcess(String zipPath) throws HofsException;

    /**
     * uploadFile method to upload file from the local default path to hofs
     *
     * @param hofsPath: hofs file target path
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean uploadFileFromDefault(String hofsPath) throws HofsException;

    /**
     * uploadFile method to upload file from local to hofs
     * The local path is input
     *
     * @param hofsPath: hofs file target path
     * @param localPath: local file target path
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean uploadFileFromSpecified(String hofsPath, String localPath) throws HofsException;


    /**
     * downloadFile method to download file from hofs to the local default path
     *
     * @param hofsPath: hofs file target path
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean downloadFile2Default(String hofsPath) throws HofsException;

    /**
     * downloadFile method to download file from hofs to local
     * The local path is input
     *
     * @param hofsPath: hofs file target path
     * @param localPath: local file target path
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean downloadFile2Specified(String hofsPath, String localPath) throws HofsException;

    /**
     * create method to create a directory for the path or a file
     *
     * @param path: hofs file target path
     * @param isFile: true/false indicates to create a file/dir
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean create(String path, boolean isFile) throws HofsException;

    /**
     * modifyPermissions method to modify file's permissions
     *
     * @param permissions: String type like "755"
     * @param path: hofs file target path
     * @return true if success; otherwise, false
     * @throws HofsException HofsException
     */
    boolean modifyPermissions(String permissions, String path) throws HofsException;
}
