/*
 * Lists the two outcomes a user verification can take. toString gives each a Spanish label, so
 * messages and mail templates show "Aprobado" or "Rechazado" instead of the constant name.
 */
package com.alsalor.base.security.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

@EntityInfo(name = "tipo de verificación", namePlural = "tipos de verificaciones", gender = Gender.MALE)
public enum Verify {

    APPROVED, REJECTED;

    public String str(Verify s) {
        switch (s) {
            case APPROVED:
                return "Aprobado";
            case REJECTED:
                return "Rechazado";
        }
        return null;
    }

    @Override
    public String toString() {
        return str(this);
    }
}
