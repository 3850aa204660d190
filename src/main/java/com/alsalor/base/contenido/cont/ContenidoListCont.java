/*
 * Manages ContenidoList, an ordered group of Contenido items whose portadaId is reset to the first
 * item's id after create, append and update. Each item's file work is delegated to ContenidoCont
 * (create, save, remove), so adding or dropping items also stores or deletes their files. join
 * merges one list into another and deletes the emptied list.
 */
package com.alsalor.base.contenido.cont;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.base.contenido.tran.ContenidoListTran;
import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@LocalBean
@Stateless

public class ContenidoListCont extends GenericContTran<ContenidoList, ContenidoListTran> {

    private static Logger logger = Logger.getLogger(ContenidoListCont.class.getName());

    @EJB
    ContenidoCont contenidoCont;
    @EJB
    EspacioUsadoCont espacioUsadoCont;

    /**
     * Returns null when both ids are empty, and the primary list unchanged when only the secondary
     * id is empty. Otherwise the secondary's items are appended after the primary's, and the
     * secondary row is removed.
     */
    public ContenidoList join(Long primaryId, Long secondaryId) throws Ex {
        if (isEmptyId(primaryId) && isEmptyId(secondaryId)) {
            return null;
        }

        ContenidoList pri = findEx(primaryId);
        if (isEmptyId(secondaryId)) {
            return pri;
        }

        ContenidoList sec = findEx(secondaryId);
        pri.getContenidos().addAll(sec.getContenidos());
        em.merge(pri);
        em.remove(sec);
        return pri;

    }

    @Override
    @MethodName(name = "CONTENIDO_LIST_ADD")
    public ContenidoList create(ContenidoListTran tran) throws Exception {
        if (tran == null) {
            return null;
        }
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        ContenidoList contenidoList = tran.build(Op.CREATE);

        // Every item is created, with its file stored, before the list row is persisted. With
        // items 7 and 8, portadaId becomes 7; with no items it stays unset.
        List<ContenidoTran> contenidos = tran.getContenidos();
        for (ContenidoTran contenidoTran : contenidos) {
            Contenido contenido = contenidoCont.create(contenidoTran);
            contenidoList.getContenidos().add(contenido);
        }
        if (!contenidoList.getContenidos().isEmpty()) {
            contenidoList.setPortadaId(contenidoList.getContenidos().get(0).getId());
        }

        em.persist(contenidoList);

        return contenidoList;
    }

    @MethodName(name = "CONTENIDO_LIST_APPEND")
    public ContenidoList append(ContenidoListTran tran) throws Exception {
        if (tran == null) {
            return null;
        }
        ContenidoList me = findEx(tran.getId());
        for (ContenidoTran contenidoTran : tran.getContenidos()) {
            // New items go to the end, so portadaId stays on the list's existing first item and
            // changes only when the list was empty.
            Contenido contenido = contenidoCont.save(contenidoTran);
            me.getContenidos().add(contenido);
        }
        if (!me.getContenidos().isEmpty()) {
            me.setPortadaId(me.getContenidos().get(0).getId());
        }
        em.merge(me);
        return me;
    }

    @Override
    @MethodName(name = "CONTENIDO_LIST_UPD")
    public ContenidoList update(ContenidoListTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        ContenidoList contenidoList = tran.build(Op.UPDATE);
        // Starts with every item the list holds now. Each id named in the request moves its item
        // into contenidosActuales, and whatever is left afterwards is deleted. Items without an id
        // are created. An id that is not in the list is dropped without error. Order follows the
        // request: current [1,2,3] with request [3, new, 1] gives [3, newId, 1], removes 2 and
        // sets portadaId to 3.
        List<Contenido> contenidosAEliminar = new LinkedList<>(contenidoList.getContenidos());
        List<Contenido> contenidosActuales = new LinkedList<>();
        for (ContenidoTran contenidoTran : tran.getContenidos()) {
            if (isEmptyId(contenidoTran.getId())) {
                Contenido contenido = contenidoCont.create(contenidoTran);
                contenidosActuales.add(contenido);
            } else {
                Iterator<Contenido> iterator = contenidosAEliminar.iterator();
                while (iterator.hasNext()) {
                    Contenido next = iterator.next();
                    if (contenidoTran.getId().equals(next.getId())) {
                        contenidosActuales.add(next);
                        iterator.remove();
                        break;
                    }

                }
            }
        }

        contenidoList.setContenidos(contenidosActuales);
        // The merge comes before the removals, so the deleted items are already out of the list.
        // The second merge stores the new portadaId.
        em.merge(contenidoList);
        for (Contenido contenido : contenidosAEliminar) {
            contenidoCont.remove(contenido.getId());
        }
        if (!contenidoList.getContenidos().isEmpty()) {
            contenidoList.setPortadaId(contenidoList.getContenidos().get(0).getId());
        }
        em.merge(contenidoList);
        return contenidoList;
    }

    @Override
    @MethodName(name = "CONTENIDO_LIST_REM")
    public ContenidoList remove(RemoveTran tran) throws Exception {
        ContenidoList contenidoList = findEx(tran.getId());
        // Removing each item through ContenidoCont also releases its space and deletes its file.
        em.remove(contenidoList);
        for (Contenido c : contenidoList.getContenidos()) {
            contenidoCont.remove(c.getId());
        }
        return contenidoList;
    }

    /**
     * Only UPDATE loads the stored list into me; on CREATE, me is left as the transfer object had
     * it.
     */
    public void assign(ContenidoListTran tran, Op op) throws Exception {
        if (Op.UPDATE.equals(op)) {
            tran.setMe(findEx(tran.getId()));
        }
    }

    public void validate(ContenidoListTran tran, Op op) throws Exception {
    }

}
