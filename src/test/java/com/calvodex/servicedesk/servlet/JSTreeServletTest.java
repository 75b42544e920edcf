package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * /servlet/JSTreeServlet gives a type tree only with the module licensed (the licence refuses: 403, no tree); from just
 * behind the check, ci_type gets the CI types and product_type the product types, each with its parent.
 */
class JSTreeServletTest {

    @Test
    void treeOfTheEntityFromBehindTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/servlet/JSTreeServlet", "entity", "ci_type");
        assertEquals("403", answer[0]);

        Method tree = JSTreeServlet.class.getDeclaredMethod("getJSTreeJSON", String.class);
        tree.setAccessible(true);
        JSONArray ciTypes = (JSONArray) tree.invoke(new JSTreeServlet(), "ci_type");
        JSONArray productTypes = (JSONArray) tree.invoke(new JSTreeServlet(), "product_type");
        assertEquals("Department 30", node(ciTypes, "32"));
        assertEquals("Workstation 3", node(productTypes, "1"));
        assertFalse(productTypes.toString().contains("Department"), productTypes.toString());
    }

    private static String node(JSONArray tree, String id) {
        for (Object node : tree) {
            if (id.equals(((JSONObject) node).getString("id"))) {
                return ((JSONObject) node).getString("text") + " " + ((JSONObject) node).getString("parent");
            }
        }
        return tree.toString();
    }
}
