/*
 * Sex values for a person, with str turning each one into a Spanish display label.
 */
package com.alsalor.base.rrhh.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

@EntityInfo(
        gender = Gender.MALE,
        name = "sexo",
        namePlural = "sexos"
)
public enum Sexo {
    M,
    F, 
    O;

    public static String str(Sexo s) {
        switch (s) {
            case F:
                return "Femenino";
            case M:
                return "Masculino";
            // For a non-null argument only O reaches this branch and gets "Otro"; a null argument
            // throws at the switch.
            default:
                return "Otro";
        }
    }
}
