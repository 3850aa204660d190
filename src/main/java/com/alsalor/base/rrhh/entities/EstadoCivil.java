/*
 * Marital status values for a person, with str turning each constant into a Spanish label that
 * fits either gender.
 */
package com.alsalor.base.rrhh.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

@EntityInfo(
        gender = Gender.MALE,
        name = "estado civil",
        namePlural = "estados civiles"
)
public enum EstadoCivil {
    Soltero,
    Casado,
    Divorciado,
    Viudo;

    /**
     * Adds the "/a" suffix, e.g. Casado gives "Casado/a"; a null argument makes the switch throw
     * NullPointerException.
     */
    public static String str(EstadoCivil s) {
        switch (s) {
            case Soltero:
                return "Soltero/a";
            case Casado:
                return "Casado/a";
            case Divorciado:
                return "Divorciado/a";
            case Viudo:
                return "Viudo/a";
            default:
                return null;
        }
    }

}
