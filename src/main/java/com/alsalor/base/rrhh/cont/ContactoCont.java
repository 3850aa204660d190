/*
 * Creates, updates and removes Contacto entities as a stateless EJB. Create and update share the
 * sequence assign, validate, build, and for update assign first loads the stored entity. Create
 * persists the built entity while update merges it. Remove deletes by id with no further checks.
 */
package com.alsalor.base.rrhh.cont;

import com.alsalor.base.rrhh.entities.Contacto;
import com.alsalor.base.rrhh.tran.ContactoTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.logging.Logger;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class ContactoCont extends GenericContTran<Contacto, ContactoTran> {

    private static Logger logger = Logger.getLogger(ContactoCont.class.getName());

    @Override
    @MethodName(name = "CONTACTO_ADD")
    public Contacto create(ContactoTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);

        Contacto contacto = tran.build(Op.CREATE);
        em.persist(contacto);
        return contacto;
    }

    @Override
    @MethodName(name = "CONTACTO_UPD")
    public Contacto update(ContactoTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Contacto contacto = tran.build(Op.UPDATE);
        em.merge(contacto);
        return contacto;
    }

    @Override
    @MethodName(name = "CONTACTO_REM")
    public Contacto remove(RemoveTran tran) throws Exception {
        Contacto contacto = findEx(tran.getId());
        em.remove(contacto);
        return contacto;
    }

    public void assign(ContactoTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        }
    }

    public void validate(ContactoTran tran, Op op) throws Exception {
        if (tran.getCorreo() != null && !tran.getCorreo().isEmpty()) {
            tran.setCorreo(tran.getCorreo().trim());
            if (!isValidEmail(tran.getCorreo())) {
                // An invalid address throws an Ex unless ignoreInvalidCorreo is set. In that case
                // the address is set to null and the save goes on without it.
                if (!tran.isIgnoreInvalidCorreo()) {
                    throw new Ex("El correo que ingresaste no posee el formato adecuado" + tran.getCorreo());
                }
                tran.setCorreo(null);
            }
        }
    }

}
