/*
 * Serves plain comments under commentplain. The standard list, create, update and delete endpoints
 * delegate to the inherited GenericServ and CommentPlainCont, and writes are answered by genSms of
 * the entity and its Op. A further GET at commentplain/mycomments renders the result of
 * cont.findMyComments for an id through JConfUtils.gen with the caller's jconf. Both GET endpoints
 * check COMMENTPLAIN_LIST first.
 */
package com.alsalor.base.comment.serv;

import com.alsalor.base.comment.cont.CommentPlainCont;
import com.alsalor.base.comment.entities.CommentPlain;
import com.alsalor.base.comment.tran.CommentPlainTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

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
import javax.ws.rs.QueryParam;

import lombok.NoArgsConstructor;

@RequestScoped
@Path("commentplain")
@NoArgsConstructor
public class CommentPlainServ extends GenericServ<CommentPlainCont> {

	@Override
	@GET
	public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
		SecurityM.testPermitted("COMMENTPLAIN_LIST");
		return super.get(tran);
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public String create(CommentPlainTran pt) throws Exception {
		CommentPlain commentPlain = cont.create(pt);
		String res = genSms(commentPlain, Op.CREATE);
		return res;
	}

	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public String update(CommentPlainTran pt) throws Exception {
		CommentPlain commentPlain = cont.update(pt);
		String res = genSms(commentPlain, Op.UPDATE);
		return res;
	}

	@DELETE
	@Produces("application/json")
	public String remove(@BeanParam RemoveTran removeTran) throws Exception {
		CommentPlain commentPlain = cont.remove(removeTran);
		String res = genSms(commentPlain, Op.DELETE);
		return res;
	}
	
	/**
	 * This path is relative to the class path, so the full route is commentplain/mycomments, and
	 * id and jconf arrive as null when they are left out of the query string.
	 */
	@GET
	@Path("/mycomments")
	@Produces("application/json")
	public String getComments(
			@QueryParam("jconf") String jconf,
			@QueryParam("id") Long id) throws Exception {
		SecurityM.testPermitted("COMMENTPLAIN_LIST");
		
		// jconf steers how JConfUtils.gen serialises the found comments, and id reaches
		// findMyComments unchanged, null included.
		return JConfUtils.gen(cont.findMyComments(id), jconf);
	}	
}
