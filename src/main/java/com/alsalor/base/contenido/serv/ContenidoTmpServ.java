/*
 * Manages temporary content under contenido/tmp through the injected ContenidoTmpCont and wraps
 * each result with ResponseParser.genOk. GET chooses a single lookup, a batch lookup or a filtered
 * query. POST and PUT stream a multipart upload with commons-fileupload, copy the file part into a
 * ContenidoTmpTran and then create or update from it. DELETE removes the record and answers with a
 * fixed message. Unlike the other services it does not extend GenericServ.
 */
package com.alsalor.base.contenido.serv;

import com.alsalor.base.contenido.cont.ContenidoTmpCont;
import com.alsalor.base.contenido.entities.ContenidoTmp;
import com.alsalor.base.contenido.tran.ContenidoTmpTran;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.jconf.JConfUtils;

import java.io.IOException;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

@RequestScoped
@LocalBean
@Path("contenido/tmp")
public class ContenidoTmpServ {

	@EJB
	ContenidoTmpCont contenidoTmpCont;

	@GET
	@Produces("application/json")
	public Response get(
			@QueryParam("id") Long id,
			@QueryParam("ids") List<Long> ids,
			@QueryParam("jconf") String jconf,
			@QueryParam("query") String query			
	) throws Exception {
		Response res;
		// id takes precedence over ids, and ids over query: for example id=5 with ids=1,2 returns
		// only record 5, and with neither set the request falls through to the filter.
		if (id != null) {
			res = ResponseParser.genOk(JConfUtils.gen(contenidoTmpCont.find(id), jconf));
		} else {
			if (ids != null && !ids.isEmpty()) {
				res = ResponseParser.genOk(JConfUtils.gen(contenidoTmpCont.find(ids), jconf));
			} else {
				// FilterC builds the filter from the query string against the ContenidoTmp entity
				// class.
				FilterC filterC = new FilterC(query, ContenidoTmp.class);
				res = ResponseParser.genOk(JConfUtils.gen(contenidoTmpCont.query(filterC), jconf));
			}
		}	
		return res;
	}
	
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response add(
			@Context HttpServletRequest req,
			@QueryParam("jconf") String jconf
	) throws FileUploadException, IOException, Exception {
		Response res = null;
		// The parse only runs when the header starts with multipart/form-data; otherwise nothing
		// is created and res stays null.
		if (req.getHeader("Content-Type") != null && req.getHeader("Content-Type").startsWith("multipart/form-data")) {
			// The no-factory ServletFileUpload gives the streaming API, so each part is read
			// straight from the request instead of being cached.
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iterator = upload.getItemIterator(req);
			ContenidoTmpTran fileTran = new ContenidoTmpTran();

			while (iterator.hasNext()) {
				FileItemStream item = iterator.next();
				// Form fields are skipped and only file parts fill the transfer object; if several
				// files are sent, each overwrites the previous one, so the last is kept.
				if (item.isFormField()) {
					continue;
				}
				// The whole part is read into memory and its length becomes the size, so a
				// 2048-byte file gives size 2048.
				byte[] bytes = IOUtils.toByteArray(item.openStream());
				fileTran.setContent(bytes);
				fileTran.setSize((long)bytes.length);
				fileTran.setContentType(item.getContentType());
				fileTran.setName(item.getName());
			}
			ContenidoTmp contenidoTmp = contenidoTmpCont.create(fileTran);
			res = ResponseParser.genOk(JConfUtils.gen(contenidoTmp, jconf));
		}
		return res;
	}	
	
	@PUT
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response put(
			@Context HttpServletRequest req,
			@QueryParam("id") Long id,
			@QueryParam("jconf") String jconf
	) throws FileUploadException, IOException, Exception {
		Response res = null;
		if (req.getHeader("Content-Type") != null && req.getHeader("Content-Type").startsWith("multipart/form-data")) {
			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iterator = upload.getItemIterator(req);
			ContenidoTmpTran fileTran = new ContenidoTmpTran();

			while (iterator.hasNext()) {
				FileItemStream item = iterator.next();
				if (item.isFormField()) {
					continue;
				}
				byte[] bytes = IOUtils.toByteArray(item.openStream());
				fileTran.setSize((long)bytes.length);
				fileTran.setContent(bytes);
				
				
				fileTran.setContentType(item.getContentType());
				fileTran.setName(item.getName());
			}
			// The id comes from the query string, not from any form part.
			fileTran.setId(id);
			ContenidoTmp contenidoTmp = contenidoTmpCont.update(fileTran);
			res = ResponseParser.genOk(JConfUtils.gen(contenidoTmp, jconf));
		}
		return res;
	}	
	
	@DELETE
	@Produces("application/json")
	public Response remove(@BeanParam RemoveTran removeTran) throws Exception {
		Response res;
		contenidoTmpCont.remove(removeTran);
		// A fixed Spanish confirmation is returned; the entity from cont.remove does not appear in
		// the response.
		res = ResponseParser.genOk("Se quit\u00f3 el contenido correctamente");
		return res;
	}
}
