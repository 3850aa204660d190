/*
 * Exposes calendar events under the calendarioevento path. GET goes through the inherited
 * GenericServ listing. POST, PUT and DELETE hand their transfer object to the inherited cont, a
 * CalendarioEventoCont, then pass the returned entity and its Op to genSms, whose string becomes
 * the response. Create and update read multipart form data rather than JSON.
 */
package com.alsalor.base.calendario.serv;

import com.alsalor.base.calendario.cont.CalendarioEventoCont;
import com.alsalor.base.calendario.entities.CalendarioEvento;
import com.alsalor.calendario.tran.CalendarioEventoTran;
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
@Path("calendarioevento")
@NoArgsConstructor
public class CalendarioEventoServ extends GenericServ<CalendarioEventoCont> {

	@Override
	@GET
	public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
		// The CALENDARIOEVENTO_LIST check comes before super.get, so if it throws, the listing is
		// never reached.
		SecurityM.testPermitted("CALENDARIOEVENTO_LIST");
		return super.get(tran);
	}

	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public String create(CalendarioEventoTran pt) throws Exception {
		CalendarioEvento calendarioEvento = cont.create(pt);
		String res = genSms(calendarioEvento, Op.CREATE);
		return res;
	}

	@PUT
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public String update(CalendarioEventoTran pt) throws Exception {
		CalendarioEvento calendarioEvento = cont.update(pt);
		String res = genSms(calendarioEvento, Op.UPDATE);
		return res;
	}

	@DELETE
	@Produces("application/json")
	public String remove(@BeanParam RemoveTran removeTran) throws Exception {
		// The RemoveTran is assembled from request parameters through @BeanParam, and the entity
		// that cont.remove returns is reported with Op.DELETE.
		CalendarioEvento calendarioEvento = cont.remove(removeTran);
		String res = genSms(calendarioEvento, Op.DELETE);
		return res;
	}
}
