/*
 * Stand-in for the host platform's management-centre API client. It answers
 * GetDbInstanceListService from the configured database routes: the "db.routes" setting lists the
 * route numbers (comma-separated), and "db.route.<number>.name" gives a route's name.
 */
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class MCApiUtil {

    private MCApiUtil() {
    }

    public static String callMcApiService(String path, String contentType, Map<String, String> header,
        Map<String, Object> params) {
        JSONObject response = new JSONObject();
        if (!path.endsWith("/GetDbInstanceListService")) {
            response.put("errorcode", 404);
            return response.toJSONString();
        }
        JSONArray data = new JSONArray();
        for (String number : System.getProperty("db.routes", "").split(",")) {
            if (!number.trim().isEmpty()) {
                JSONObject route = new JSONObject();
                route.put("number", number.trim());
                route.put("name", System.getProperty("db.route." + number.trim() + ".name", number.trim()));
                data.add(route);
            }
        }
        response.put("errorcode", 100);
        response.put("data", data);
        return response.toJSONString();
    }
}
