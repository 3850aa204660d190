/*
 * Handles role CRUD under security/rol by delegating each operation to the inherited RolCont
 * controller. Listing puts a ROL_LIST permission check in front of GenericServ's get. Create,
 * update and remove take a RolTran body or RemoveTran parameters and answer with a Spanish success
 * message naming the role.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.security.cont.RolCont;
import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.tran.RolTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.ResponseParser;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@RequestScoped
@Path("security/rol")
public class RolServ extends GenericServ<RolCont> {

	@Override
	@GET
	@Produces("application/json")
	public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, Exception {
		SecurityM.testPermitted("ROL_LIST");

		// Only the permission check is added here; the query handling itself is GenericServ's.
		return super.get(tran);
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response create(RolTran pt) throws Exception {
		Rol rol = cont.create(pt);
		// The name shown comes from the Rol the controller returns, not from pt.
		return ResponseParser.genOk("Se agregó el rol " + rol.getName() + " correctamente.");
	}

	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response update(RolTran pt) throws Exception {
		Rol rol = cont.update(pt);
		return ResponseParser.genOk("Se modificó el rol " + rol.getName() + " correctamente.");
	}

	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response remove(@BeanParam RemoveTran removeTran) throws Exception {
		// The controller returns the removed role, and that is what lets the message name it.
		Rol rol = cont.remove(removeTran);
		return ResponseParser.genOk("Se quitó el rol " + rol.getName() + " correctamente.");
	}

}
