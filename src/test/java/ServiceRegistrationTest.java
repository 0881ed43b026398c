import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServiceRegistrationTest {

    @Test
    void registersTheThreeServicesWithTheAgent() throws Exception {
        ConsulAgent agent = new ConsulAgent();
        try {
            String[] output = runMain();
            assertInOrder(output[0], "Short Service Registered", "Medium Service Registered", "Long Service Registered");
            // Re-registering an ID replaces its entry, so a count of three means three distinct
            // IDs.
            assertEquals(3, agent.catalogue.size());
            for (String id : new String[] {"short", "medium", "long"}) {
                JSONObject service = agent.catalogue.get(id);
                assertEquals(9999, service.getInt("Port"), id);
                assertEquals("30s", service.getJSONObject("Check").getString("TTL"), id);
            }
        } finally {
            agent.stop();
        }
    }

    @Test
    void reportsEachRegistrationErrorWhenNoAgentAnswers() {
        String[] output = runMain();
        assertInOrder(output[1], "Short register error", "Medium register error", "Long register error");
        // Any success line here would mean a request was answered by something on the port.
        assertFalse(output[0].contains("Service Registered"), output[0]);
    }

    // Runs ServiceRegistration.main and returns what it printed: standard output, then standard error.
    private static String[] runMain() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream newOut = new ByteArrayOutputStream();
        ByteArrayOutputStream newErr = new ByteArrayOutputStream();
        // Autoflush makes each println reach the byte buffers before they are read back.
        System.setOut(new PrintStream(newOut, true));
        System.setErr(new PrintStream(newErr, true));
        try {
            ServiceRegistration.main(new String[0]);
        } finally {
            // Restoring the streams in finally keeps later output visible even when main throws.
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {newOut.toString(), newErr.toString()};
    }

    private static void assertInOrder(String text, String... lines) {
        // Each line is searched for only after the end of the previous match, so order matters.
        // For example, with text "ab" and lines "b", "a", "b" is found at 1, from becomes 2, and
        // "a" is not found.
        int from = 0;
        for (String line : lines) {
            int at = text.indexOf(line, from);
            assertTrue(at >= 0, "expected \"" + line + "\" after position " + from + " in:\n" + text);
            from = at + line.length();
        }
    }
}
