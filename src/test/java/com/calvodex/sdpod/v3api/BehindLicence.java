package com.calvodex.sdpod.v3api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * For the tests of licence-gated jobs, mounted at /behind/v3/* by Http: the request taken the way APIDispatcherServlet
 * takes it and run through the entity's handler from just behind the licence check (validateURL, then
 * handleOperation / handleCRUDOperation). The licence stand-in still refuses on /api/v3.
 */
public class BehindLicence extends APIDispatcherServlet {

    static Method m(Class<?> c, String name, Class<?>... types) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
        try {
            req.setCharacterEncoding("UTF-8");
            String login = req.getHeader(System.getProperty("sdp.api.user.header", "technician"));
            Object[] user = (Object[]) m(APIDispatcherServlet.class, "findUser", String.class).invoke(null, login);
            APIRequest request = (APIRequest) m(APIDispatcherServlet.class, "toAPIRequest", HttpServletRequest.class, Long.class, String.class).invoke(null, req, user[0], login);
            request.userRoles = (List<String>) user[1];
            WritableCredential credential = new WritableCredential();
            credential.setUserId(request.userId);
            credential.setLoginName(login);
            credential.setRoles(request.userRoles);
            AuthUtil.setUserCredential(AuthUtil.transform(credential));
            MDHThreadLocal.setUserId(request.userId);
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            APIContext.setAPIrequest(request);
            DefaultEntityHandler handler = (DefaultEntityHandler) request.entity.getHandlerInstance();
            try {
                m(DefaultEntityHandler.class, "validateURL", APIRequest.class).invoke(handler, request);
                request.authInfo.originalEntityOperation = request.operation;
                request.authInfo.isGetList = request.operation == EntityOperation.GET && request.entityId == null;
                request.authInfo.parentInfo = request.navigationInfo;
                if (request.entityId != null && request.operation != EntityOperation.ADD) {
                    request.authInfo.oldBean = handler.get(request.entityId);
                }
                request.setResult(request.convenienceOperationName != null ? handler.handleOperation(request)
                        : (APIResult) m(DefaultEntityHandler.class, "handleCRUDOperation", APIRequest.class).invoke(handler, request));
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof SDPAPIException)) {
                    throw (Exception) e.getCause();
                }
                m(DefaultEntityHandler.class, "handleError", APIRequest.class, SDPAPIException.class).invoke(handler, request, e.getCause());
                request.setResult(new APIResult(request.er));
            } catch (SDPAPIException e) {
                m(DefaultEntityHandler.class, "handleError", APIRequest.class, SDPAPIException.class).invoke(handler, request, e);
                request.setResult(new APIResult(request.er));
            }
            APIResult result = request.result != null ? request.result : new APIResult(request.er);
            m(APIDispatcherServlet.class, "write", HttpServletResponse.class, APIRequest.class, APIResult.class).invoke(null, resp, request, result);
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            t.printStackTrace();
            resp.setStatus(500);
            resp.getWriter().write(new org.json.JSONObject().put("harness_error", String.valueOf(t)).toString());
        } finally {
            AuthUtil.setUserCredential(null);
            APIContext.removeAPIRequest();
        }
    }
}
