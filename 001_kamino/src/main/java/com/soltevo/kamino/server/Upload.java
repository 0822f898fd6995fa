/*
 * Servlet that accepts a multipart POST and saves its first file part into the JVM temporary
 * directory. The saved file and any exception are kept in static fields, read through
 * getLastUpload and getException. This is a single slot shared by all requests, and each POST
 * overwrites it.
 */
package com.soltevo.kamino.server;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class Upload extends HttpServlet {
    private static final long serialVersionUID = -397412849594656017L;
    private static final Logger logger = Logger.getLogger(Upload.class);
    private static final File TMPDIR = new File(System.getProperty("java.io.tmpdir"));
    private static File uploadedFile;
    private static Throwable throwable;

    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.trace("doPost: enter");
        // A new request clears the previous file and the previous throwable.
        uploadedFile = null;
        throwable = null;

        DiskFileItemFactory itemFactory = new DiskFileItemFactory();
        itemFactory.setRepository(TMPDIR);

        ServletFileUpload fileUploader = new ServletFileUpload(itemFactory);
        try {
            List<FileItem> items = fileUploader.parseRequest(request);

            // only the first file item is stored
            for (FileItem item : items) {
                // Form fields are skipped. If the request has no file part, getLastUpload returns
                // null afterwards.
                if (!item.isFormField()) {
                    // Keeps only the last path element of the name sent by the client, so
                    // "dir/disk.vmdk" is saved as "disk.vmdk" in TMPDIR.
                    File remoteFile = new File(item.getName());
                    String fileName = remoteFile.getName();
                    uploadedFile = new File(TMPDIR, fileName);
                    item.write(uploadedFile);
                    // The file is removed when the JVM exits, not when the request ends.
                    uploadedFile.deleteOnExit();
                    logger.debug("Upload successful: " + uploadedFile);
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure is stored rather than rethrown, so doPost returns normally and callers
            // must check getException.
            throwable = ex;
            logger.error("Error uploading file", ex);
        }

        logger.trace("doPost: exit");
    }

    public static File getLastUpload() {
        return uploadedFile;
    }

    public static Throwable getException() {
        return throwable;
    }
}
