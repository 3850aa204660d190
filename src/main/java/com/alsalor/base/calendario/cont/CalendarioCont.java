/*
 * Stateless local EJB that creates, updates and removes calendars from a transfer object, and
 * hands event lookup and deletion to the event controller. Create and update run in the same
 * order: assign resolves stored entities, validate checks the input, build turns the transfer
 * object into an entity, and the entity manager persists or merges it. Removal deletes the
 * calendar's events one by one and then the calendar itself.
 */
package com.alsalor.base.calendario.cont;

import com.alsalor.base.MethodNameBase;
import com.alsalor.base.calendario.entities.Calendario;
import com.alsalor.base.calendario.entities.CalendarioEvento;
import com.alsalor.calendario.tran.CalendarioTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class CalendarioCont extends GenericContTran<Calendario, CalendarioTran> {

    @Override
    @MethodName(name = MethodNameBase.CALENDARIO_ADD)
    public Calendario create(CalendarioTran tran) throws Exception {
        assign(Op.CREATE, tran);
        validate(Op.CREATE, tran);
        // Build runs after assign, so the entity is made from the resolved event entities and, on
        // update, from the loaded calendar.
        Calendario me = tran.build(Op.CREATE);
        em.persist(me);
        return me;
    }

    @Override
    @MethodName(name = MethodNameBase.CALENDARIO_UPD)
    public Calendario update(CalendarioTran tran) throws Exception {
        assign(Op.UPDATE, tran);
        validate(Op.UPDATE, tran);
        Calendario me = tran.build(Op.UPDATE);
        em.merge(me);
        return me;
    }

    @Override
    @MethodName(name = MethodNameBase.CALENDARIO_REM)
    public Calendario remove(RemoveTran tran) throws Exception {
        // findEx turns the id into the stored calendar, and its events are deleted before
        // em.remove so the calendar goes last.
        Calendario me = findEx(tran.getId());
        // iterate over a copy, the original list is modified inside the loop
        List<CalendarioEvento> misEventos = new LinkedList<>(me.getEventos());
        for (CalendarioEvento ce : misEventos) {
            me.getEventos().remove(ce);
            calendarioEventoCont.remove(ce.getId());
        }
        em.remove(me);
        return me;
    }

    @EJB
    CalendarioEventoCont calendarioEventoCont;

    public void validate(Op op, CalendarioTran tran) throws Exception {
        // A calendar with an empty name is rejected with this message, and this is the only check.
        emptyEx(tran.getNombre(), "Ingrese un nombre para el calendario");
    }

    /**
     * On update the stored calendar is loaded into the transfer object; for both operations the
     * event ids in the transfer object are replaced by the matching event entities.
     */
    public void assign(Op op, CalendarioTran tran) throws Ex {
        if (Op.UPDATE.equals(op)) {
            tran.setMe(findEx(tran.getId()));
        }
        tran.setEventos(calendarioEventoCont.findEx(tran.getEventosId()));
    }
}
