/*
 * Starts a fresh in-memory Backend for each test, registers one user and sends PUT requests to its
 * CRM endpoints with a bearer token for that user. The asserts check the balance in the response
 * and again through the backend after a refused request.
 */
package com.draronia.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CRM's money rules the top-up and bundle screens rest on. */
public class CrmTest {
    private static final String ANA = "+385911111111";
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        backend.registerUser(ANA, "Ana");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void subscribingDebitsTheBalanceAndIsRefusedWhenItIsShort() throws Exception {
        // With 6.00, a successful subscription leaving 1.00 shows that bundle b1 costs 5.00.
        backend.setBalance(ANA, "6.00");
        Map<?, ?> me = (Map<?, ?>) put("/api/me/subscribe/v2/bundle/b1", 200).get("data");
        assertEquals("1.00", me.get("balance"));
        assertFalse(((String) ((Map<?, ?>) me.get("bundles")).get("id")).isEmpty());

        // 1.00 cannot cover 5.00: the second subscription gets 400 and the balance stays
        // unchanged.
        put("/api/me/subscribe/v2/bundle/b1", 400);
        assertEquals("1.00", backend.balance(ANA));
    }

    @Test
    public void aVoucherCreditsOnce() throws Exception {
        backend.addVoucher("GIFT5", "5");
        // The balance starts at zero, so one use of the 5 voucher gives 5.00, formatted with two
        // decimals.
        assertEquals("5.00", ((Map<?, ?>) put("/api/vouchers/use/GIFT5", 200).get("data")).get("balance"));
        // The same code again gets 400 and credits nothing.
        put("/api/vouchers/use/GIFT5", 400);
        assertEquals("5.00", backend.balance(ANA));
    }

    private Map<?, ?> put(String path, int status) throws Exception {
        // Each call asks the backend for a new token, so tokens never expire during a test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend.hostPort() + path).openConnection();
        c.setRequestMethod("PUT");
        c.setRequestProperty("Authorization", "Bearer " + backend.accessToken(ANA));
        assertEquals(status, c.getResponseCode());
        // For statuses of 400 and up, HttpURLConnection throws from getInputStream, so the body is
        // read from the error stream.
        return Backend.JSON.readValue(status < 400 ? c.getInputStream() : c.getErrorStream(), Map.class);
    }
}
