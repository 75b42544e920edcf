// Stands in for the platform's security filter: makes each request the current one of its thread
// (SecurityUtil.getCurrentRequest) and saves the files of a multipart request to temporary files, handed on as a
// list of UploadedFileItem in the request attribute MULTIPART_FORM_REQUEST. Largest upload: setting
// sdp.upload.maxsize (bytes, default 50 MB). The user the request signs in (ServiceDeskUtil.getLoggedInUserID) is the
// thread's user while the request runs, and its roles answer isUserInRole.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

public class SecurityFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = new HttpServletRequestWrapper((HttpServletRequest) req) {
            @Override
            public boolean isUserInRole(String role) {
                try {
                    return ServiceDeskUtil.getInstance().isUserContainsRole(role, ServiceDeskUtil.getInstance().getLoggedInUserID(this));
                } catch (Exception e) {
                    return false;
                }
            }
        };
        SecurityUtil.setCurrentRequest(request);
        ArrayList<File> saved = new ArrayList<>();
        try {
            String type = request.getContentType();
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                long max = Long.getLong("sdp.upload.maxsize", 50L * 1024 * 1024);
                request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir"), max, max, 0));
                ArrayList<UploadedFileItem> files = new ArrayList<>();
                for (Part part : request.getParts()) {
                    if (part.getSubmittedFileName() == null) {
                        continue;
                    }
                    File file = File.createTempFile("upload", ".tmp");
                    saved.add(file);
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(new UploadedFileItem(new File(part.getSubmittedFileName()).getName(), file, null));
                }
                request.setAttribute("MULTIPART_FORM_REQUEST", files);
            }
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
            chain.doFilter(request, resp);
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            MDHThreadLocal.removeUser();
            SecurityUtil.setCurrentRequest(null);
            saved.forEach(File::delete);
        }
    }

    @Override
    public void destroy() {
    }
}
