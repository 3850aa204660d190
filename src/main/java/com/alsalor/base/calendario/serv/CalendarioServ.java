/*
 * Exposes calendars under the calendario path with the same shape as the event service. GET checks
 * CALENDARIO_LIST and delegates to GenericServ. Each write goes through the inherited
 * CalendarioCont and returns genSms of the resulting Calendario and its Op. Unlike the event
 * service, create and update take JSON bodies.
 */
package com.alsalor.base.calendario.serv;

import com.alsalor.base.calendario.cont.CalendarioCont;
import com.alsalor.base.calendario.entities.Calendario;
import com.alsalor.calendario.tran.CalendarioTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;

import java.lang.reflect.InvocationTargetException;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import lombok.NoArgsConstructor;

@RequestScoped
@Path("calendario")
@NoArgsConstructor
public class CalendarioServ extends GenericServ<CalendarioCont> {

	@Override
	@GET
	public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
		SecurityM.testPermitted("CALENDARIO_LIST");
		return super.get(tran);
	}

	/**
	 * The CalendarioTran body is bound from JSON by the JAX-RS provider, and the Calendario that
	 * cont.create returns is reported with Op.CREATE.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public String create(CalendarioTran pt) throws Exception {
		Calendario calendario = cont.create(pt);
		String res = genSms(calendario, Op.CREATE);
		return res;
	}

	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public String update(CalendarioTran pt) throws Exception {
		Calendario calendario = cont.update(pt);
		String res = genSms(calendario, Op.UPDATE);
		return res;
	}

	@DELETE
	@Produces("application/json")
	public String remove(@BeanParam RemoveTran removeTran) throws Exception {
		// The RemoveTran fields come from the request through @BeanParam, and the Calendario that
		// cont.remove returns is reported with Op.DELETE.
		Calendario calendario = cont.remove(removeTran);
		String res = genSms(calendario, Op.DELETE);
		return res;
		
	}
}
