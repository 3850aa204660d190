/*
 * Reads a GenericContenidoListTran request body for JAX-RS resources. The object itself is parsed
 * from the JSON in the "params" query parameter with the shared Gson instance. When the request is
 * multipart/form-data, the uploaded file parts are taken from the injected servlet request and
 * added to the object's ContenidoListTran fields. isReadable decides by type alone, and readFrom
 * does the parsing and file collection. The entityStream passed to readFrom is never read; the
 * parts come from ServletFileUpload's streaming iterator over req.
 */
package com.alsalor.base.contenido.extras;

import com.alsalor.base.contenido.tran.ContenidoListTran;
import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.base.contenido.tran.GenericContenidoListTran;
import com.alsalor.core.CoreGlobal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * Registered for any media type, so isReadable alone decides whether this reader handles a
 * request.
 */
@Provider
@Consumes("*/*")
public class GenericContenidoListTranReader
        implements MessageBodyReader<GenericContenidoListTran> {

    /**
     * Injected per request; readFrom hands it to ServletFileUpload to walk the multipart parts.
     */
    @Context
    HttpServletRequest req;

    /**
     * Supplies the query parameters, where the JSON form of the object arrives under "params".
     */
    @Context
    private UriInfo uriInfo;

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Accepts GenericContenidoListTran and any subclass, whatever the media type.
        return GenericContenidoListTran.class.isAssignableFrom(type);
    }

    @Override
    public GenericContenidoListTran readFrom(Class<GenericContenidoListTran> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        MultivaluedMap<String, String> query = uriInfo.getQueryParameters();
        // Without a "params" query parameter no object is built and null is returned, even if
        // files were uploaded.
        if (query.get("params") == null) {
            return null;
        }
        // Only the first value is used; with ?params=a&params=b, the b value is ignored.
        String params = query.get("params").get(0);
        // type is the concrete class requested, so the JSON binds to that subclass, and its
        // declared fields are the ones searched below.
        GenericContenidoListTran genericContenidoListTran = CoreGlobal.gson.
                fromJson(params, type);

        if (httpHeaders.get("content-type") != null) {
            if (!httpHeaders.get("content-type").isEmpty()) {
                // startsWith lets a value such as "multipart/form-data; boundary=xyz" match.
                if (httpHeaders.get("content-type").get(0).startsWith("multipart/form-data")) {

                    // Every ContenidoListTran field receives the uploaded files of the request
                    for (Field field : type.getDeclaredFields()) {
                        // Only fields declared exactly as ContenidoListTran are filled:
                        // getDeclaredFields leaves out inherited fields, and equals leaves out
                        // fields typed as a subclass.
                        if (field.getType().equals(ContenidoListTran.class)) {

                            try {
                                // The no-argument ServletFileUpload uses the streaming API, so
                                // each part is read once, in request order.
                                ServletFileUpload upload = new ServletFileUpload();
                                FileItemIterator iter = upload.getItemIterator(req);
                                // Needed so that private fields can be read and written below.
                                field.setAccessible(true);
                                ContenidoListTran contenidoListTran = (ContenidoListTran) field.
                                        get(genericContenidoListTran);
                                // Names sent in the JSON are kept so that, by position, they can
                                // replace the uploaded file names.
                                List<String> nombres = null;
                                if (contenidoListTran != null) {
                                    nombres = contenidoListTran.getNombres();
                                } else {
                                    // A missing list is created and set back on the object so the
                                    // files have somewhere to go.
                                    contenidoListTran = new ContenidoListTran();
                                    field.set(genericContenidoListTran, contenidoListTran);
                                }

                                if (contenidoListTran.getContenidos() == null) {
                                    contenidoListTran.setContenidos(new LinkedList<>());
                                }

                                // index counts file parts only, because form fields skip ahead
                                // before it is incremented; it picks the matching entry of
                                // nombres.
                                int index = 0;
                                while (iter.hasNext()) {
                                    ContenidoTran contenidoTran
                                            = new ContenidoTran<>();

                                    FileItemStream item = iter.next();
                                    if (item.isFormField()) {
                                        continue;
                                    }

                                    // The whole part is read into memory, and the size is taken
                                    // from the byte count rather than from any header.
                                    byte[] bytes = IOUtils.toByteArray(item.openStream());
                                    contenidoTran.setContent(bytes);
                                    contenidoTran.setSize((long) bytes.length);
                                    contenidoTran.setContentType(item.getContentType());
                                    contenidoTran.setName(item.getName());
                                    // Example: with nombres = ["a", "b"] and three files, the
                                    // nombres set are "a", "b", and then the third file's own
                                    // name.
                                    contenidoTran.setNombre(nombres != null
                                            && !nombres.isEmpty() && nombres.size() > index
                                                    ? nombres.get(index) : item.getName());

                                    contenidoListTran.getContenidos().
                                            add(contenidoTran);
                                    index++;
                                }
                            } catch (FileUploadException | IllegalArgumentException | IllegalAccessException ex) {
                                // Failures are logged and rethrown as IOException, which fits the
                                // checked exceptions readFrom declares.
                                Logger.getLogger(GenericContenidoListTranReader.class.
                                        getName()).
                                        log(Level.SEVERE, null, ex);
                                throw new IOException(ex);
                            }
                        }
                    }

                }
            }
        }
        // Returns the parsed object; files are attached only for multipart requests.
        return genericContenidoListTran;
    }

}
