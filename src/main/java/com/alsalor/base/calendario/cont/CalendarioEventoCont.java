/*
 * Stateless local EJB that creates, updates and removes calendar events and keeps each calendar's
 * event list in step with the event's own calendar reference. Every write first runs assign, which
 * loads the stored event on update and the calendar by id, then runs validate. It then saves the
 * attachment list through the content-list controller before the entity is built. Create adds the
 * new event to its calendar, update moves it when the calendar changed, and remove takes it out of
 * its calendar and deletes attachments that hold contents.
 */
package com.alsalor.base.calendario.cont;

import com.alsalor.base.MethodNameBase;
import com.alsalor.base.calendario.entities.Calendario;
import com.alsalor.base.calendario.entities.CalendarioEvento;
import com.alsalor.base.contenido.cont.ContenidoListCont;
import com.alsalor.calendario.tran.CalendarioEventoTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

@Stateless
@LocalBean
public class CalendarioEventoCont extends GenericContTran<CalendarioEvento, CalendarioEventoTran> {

    @Override
    @MethodName(name = MethodNameBase.CALENDARIOEVENTO_ADD)
    public CalendarioEvento create(CalendarioEventoTran tran) throws Exception {
        assign(Op.CREATE, tran);
        validate(Op.CREATE, tran);
        // The attachment list is saved before the event is built, with the same arguments as in
        // update.
        contenidoListCont.save(tran.getAdjuntos(), tran.getMe(), "adjuntos", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);

        CalendarioEvento me = tran.build(Op.CREATE);
        em.persist(me);
        // The event is linked into a calendar's list only when it has a calendar, and that
        // calendar is merged so the added entry is written.
        if (me.getCalendar() != null) {
            Calendario calendar = me.getCalendar();
            calendar.getEventos().add(me);
            em.merge(calendar);
        }
        return me;
    }

    @Override
    @MethodName(name = MethodNameBase.CALENDARIOEVENTO_UPD)
    public CalendarioEvento update(CalendarioEventoTran tran) throws Exception {
        assign(Op.UPDATE, tran);
        validate(Op.UPDATE, tran);

        contenidoListCont.save(tran.getAdjuntos(), tran.getMe(), "adjuntos", GenericContTran.RemoveType.FISICO, GenericContTran.ReferencedChangeType.CHANGE_AND_REMOVEFISICAL, GenericContTran.ReferencedNullableType.NULL);

        // move the event to the new calendar when it changed
        if (!tran.getMe().getCalendar().equals(tran.getCalendar())) {
            // The event leaves the old calendar's list and joins the new one, with each calendar
            // merged separately; equals decides whether the calendar changed.
            tran.getMe().getCalendar().getEventos().remove(tran.getMe());
            em.merge(tran.getMe().getCalendar());

            tran.getCalendar().getEventos().add(tran.getMe());
            em.merge(tran.getCalendar());
        }

        // Build runs after the calendar lists are adjusted and uses the calendar resolved in
        // assign.
        CalendarioEvento me = tran.build(Op.UPDATE);
        em.merge(me);
        return me;
    }

    @Override
    @MethodName(name = MethodNameBase.CALENDARIOEVENTO_REM)
    public CalendarioEvento remove(RemoveTran tran) throws Exception {
        CalendarioEvento me = findEx(tran.getId());
        em.remove(me);
        // The event is also dropped from its calendar's list so the merged calendar no longer
        // holds it.
        if (me.getCalendar() != null) {
            Calendario calendar = me.getCalendar();
            calendar.getEventos().remove(me);
            em.merge(calendar);
        }

        // Attachments are removed only when the event has a list that holds at least one content.
        if (!isEmpty(me.getAdjuntos()) && !isEmpty(me.getAdjuntos().getContenidos())) {
            contenidoListCont.remove(me.getAdjuntos().getId());
        }
        return me;
    }

    @EJB
    ContenidoListCont contenidoListCont;
    @EJB
    CalendarioCont calendarioCont;

    /**
     * Events have no input checks, but the create and update order still calls this step.
     */
    public void validate(Op op, CalendarioEventoTran tran) throws Exception {
    }

    public void assign(Op op, CalendarioEventoTran tran) throws Ex {
        if (Op.UPDATE.equals(op)) {
            tran.setMe(findEx(tran.getId()));
        }
        // findEx resolves the calendar id on both create and update, and on update this calendar
        // is compared with the stored one.
        tran.setCalendar(calendarioCont.findEx(tran.getCalendarId()));
    }

}
