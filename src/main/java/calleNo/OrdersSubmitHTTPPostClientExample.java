/*
 * Sends one order-submit request as an HTTPS form POST and prints the reply. main builds an XML
 * order document as a string and a URI from the cwapi.host and cwapi.port system properties. It
 * wraps the XML as a single form field and executes the POST with a default client. A failed
 * execute is printed and ends the run; otherwise the status line and body are printed. Nested
 * finally blocks close the response and then the client.
 */
package calleNo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * This example posts an order submit XML document over HTTPS.
 * The XML is sent URL-encoded as the "orderFile" form parameter,
 * and the response status and body are printed.
 *
 */

public class OrdersSubmitHTTPPostClientExample {

    public static void main(String[] args) throws URISyntaxException, IllegalStateException, IOException {

        CloseableHttpClient httpclient = HttpClients.createDefault();
        String host = System.getProperty("cwapi.host", "api.warehouse.example"); 
    	String path = "/cwapi/ordersSubmit"; 
    	// The XML is one string with no whitespace between elements, holding one order with a
    	// ship-to address, a shipping method and a single item line.
    	String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    			"<OrderSubmitRequest>" +
            		"<UserId>USERID</UserId>" +
            		"<Orders>" +
            		"<Order>" +
            			"<MainValues>" +
            				"<CompanyNumber>9</CompanyNumber>" +
            				"<CustomerNumber>99</CustomerNumber>" +
            				"<OrderNumber>A_1</OrderNumber>" +
            			"</MainValues>" +
            			"<ShipTo>" +
            				"<FullName>Full Name</FullName>" +
            					"<StreetAddress1>StreetAddress1</StreetAddress1>" +
            					"<City>City</City>" +
            					"<State>ST</State>" +
            					"<Zip>11111</Zip>" +
            					"<Country>US</Country>" +
            			"</ShipTo>" +
            			"<ShipVia>" +
            					"<ShippingMethod>USFRST|FIRST</ShippingMethod>" +
            					"<Residential>No</Residential>" +
            			"</ShipVia>" +
            			"<Items>" +
            				"<Item>" +
            					"<ItemNumber>ABC</ItemNumber>" +
            					"<Qty>1</Qty>" +
            				"</Item>" +
            			"</Items>" +
            		"</Order>" +
            		"</Orders>" +
            	"</OrderSubmitRequest>";
        
        // Integer.getInteger yields -1 when cwapi.port is unset or not a number, and port -1 is
        // left out of the URI so the https default applies.
        URI uri = new URIBuilder()
    			.setScheme("https")
    			.setHost(host)
    			.setPort(Integer.getInteger("cwapi.port", -1))
    			.setPath(path)
    			.build();

        		try {
        			HttpPost httppost = new HttpPost(uri); 
        			System.out.println("executing request:\n" + httppost.getURI());

        			List<NameValuePair> urlParms = new ArrayList<NameValuePair>();
        			urlParms.add(new BasicNameValuePair("orderFile", xml));		
        			// The body becomes orderFile=%3C%3Fxml..., so the server must URL-decode the
        			// field to get the XML back.
        			httppost.setEntity(new UrlEncodedFormEntity(urlParms));
        			CloseableHttpResponse response = null;
        			try {
        				// ClientProtocolException extends IOException, so its catch must come
        				// first; either way response stays null.
        				response = httpclient.execute(httppost);
        			} catch (ClientProtocolException e) {
        				e.printStackTrace();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        			// The request failed; the error has already been printed
        			if (response == null) {
        				// Returning here still runs the outer finally, so the client is closed.
        				return;
        			}
        			try {
        				HttpEntity entity = response.getEntity();
        				System.out.println("----------------------------------------");
        				System.out.println("status: " + response.getStatusLine());
        				if (entity != null) {
        					
        					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        					
        					StringBuffer result = new StringBuffer();
        					
        					String line = "";
        					// readLine drops line terminators, so each line gets a single \n back.
        					while ((line = rd.readLine()) != null) {
        					  result.append(line + "\n");   
        					}

        					System.out.println(result);
        				}
        				System.out.println("----------------------------------------");
        				httppost.abort();
        			} finally {
        				// This releases the response before the outer finally closes the client;
        				// an IOException while reading the body leaves main after both closes.
        				response.close();
        			}
        		} finally {
        			httpclient.close();
        		}
    }
    
}
