/*
 * Stand-in for the management server's file upload (POST /api/fileupload/upload): stores the request
 * body as a new file in a folder (system property "epm.fileupload.dir", default
 * <java.io.tmpdir>/epm-fileupload) and answers with the stored file's path as text/plain.
 */
package com.evvirex.webappcore.restapi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/api/fileupload/upload")
public class FileUploadStandInServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(FileUploadStandInServlet.class);

    public static final String UPLOAD_DIR_PROPERTY = "epm.fileupload.dir";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        File dir = new File(System.getProperty(UPLOAD_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "epm-fileupload").getPath()));
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create upload folder " + dir);
        }
        File stored = File.createTempFile("upload-", ".zip", dir);
        long size;
        try (InputStream in = request.getInputStream()) {
            size = Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        LOG.info("stored {} bytes uploaded from {} in {}", size, request.getRemoteAddr(), stored);

        byte[] body = stored.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain;charset=UTF-8");
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
