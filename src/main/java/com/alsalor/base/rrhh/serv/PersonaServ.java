/*
 * Serves persona records under rrhh/persona: listing or lookup by document, paged search, the
 * signed-in user's own persona, creation and update (plain, and with a user under the user
 * subpath), profile image upload, removal and bulk import from an uploaded file. Each write passes
 * its transfer object to the controller in cont and turns the returned Persona into the response
 * text with the inherited genSms, tagged with the Op kind. Lookups other than the plain listing
 * serialize their result with JConfUtils.gen using the caller's jconf value.
 */
package com.alsalor.base.rrhh.serv;

import com.alsalor.base.rrhh.cont.PersonaCont;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.rrhh.entities.TipoDoc;
import com.alsalor.base.rrhh.tran.PersonaProfileImgTran;
import com.alsalor.base.rrhh.tran.PersonaTran;
import com.alsalor.base.rrhh.tran.PersonaUserTran;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.security.SecurityM;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;
import com.alsalor.jconf.JConfUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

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
import javax.ws.rs.core.MediaType;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * JAX-RS (REST) service to handle persona entity con especific visibility
 * atributes.
 */
@RequestScoped
@Path("rrhh/persona")
public class PersonaServ extends GenericServ<PersonaCont> {

    /**
     * When documento is present, the result of cont.findTipoDocumento(tipoDoc, documento) is
     * serialized with the request's jconf; otherwise the whole GetTran goes to super.get. For
     * example, ?documento=123 takes the first branch with tipoDoc passed as given, possibly null,
     * while a request without documento ignores tipoDoc entirely.
     */
    @GET
    public String get(@BeanParam GetTran tran, @QueryParam("documento") String documento, @QueryParam("tipoDoc") TipoDoc tipoDoc) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {

        // Because this runs before the branch, both the document lookup and the generic listing
        // require PERSONA_LIST.
        SecurityM.testPermitted("PERSONA_LIST");

        String res;

        if (documento != null) {
            res = JConfUtils.gen(cont.findTipoDocumento(tipoDoc, documento), tran.getJconf());
        } else {
            res = super.get(tran);
        }

        return res;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String create(PersonaTran pt) throws Exception {

        Persona persona = cont.create(pt);

        String res = genSms(persona, Op.CREATE);

        return res;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String update(PersonaTran pt) throws Exception {

        Persona persona = cont.update(pt);

        String res = genSms(persona, Op.UPDATE);

        return res;
    }

    /**
     * Shares the POST verb with create(PersonaTran) but lives under the user subpath and accepts
     * any content type, so the JAX-RS body reader for PersonaUserTran decides how the payload is
     * parsed.
     */
    @POST
    @Path("user")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    public String create(PersonaUserTran pt) throws Exception {

        Persona persona = cont.create(pt);

        String res = genSms(persona, Op.CREATE);

        return res;
    }

    @PUT
    @Path("user")
    @Consumes("*/*")
    @Produces(MediaType.APPLICATION_JSON)
    public String update(PersonaUserTran pt) throws Exception {

        Persona persona = cont.update(pt);

        String res = genSms(persona, Op.UPDATE);

        return res;
    }

    /**
     * The paged result is serialized directly with the jconf carried inside the SearchDTO.
     */
    @GET
    @Path("search")
    public String search(@BeanParam SearchDTO search) throws Exception {

        ResultPaginated result = cont.search(search);
        String res = JConfUtils.gen(result, search.getJconf());

        return res;
    }

    @GET
    @Path("me")
    public String getMe(@QueryParam("jconf") String jconf) throws Exception {
        SessionUser user = SessionManager.getUser();
        // A missing session is rejected with an Ex before the cast below is attempted.
        if (user == null) {
            throw new Ex("Debe iniciar sesión");
        }
        // The cast requires the session user to be a User; any other SessionUser implementation
        // raises ClassCastException here.
        Persona persona = ((User) user).getPersona();
        String res = JConfUtils.gen(persona, jconf);
        return res;
    }

    @PUT
    @Path("me")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String updateMe(PersonaTran pt) throws Exception {
        Persona persona = cont.updateMe(pt);
        String res = genSms(persona, Op.UPDATE);
        return res;
    }

    @PUT
    @Path("profileimg")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public String profileImg(PersonaProfileImgTran tran) throws Exception {

        // The multipart body is bound to PersonaProfileImgTran by the JAX-RS runtime, and the
        // updated Persona is reported as an UPDATE.
        Persona persona = cont.profileImg(tran);
        return genSms(persona, Op.UPDATE);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public String remove(@BeanParam RemoveTran removeTran) throws Exception {
        Persona persona = cont.remove(removeTran);
        String res = genSms(persona, Op.DELETE);
        return res;
    }

    @POST
    @Path("importar")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String importar(@Context HttpServletRequest req) throws FileUploadException, IOException, Exception {

        // Stays null when the request is not multipart, which JAX-RS sends as a response with no
        // content.
        String res = null;

        // The header is checked by hand because the raw servlet request is read with the
        // commons-fileupload streaming API instead of a JAX-RS bound body.
        if (req.getHeader("Content-Type") != null && req.getHeader("Content-Type").startsWith(MediaType.MULTIPART_FORM_DATA)) {

            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator iterator = upload.getItemIterator(req);
            byte[] bytes = null;

            // Each part overwrites bytes, so only the last part of the form reaches the import;
            // with no parts at all, null is passed to cont.importar.
            while (iterator.hasNext()) {
                FileItemStream item = iterator.next();
                // The streaming iterator needs each item's stream consumed before next() is
                // called, which toByteArray does by reading the whole part into memory.
                bytes = IOUtils.toByteArray(item.openStream());
            }

            // Serialized with the shared Gson instance rather than JConfUtils, so no jconf
            // selection applies to the import result.
            res = CoreGlobal.gson.toJson(cont.importar(bytes));

        }

        return res;

    }

}
