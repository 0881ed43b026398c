/*
 * Registers three services with IDs short, medium and long by sending each as a JSON PUT to an
 * agent registration endpoint on localhost port 8500, one after another over one shared HTTP
 * client. The three blocks differ only in ID, name and log text. Each block builds the body,
 * executes it and reports success only on status 200. It then drains and closes the response so
 * the next block can reuse the single connection, and the client and its connection manager are
 * closed once at the end.
 */
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServiceRegistration {
    public static void main(String[] args) {
        String registerUrl = "http://localhost:8500/v1/agent/service/register";
        // This manager holds only one connection, so each block must consume, release and close
        // its response before the next execute, or the next request cannot obtain the connection.
        BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager();
        CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connManager).build();
        HttpPut httpPut = null;
        CloseableHttpResponse response = null;
        // A fresh context is created for each request, at 56 and 90 as well, so no per-request
        // state carries over between registrations.
        HttpContext context = HttpClientContext.create();
        try {
            httpPut = new HttpPut(registerUrl);
            JSONObject obj = new JSONObject();
            obj.put("ID", "short");
            obj.put("Name", "short");
            // All three services use port 9999 and the same check, and differ only by ID and Name.
            obj.put("Port", 9999);
            // The nested Check object gives the service a TTL check of "30s", producing a body
            // such as {"ID":"short","Name":"short","Port":9999,"Check":{"TTL":"30s"}}.
            JSONObject checkList = new JSONObject();
            checkList.put("TTL", "30s");
            obj.put("Check", checkList);
            httpPut.setEntity(new StringEntity(obj.toString()));
            response = httpClient.execute(httpPut, context);
            // Any other status, such as 400, prints nothing, and the code still drains the body
            // and moves on to the next service.
            if (response.getStatusLine().getStatusCode() == 200) {
                System.out.println("Short Service Registered");
            }
            // Draining the entity lets the connection be returned to the manager for the next
            // block.
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            System.err.println("Short register error");
            e.printStackTrace();
        } finally{
                httpPut.releaseConnection();
        try {
            // The response stays null when execute threw, so closing is skipped in that case.
            if (response != null){
                    response.close();
            }
        } catch (IOException e) {
            System.err.println("Short register error");
            e.printStackTrace();
        }
            
        }

        // Resetting these keeps the next block's finally from closing the previous block's already
        // closed response.
        httpPut = null;
        response = null;
        context = HttpClientContext.create();
        try {
            httpPut = new HttpPut(registerUrl);
            JSONObject obj = new JSONObject();
            obj.put("ID", "medium");
            obj.put("Name", "medium");
            obj.put("Port", 9999);
            JSONObject checkList = new JSONObject();
            checkList.put("TTL", "30s");
            obj.put("Check", checkList);
            httpPut.setEntity(new StringEntity(obj.toString()));
            response = httpClient.execute(httpPut, context);
            if (response.getStatusLine().getStatusCode() == 200) {
                System.out.println("Medium Service Registered");
            }
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            System.err.println("Medium register error");
            e.printStackTrace();
        } finally{
                httpPut.releaseConnection();
        try {
            if (response != null){
                    response.close();
            }
        } catch (IOException e) {
            System.err.println("Medium register error");
            e.printStackTrace();
        }
            
        }

        httpPut = null;
        response = null;
        context = HttpClientContext.create();
        try {
            httpPut = new HttpPut(registerUrl);
            JSONObject obj = new JSONObject();
            obj.put("ID", "long");
            obj.put("Name", "long");
            obj.put("Port", 9999);
            JSONObject checkList = new JSONObject();
            checkList.put("TTL", "30s");
            obj.put("Check", checkList);
            httpPut.setEntity(new StringEntity(obj.toString()));
            response = httpClient.execute(httpPut, context);
            if (response.getStatusLine().getStatusCode() == 200) {
                System.out.println("Long Service Registered");
            }
            EntityUtils.consume(response.getEntity());
        } catch (Exception e) {
            System.err.println("Long register error");
            e.printStackTrace();
        } finally{
                httpPut.releaseConnection();
        try {
            if (response != null){
                    response.close();
            }
        } catch (IOException e) {
            System.err.println("Long register error");
            e.printStackTrace();
        }
            
        }
        // The client is closed only after all three registrations have finished, then the manager
        // is shut down.
        try {
            httpClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connManager.closeExpiredConnections();
        connManager.close();
    }
}
