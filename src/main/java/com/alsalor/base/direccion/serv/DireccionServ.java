/*
 * Exposes a JSON PUT endpoint under the direccion path that passes the received address data to
 * the injected container bean and answers with a fixed success response.
 */
package com.alsalor.base.direccion.serv;

import com.alsalor.base.direccion.cont.DireccionCont;
import com.alsalor.base.direccion.tran.DireccionTran;
import com.alsalor.core.extras.ResponseParser;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@RequestScoped
@Path("direccion")
public class DireccionServ {

	@EJB
	DireccionCont dirCont;

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(DireccionTran dt) throws Exception {
		// If update throws, the exception propagates out of this method and no success response is
		// built.
		dirCont.update(dt);
		Response res = ResponseParser.genOk("Se modific\u00f3 la direccion correctamente");
		return res;
	}

}
