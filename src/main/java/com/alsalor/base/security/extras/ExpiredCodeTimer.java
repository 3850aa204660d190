/*
 * Cleans up expired password-reset codes once a day as a stateless timer bean. The static
 * genDefaultScheduleEntity builds the schedule description that the GenericScheduler base uses.
 * Each firing calls timeOut, which hands the cleanup to the injected userCont.
 */
package com.alsalor.base.security.extras;

import com.alsalor.base.security.cont.UserCont;
import com.eltebex.timers.cont.GenericScheduler;
import com.eltebex.timers.entities.ScheduleEntity;

import java.lang.invoke.MethodHandles;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.Timer;

@Stateless
@LocalBean
public class ExpiredCodeTimer extends GenericScheduler {

    @EJB
    UserCont userCont;
    
    /**
     * This is the schedule name stored in the ScheduleEntity, so other code can look this timer up
     * by name.
     */
    public static final String NAME_EXPIRED_CODE = "EXPIRED_CODE";

    public static ScheduleEntity genDefaultScheduleEntity() {
        ScheduleEntity retorno = new ScheduleEntity();
        retorno.setAutostart(true);
        retorno.setDescription("Limpieza de códigos");
        // lookupClass() gives this class from inside a static method, so the entity records
        // ExpiredCodeTimer's own name without a class literal.
        retorno.setClassName(MethodHandles.lookup().lookupClass().getName());
        // With second, minute and hour at "0" and every other field "*", the timer runs at
        // 00:00:00 every day.
        retorno.setDayOfMonth("*");
        retorno.setDayOfWeek("*");
        retorno.setHour("0");
        retorno.setMinute("0");
        retorno.setMonth("*");
        retorno.setName(NAME_EXPIRED_CODE);
        retorno.setPersistent(false);
        retorno.setSecond("0");
        retorno.setYear("*");
        return retorno;
    }

    @Override
    public void timeOut(Timer timer) throws Exception {
        // The cleanup runs before the console message, so the message only prints if
        // cleanPassReset returns without throwing.
        userCont.cleanPassReset();
        System.out.print("Limpieza de códigos de reseteo de password.");
    }

}
