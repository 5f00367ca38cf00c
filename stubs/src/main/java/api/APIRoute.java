// Stand-in for the maker's api library: the servlet base of the JSON HTTP API routes.
package api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * GET calls get(res); POST, PUT and DELETE parse the body as a JSON object and call post/put/delete(req, res).
 * The answer is the response object. A method the route does not override answers 405, a handler that
 * throws answers 400 with the reason.
 */
public abstract class APIRoute extends HttpServlet {
    @NotNull private static final Logger log = Logger.getLogger(APIRoute.class);

    private static final class MethodNotAllowed extends RuntimeException {
    }

    protected void get(@NotNull JSONObject resData) {
        throw new MethodNotAllowed();
    }

    protected void post(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        throw new MethodNotAllowed();
    }

    protected void put(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        throw new MethodNotAllowed();
    }

    protected void delete(@NotNull JSONObject reqData, @NotNull JSONObject resData) {
        throw new MethodNotAllowed();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    private void handle(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException {
        final String method = req.getMethod();
        final JSONObject resData = new JSONObject();
        try {
            if ("GET".equals(method) || "HEAD".equals(method)) {
                get(resData);
            } else {
                final JSONObject reqData = JSONObject.fromObject(readBody(req));
                if ("POST".equals(method)) {
                    post(reqData, resData);
                } else if ("PUT".equals(method)) {
                    put(reqData, resData);
                } else {
                    delete(reqData, resData);
                }
            }
            answer(resp, HttpServletResponse.SC_OK, resData);
        } catch (MethodNotAllowed e) {
            answer(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, reason(method + " is not supported here"));
        } catch (RuntimeException e) {
            log.warn("bad request " + method + ' ' + req.getRequestURI() + ": " + e);
            answer(resp, HttpServletResponse.SC_BAD_REQUEST, reason(String.valueOf(e.getMessage())));
        }
    }

    @NotNull
    private static String readBody(@NotNull HttpServletRequest req) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = req.getInputStream();
        final byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            bytes.write(buf, 0, n);
        }
        final String encoding = req.getCharacterEncoding();
        return bytes.toString(encoding != null ? encoding : "UTF-8");
    }

    @NotNull
    private static JSONObject reason(@NotNull String reason) {
        final JSONObject json = new JSONObject();
        json.put("reason", reason);
        return json;
    }

    private static void answer(@NotNull HttpServletResponse resp, int code, @NotNull JSONObject body)
            throws IOException {
        resp.setStatus(code);
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(body.toString());
    }
}
