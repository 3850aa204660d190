/*
 * Exposes content records over REST under contenido: a permission-checked JSON read, multipart
 * upload and edit, two kinds of DELETE and a paginated search. Upload and edit read the raw
 * multipart stream and fold the file part into a ContenidoTran. They pass it to the inherited
 * cont, a ContenidoCont, for create or update, then wrap a confirmation message with
 * ResponseParser. Reads and deletes hand their bean parameters straight to GenericServ or to cont.
 */
package com.alsalor.base.contenido.serv;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

import java.io.IOException;
import java.util.List;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Servicio Contenido
 *
 */
@RequestScoped
@LocalBean
@Path("contenido")
public class ContenidoServ extends GenericServ<ContenidoCont> {

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String get(
            @BeanParam GetTran tran) throws Exception {
        // The CONTENIDO_LIST permission check runs before the generic lookup inherited from
        // GenericServ.
        SecurityM.testPermitted("CONTENIDO_LIST");
        return super.get(tran);
    }

    /**
     * Añade el archivo
     *
     * @param req
     * @param nombre
     * @param descripcion
     * @param values
     * @return
     * @throws FileUploadException
     * @throws IOException
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("multipart/form-data")
    @SuppressWarnings("empty-statement")
    public Response add(
            @Context HttpServletRequest req,
            @QueryParam("nombre") String nombre,
            @QueryParam("descripcion") String descripcion,
            @QueryParam("values[]") List<String> values) throws FileUploadException, IOException, Exception {
        // Set only on the multipart branch; for any other Content-Type, or none, the method
        // returns it as null.
        Response res = null;

        if (req.getHeader("Content-Type") != null
                && req.getHeader("Content-Type").startsWith("multipart/form-data")) {
            // Uses the streaming API of Commons FileUpload: parts are read in order straight from
            // the request body, so each part's stream must be consumed before the iterator moves
            // on.
            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator iterator = upload.getItemIterator(req);
            ContenidoTran fileTran = new ContenidoTran();
            while (iterator.hasNext()) {
                FileItemStream item = iterator.next();
                // Plain form fields are skipped; nombre is taken from the query string, not from
                // the form body.
                if (item.isFormField()) {
                    continue;
                }
                // The whole part is buffered in memory, and size is the byte count read, not a
                // header value. When several file parts arrive, each one overwrites the previous
                // fields, so only the last is stored.
                byte[] bytes = IOUtils.toByteArray(item.openStream());
                fileTran.setContent(bytes);
                fileTran.setSize((long) bytes.length);
                fileTran.setContentType(item.getContentType());
                fileTran.setName(item.getName());
                fileTran.setExtension(FilenameUtils.getExtension(item.getName()));
            }
            // The query value nombre replaces the file name set in the loop, while the extension
            // still comes from the uploaded name: with nombre "informe" and upload "a.pdf" the
            // extension stays "pdf".
            fileTran.setName(nombre);
            // Creation runs even when no file part was found; content, size and type are then left
            // as a new ContenidoTran holds them.
            cont.create(fileTran);
            res = ResponseParser.genOk("Se agregó el archivo <b>" + nombre + "</b> correctamente");
        }
        return res;
    }

    /**
     * Permite editar el contenido
     *
     * @param req
     * @param id
     * @param nombre
     * @param descripcion
     * @param values
     * @return
     * @throws FileUploadException
     * @throws IOException
     * @throws Exception
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("multipart/form-data")
    @SuppressWarnings("empty-statement")
    public Response put(
            @Context HttpServletRequest req,
            @QueryParam("id") Long id,
            @QueryParam("nombre") String nombre,
            @QueryParam("descripcion") String descripcion,
            @QueryParam("values[]") List<String> values) throws FileUploadException, IOException, Exception {
        Response res = null;

        // Parses the multipart body the same way as add. The differences are the id set on the
        // transfer object and the call to update instead of create.
        if (req.getHeader("Content-Type") != null
                && req.getHeader("Content-Type").startsWith("multipart/form-data")) {
            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator iterator = upload.getItemIterator(req);
            ContenidoTran fileTran = new ContenidoTran();
            while (iterator.hasNext()) {
                FileItemStream item = iterator.next();
                if (item.isFormField()) {
                    continue;
                }
                byte[] bytes = IOUtils.toByteArray(item.openStream());
                fileTran.setSize((long) bytes.length);
                fileTran.setContent(bytes);
                fileTran.setContentType(item.getContentType());
                fileTran.setName(item.getName());
                fileTran.setExtension(FilenameUtils.getExtension(item.getName()));
            }
            // id and nombre are applied after the loop, so the query values win over anything the
            // parts set.
            fileTran.setId(id);
            fileTran.setName(nombre);

            cont.update(fileTran);
            res = ResponseParser.genOk("Se editó el contenido <b>" + nombre + "</b> correctamente");
        }
        return res;
    }

    /**
     * Quita el archivo
     *
     * @param removeTran
     * @return
     * @throws Exception
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response remove(
            @BeanParam RemoveTran removeTran) throws Exception {
        // The RemoveTran bean parameters go straight to ContenidoCont.remove. The reply is a fixed
        // message and carries nothing from the removed record.
        cont.remove(removeTran);
        Response res = ResponseParser.genOk("Se quitó el contenido correctamente");
        return res;
    }

    /**
     * Quitar el contenido fisicamente
     *
     * @param removeTran
     * @return
     * @throws Exception
     */
    @DELETE
    @Path("fisico")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeFisico(
            @BeanParam RemoveTran removeTran) throws Exception {
        // Mapped to DELETE contenido/fisico, so it is reached separately from remove above, and it
        // delegates to removeFisico.
        cont.removeFisico(removeTran);
        Response res = ResponseParser.genOk("Se eliminó físicamente éste contenido.");
        return res;
    }

    /**
     * LIstado paginado de contenidos
     *
     * @param search
     * @return
     * @throws Exception
     */
    @GET
    @Path("search")
    public String search(
            @BeanParam SearchDTO search) throws Exception {

        // The paginated result is serialized by JConfUtils according to the jconf value carried in
        // the search bean.
        ResultPaginated rs = cont.search(search);
        String res = JConfUtils.gen(rs, search.getJconf());
        return res;
    }

}
