package com.pax.commonlib.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommHttpTest {

    private HttpServer server;
    private String url;
    private CommHttp http;

    /** Answers with what it was sent: method, query, the X-Token header and the body. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                byte[] answer = (exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getQuery() + " "
                        + exchange.getRequestHeaders().getFirst("X-Token") + " " + body)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        http = new CommHttp(RuntimeEnvironment.getApplication(), 3000, 3000);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsAndHeaders() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", "t1");
        http.setHeaders(headers);
        HttpResponse response = http.get(url, "a=1&b=2");
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("GET a=1&b=2 t1 ", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void postSendsTheBody() throws Exception {
        HttpResponse response = http.post(url, "amount=100".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST null null amount=100", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void getOfAnUnusableUrlFails() {
        try {
            http.get("http://127.0.0.1/bad path", null);
            fail("got an unusable url");
        } catch (CommException e) {
            assertEquals(CommException.COMM_ERR_HTTP_GET, e.getExceptionCode());
        }
    }
}
