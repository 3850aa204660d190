/*
 * Checks and prepares a person before PersonaCont saves it. validate rejects missing required
 * fields, a document with non-alphanumeric characters, a document found on another person, and a
 * birth date after the start of today. assign loads the stored entity on update and saves the
 * nested address and contact against it.
 */
package com.alsalor.base.rrhh.validation;

import com.alsalor.base.direccion.cont.DireccionCont;
import com.alsalor.base.rrhh.cont.ContactoCont;
import com.alsalor.base.rrhh.cont.PersonaCont;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.rrhh.tran.PersonaTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.security.GenericValidation;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class PersonaValidation extends GenericValidation<PersonaCont, PersonaTran> {

    @Override
    public void validate(PersonaCont cont, PersonaTran tran, Op op) throws Exception {
        // emptyEx returns the controller, so the four required-field checks chain in one
        // statement.
        cont.emptyEx(tran.getTipoDoc(), "Debes ingresar el tipo de documento")
                .emptyEx(tran.getDocumento(), "Debes ingresar el número de documento")
                .emptyEx(tran.getApellido(), "Debes ingresar el apellido")
                .emptyEx(tran.getNombres(), "Debes ingresar los nombres");

        // Rejects spaces and punctuation, e.g. "12.345.678" fails while "12345678" or "AB123"
        // passes.
        if (!StringUtils.isAlphanumeric(tran.getDocumento())) {
            throw new Ex("El documento solo puede contener numeros o letras");
        }

        // On update the duplicate lookup runs only when the document differs from the stored one,
        // so keeping one's own number never matches itself.
        if (op == Op.UPDATE) {
            if (tran.getMe().getDocumento() != null && !tran.getMe().getDocumento().equals(tran.getDocumento())
                    && cont.findDocumento(tran.getDocumento()) != null) {
                Persona persona = cont.findDocumento(tran.getDocumento());
                cont.existDisabledEx(persona,
                        "Ya existe una persona en el sistema con el documento ingresado");
            }

        } else if (op == Op.CREATE) {
            // On create both the document of the entity from getMe() and the incoming one are
            // looked up, and a match on either is passed to existDisabledEx.
            if (tran.getMe() != null && tran.getMe().getDocumento() != null && cont.findDocumento(tran.getMe().getDocumento()) != null) {
                Persona persona = cont.findDocumento(tran.getMe().getDocumento());
                cont.existDisabledEx(persona,
                        "Ya existe una persona en el sistema con el documento ingresado");
            }
            if (tran.getDocumento() != null && cont.findDocumento(tran.getDocumento()) != null) {
                Persona persona = cont.findDocumento(tran.getDocumento());
                cont.existDisabledEx(persona,
                        "Ya existe una persona en el sistema con el documento ingresado");
            }
        }

        // Start of today in local time; milliseconds are not reset, so a birth date later today,
        // e.g. 10:00, is rejected while yesterday passes.
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);

        if (tran.getFechaNac() != null && tran.getFechaNac().after(date)) {
            throw new Ex("Vaya, "
                    + " aún no ha nacido, la fecha de nacimiento no puede ser posterior a la actual.");
        }
    }

    @Override
    public void assign(PersonaCont cont, PersonaTran tran, Op op) throws Exception {
        // On update the held entity is replaced by the stored one, so the saves below attach to
        // the persisted record.
        if (op == Op.UPDATE) {
            tran.setMe(cont.findEx(tran.getId()));
        }
        // Address and contact are saved through their own controllers, each linked to the person
        // under the field name given and with the same removal and null-reference options.
        DireccionCont direccionCont = CoreGlobal.injectEJB(DireccionCont.class);
        ContactoCont contactoCont = CoreGlobal.injectEJB(ContactoCont.class);

        direccionCont.save(tran.getDireccion(), tran.getMe(), "direccion",
                GenericContTran.RemoveType.FISICO,
                GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL,
                GenericContTran.ReferencedNullableType.NULL);

        contactoCont.save(tran.getContacto(), tran.getMe(), "contacto",
                GenericContTran.RemoveType.FISICO,
                GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL,
                GenericContTran.ReferencedNullableType.NULL);
    }
}
