/*
 * Handles ContenidoTest, an entity referencing one portada Contenido and one ContenidoList. Create
 * and update build the entity and then pass each reference to its own controller's generic save,
 * with the current entity, the field name and the remove and reference options, before persisting
 * or merging. Remove deletes both referenced objects through their controllers before deleting its
 * own row.
 */
package com.alsalor.base.contenido.cont;

import com.alsalor.base.contenido.entities.ContenidoTest;
import com.alsalor.base.contenido.tran.ContenidoTestTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@LocalBean
@Stateless
public class ContenidoTestCont extends GenericContTran<ContenidoTest, ContenidoTestTran> {

    @EJB
    ContenidoCont contenidoCont;
    @EJB
    ContenidoListCont contenidoListCont;

    @Override
    public ContenidoTest create(ContenidoTestTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);

        ContenidoTest res = tran.build(Op.CREATE);
        // tran.getMe() is set by assign only for UPDATE, so on CREATE save receives whatever me
        // the transfer object already carries.
        contenidoCont.save(tran.getPortada(), tran.getMe(), "portada", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);
        contenidoListCont.save(tran.getContenidos(), tran.getMe(), "contenidos", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);

        em.persist(res);
        return res;

    }

    @Override
    public ContenidoTest update(ContenidoTestTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);

        ContenidoTest res = tran.build(Op.UPDATE);
        contenidoCont.save(tran.getPortada(), tran.getMe(), "portada", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);
        contenidoListCont.save(tran.getContenidos(), tran.getMe(), "contenidos", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);
        em.merge(res);
        return res;
    }

    @Override
    public ContenidoTest remove(RemoveTran tran) throws Exception {
        ContenidoTest contenidoTest = findEx(tran.getId());

        // Both a portada and a list are expected here; if either is null, getId throws before the
        // entity row is removed.
        contenidoCont.remove(contenidoTest.getPortada().getId());
        contenidoListCont.remove(new RemoveTran(contenidoTest.getContenidos().getId()));

        em.remove(contenidoTest);
        return contenidoTest;
    }

    private void assign(ContenidoTestTran tran, Op op) throws Ex {
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        }

    }

    private void validate(ContenidoTestTran tran, Op op) throws Ex, Exception {
        // nombre is the only field checked, and it is checked for both operations.
        emptyExGen(tran.getNombre(), "nombre");
    }
}
