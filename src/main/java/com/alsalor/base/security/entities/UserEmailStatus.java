package com.alsalor.base.security.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

/**
 * Estados del email
 */
@EntityInfo(gender=Gender.MALE,name="estado de email de un usuario",namePlural="tipos de verificaciones")
public enum UserEmailStatus {
    /**
     * No se envió a ningún mail todavía
     */
    NOTSENDED,
    /**
     * Se envió el mail, pero no se actualizó el estado por si falla o no
     */
    SENDED,
    /**
     * Falló el envío del mail
     */
    SENDFAILED,
    /**
     * Se validó el mail
     */
    VALIDATED
   
}
