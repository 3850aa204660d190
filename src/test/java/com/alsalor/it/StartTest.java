/*
 * Runs against a started service: it calls the session init endpoint, then logs in as root with
 * the default credentials and checks that the answer marks the user as root.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The service came up on an empty database with the root user and the admin role. */
public class StartTest {

    @Test
    public void rootLogsInOnAFreshDatabase() {
        Api.Res init = Api.get("security/session/init", null);
        assertEquals(200, init.status, init.body);
        assertNotNull(init.json().getJsonObject("data"));
        // The jconf asks for the user's root attribute, which is what the assertion below reads
        // from the login answer.
        Api.Res login = Api.call("POST", "security/session/login/sistem?correo=root@localhost&pass=root&jconf="
                + Api.q("{attrs:['token'],user:{attrs:['name','root']}}"), null, null, null);
        assertEquals(200, login.status, login.body);
        assertTrue(login.json().getJsonObject("user").getBoolean("root"));
    }
}
