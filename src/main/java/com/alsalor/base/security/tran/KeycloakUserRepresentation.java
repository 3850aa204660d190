package com.alsalor.base.security.tran;

import com.alsalor.base.security.entities.User;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Body of the identity-server user create/update requests (written with Gson, null fields left
 * out). The username is the user's name, which KeycloakRestExecutor.getId looks up afterwards.
 */
public class KeycloakUserRepresentation {

    private String username;
    private String email;
    private String firstName;
    private String lastName;
    private Boolean enabled;
    private Map<String, List<String>> attributes;
    private List<Credential> credentials;
    private List<String> groups;

    public KeycloakUserRepresentation(User user, String group) {
        this.username = user.getName();
        this.email = user.getCorreo();
        if (user.getPersona() != null) {
            this.firstName = user.getPersona().getNombres();
            this.lastName = user.getPersona().getApellido();
        }
        this.enabled = true;
        if (user.getCuit() != null && !user.getCuit().isEmpty()) {
            this.attributes = new LinkedHashMap<>();
            this.attributes.put("cuit", Collections.singletonList(user.getCuit()));
        }
        // The password is sent as entered; without one the identity server keeps its own.
        if (user.getPassword() != null && !user.getPassword().isEmpty()) {
            this.credentials = new LinkedList<>();
            this.credentials.add(new Credential("password", user.getPassword(), false));
        }
        if (group != null) {
            this.groups = Collections.singletonList(group);
        }
    }

    /**
     * One credential of the user.
     */
    public static class Credential {

        private String type;
        private String value;
        private Boolean temporary;

        public Credential(String type, String value, Boolean temporary) {
            this.type = type;
            this.value = value;
            this.temporary = temporary;
        }
    }

}
