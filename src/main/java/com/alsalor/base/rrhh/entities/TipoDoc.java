/*
 * Kinds of identity document a person can carry; PersonaTran copies the chosen one onto the
 * entity.
 */
package com.alsalor.base.rrhh.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

@EntityInfo(
        gender = Gender.MALE,
        name = "tipo de Documento",
        namePlural = "tipos de documentos"
)

public enum TipoDoc {
    DNI,
    CI,
    LC,
    LE,
    PASAPORTE
}
