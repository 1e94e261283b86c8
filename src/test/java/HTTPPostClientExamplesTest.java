/*
 * Starts the warehouse API server from stubs/WarehouseApiStub.java as a child Java process on a
 * free port before any test runs, points both client programs at it through system properties, and
 * ends it after the last test. Each test runs one program's main with System.out captured into a
 * buffer, then checks the captured text for the request URL, the status line and elements the
 * server sent back. The failure test briefly repoints the port property to a closed port and
 * restores it afterwards, so the other tests still reach the server whatever order they run in.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calleNo.OrdersSubmitHTTPPostClientExample;
import velveVo.InventorySubmitHTTPPostClientExample;

/** Runs both programs against the warehouse API stand-in, stubs/WarehouseApiStub.java. */
public class HTTPPostClientExamplesTest {

    private static Process stub;
    private static int port;

    @BeforeClass
    public static void startStub() throws Exception {
        port = freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Passing a .java file to the java launcher compiles and runs that single source file. The
        // child's stderr goes to this console, so server errors show up in the test output.
        stub = new ProcessBuilder(java, "stubs/WarehouseApiStub.java", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the server prints its first line, which it does only after
        // server.start(). That keeps any test from connecting before the server listens; null
        // means the process exited first.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertNotNull("the stand-in ended before it listened", line);
        System.setProperty("cwapi.host", "localhost");
        System.setProperty("cwapi.port", String.valueOf(port));
        // The clients' TLS connections must trust the certificate the server presents, and the
        // server's key comes from this same PKCS12 file.
        System.setProperty("javax.net.ssl.trustStore", "stubs/warehouse-stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for the process to exit makes sure the server is gone before the test JVM
        // finishes.
        stub.waitFor();
    }

    @Test
    public void inventorySubmitPrintsTheItemsTheServerReadBack() throws Exception {
        String out = printedBy(() -> InventorySubmitHTTPPostClientExample.main(new String[0]));
        assertTrue(out, out.contains("https://localhost:" + port + "/cwapi/inventorySubmit"));
        assertTrue(out, out.contains("status: HTTP/1.1 200"));
        for (String item : new String[] {"A_AWEB_A1", "A_AWEB_A2", "A_AWEB_A3"}) {
            assertTrue(out, out.contains("<ItemNumber>" + item + "</ItemNumber>"));
        }
    }

    @Test
    public void ordersSubmitPrintsTheOrderTheServerReadBack() throws Exception {
        String out = printedBy(() -> OrdersSubmitHTTPPostClientExample.main(new String[0]));
        assertTrue(out, out.contains("status: HTTP/1.1 200"));
        assertTrue(out, out.contains("<OrderNumber>A_1</OrderNumber>"));
    }

    @Test
    public void aFailedRequestIsPrintedNotThrown() throws Exception {
        // A port that freePort has just released has no listener, so the connection fails. The
        // test passing at all shows that main did not throw.
        System.setProperty("cwapi.port", String.valueOf(freePort()));
        try {
            String out = printedBy(() -> InventorySubmitHTTPPostClientExample.main(new String[0]));
            assertFalse(out, out.contains("status:"));
        } finally {
            System.setProperty("cwapi.port", String.valueOf(port));
        }
    }

    interface Program {
        void run() throws Exception;
    }

    /**
     * System.out is restored in a finally block, so it comes back even when the program throws.
     * The exception still reaches the test, and buf is decoded with the platform default charset.
     */
    private static String printedBy(Program program) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the operating system pick an unused port, which is released when the
        // socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
