package com.alsalor.base.security.cont;

import com.alsalor.core.ex.Ex;

public class OAuthFactory {

    /**
     * Only "eltebex" is recognized; null or any other name throws Ex.
     */
    public IOAuthCont get(String provider) throws Ex {
        if ("eltebex".equals(provider)) {
            return new EltebexOAuthCont();
        }
        throw new Ex("No se reconoce el proveedor de identidad");
    }

}
