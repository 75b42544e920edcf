// Stands in for the platform's OAuth sign-in: the servlet the provider redirects (form_post) to; it hands the request
// to the product's AuthResponse (class named by the setting sdp.oauth.response).
package com.zoho.authentication.oauth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.security.SecurityUtil;

public class OAuthResponseServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SecurityUtil.setCurrentRequest(request);
        try {
            AuthResponse handler = (AuthResponse) Class.forName(System.getProperty("sdp.oauth.response",
                    "com.calvodex.servicedesk.authentication.oauth.SDOAuthResponse")).getDeclaredConstructor().newInstance();
            handler.handleResponse(request, response);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            SecurityUtil.setCurrentRequest(null);
        }
    }
}
