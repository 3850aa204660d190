/*
 * JAX-RS body reader that turns a request into any GenericContenidoTran subtype. JSON bodies are
 * parsed whole with Gson. Multipart bodies are parsed part by part from the servlet request: the
 * "data" part supplies the object, and each part whose name starts with "FILE." puts its bytes
 * into a ContenidoTran reached by a dotted field path, creating missing objects on the way. The
 * "data" part must come before the file parts, since they write into the object it produced.
 */
package com.alsalor.base.contenido.extras;

import com.alsalor.base.contenido.tran.ContenidoListTran;
import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.base.contenido.tran.GenericContenidoTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.log.RequestLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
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
 * Declared for every media type; isReadable limits it to GenericContenidoTran classes, and
 * readFrom builds an object only from JSON or multipart bodies.
 */
@Provider
@Consumes("*/*")
public class ContenidoTranReader
        implements MessageBodyReader<GenericContenidoTran> {

  @Context
  private UriInfo uriInfo;
  /**
   * The servlet request is injected because ServletFileUpload parses the multipart body from it;
   * the stream passed to readFrom is not read for multipart.
   */
  @Context
  HttpServletRequest req;

  public ContenidoTranReader() {
  }

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
          MediaType mediaType) {
    return GenericContenidoTran.class.isAssignableFrom(type);

  }

  @Override
  public GenericContenidoTran readFrom(Class<GenericContenidoTran> type, Type genericType,
          Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
          InputStream in) throws IOException, WebApplicationException {
    GenericContenidoTran tran = null;
    // Without a content-type header, or with an empty one, no object is built and null is
    // returned; a type other than JSON or multipart also ends with null.
    if (httpHeaders.get("content-type") != null) {
      if (httpHeaders.get("content-type").isEmpty()) {
        return null;
      }
      // This reader also takes JSON bodies (it accepts */*), e.g. a comment with its attachments
      if (httpHeaders.get("content-type").get(0).startsWith(MediaType.APPLICATION_JSON)) {
        return CoreGlobal.gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
      }
      if (httpHeaders.get("content-type").get(0).startsWith(MediaType.MULTIPART_FORM_DATA)) {
        try {
          ServletFileUpload upload = new ServletFileUpload();
          FileItemIterator iterator = upload.getItemIterator(req);
          while (iterator.hasNext()) {
            FileItemStream item = iterator.next();
            String fieldName = item.getFieldName();
            if ("data".equals(fieldName)) {
              String data = IOUtils.toString(item.openStream(), "UTF-8");
              // When an audit log is bound to the request, the raw JSON is recorded, cut to 4091
              // characters if longer than 4092: a 5000-character part stores 4091, a
              // 4092-character one stores all 4092.
              RequestLog requestLog = (RequestLog)RequestContext.getAttribute("auditServ");
              if(requestLog != null)
                requestLog.setFormParams(data.substring(0, data.length() > 4092 ? 4091 : data.length()));
              // A second "data" part would replace the object, dropping files already attached to
              // the first.
              tran = CoreGlobal.gson.fromJson(data, type);
            }else if(fieldName.startsWith("FILE.")){
              byte[] bytes = IOUtils.toByteArray(item.openStream());
              String contentType = item.getContentType();
              String name = item.getName();
              // After the prefix comes a dotted field path, e.g. "FILE.comentario.adjuntos" leaves
              // "comentario.adjuntos": the loop descends into comentario, and the last name
              // selects the field.
              String fieldNameTran = fieldName.replaceFirst("FILE.", "");
              Field fieldFile = null;
              // The walk starts at the object built from "data"; if that part has not arrived yet,
              // tran is null and reading an instance field from it fails.
              Object valueFieldFile = tran;
              Class typeFieldFile = type;

              // Recorre la ruta separada por puntos hasta el objeto que contiene el campo del archivo
              while (fieldNameTran.contains(".")) {
                String fieldNameInner = fieldNameTran.substring(0, fieldNameTran.indexOf("."));
                fieldFile = CoreGlobal.getField(typeFieldFile, fieldNameInner);
                if (fieldFile == null || Modifier.isStatic(fieldFile.getModifiers())) {
                  Ex.sneakyThrow(new Ex(String.format("No se pudo recuperar el attr: <b>%s</b> de la clase: <b>%s</b>  para el campo: <b>%s</b>", fieldNameInner, type.getName(), fieldName)));
                }
                fieldFile.setAccessible(true);
                Object parentValueFieldFile = valueFieldFile;
                valueFieldFile = fieldFile.get(valueFieldFile);
                typeFieldFile = fieldFile.getType();
                // A null intermediate object is created with its no-argument constructor and
                // stored in its parent, so the file lands in the returned tree.
                if (valueFieldFile == null) {
                  try {
                     valueFieldFile = fieldFile.getType().newInstance();
                     fieldFile.set(parentValueFieldFile, valueFieldFile);
                  } catch (InstantiationException ex) {
                    Ex.sneakyThrow(new Ex(String.format("No se pudo instanciar el attr: <b>%s</b> de la clase: <b>%s</b> para el campo: <b>%s</b>", fieldFile, fieldFile.getClass().getName(), fieldName), ex));
                  }
                }
                fieldNameTran = fieldNameTran.substring(fieldNameTran.indexOf(".") + 1);
              }

              fieldFile = CoreGlobal.getField(typeFieldFile, fieldNameTran);
              
              if (fieldFile == null || Modifier.isStatic(fieldFile.getModifiers())) {
                Ex.sneakyThrow(new Ex(String.format("No se pudo recuperar el attr:%s de la clase: %s", fieldNameTran, typeFieldFile.getName())));
              }
              fieldFile.setAccessible(true);
              ContenidoTran contenidoTran = null;
              // The test is on the type of the object holding the field: when the path ends inside
              // a ContenidoListTran, the file goes into that list, and the last name only has to
              // be one of its non-static fields.
              if (typeFieldFile.equals(ContenidoListTran.class)) {
                ContenidoListTran contenidoListTran = (ContenidoListTran)valueFieldFile;
                if (contenidoListTran == null) {
                  contenidoListTran = new ContenidoListTran();
                  contenidoListTran.setContenidos(new LinkedList<>());
                }
                // Toma el primer contenido de la lista que aún no tiene id ni contenido; si no hay, lo agrega
                for (ContenidoTran ctran : contenidoListTran.getContenidos()) {
                  // Entries with neither id nor content are placeholders from the JSON, filled in
                  // arrival order: with two such entries and files A then B, A takes the first,
                  // which then has content, so B takes the second; a third file appends a new
                  // entry.
                  if (ctran.getId() == null && ctran.getContent() == null) {
                    contenidoTran = ctran;
                    break;
                  }

                }
                if (contenidoTran == null) {
                  contenidoTran = new ContenidoTran();
                  contenidoListTran.getContenidos().add(contenidoTran);
                }
                
              } else if (fieldFile.getType().equals(ContenidoTran.class)) {
                // A single ContenidoTran field is reused if the JSON set it, keeping its other
                // values, and created otherwise.
                contenidoTran = (ContenidoTran)fieldFile.get(valueFieldFile);
                if (contenidoTran == null) {
                  contenidoTran = new ContenidoTran();
                  fieldFile.set(valueFieldFile, contenidoTran);
                }

              } else {
                // Any other field type is rejected with a message naming the field, its class and
                // the type found.
                Ex.sneakyThrow(new Ex(String.format("El tipo de datos del atributo <b>%s</b> de la clase: <b>%s</b> es:  <b>%s</b> se esperaba el tipo ContenidoTran o ContenidoListTran",fieldNameTran,typeFieldFile.getName(),fieldFile.getType().getName())));
              }
              // Size becomes the byte count, overwriting any size from the JSON; content type and
              // name come from the part headers.
              contenidoTran.setContent(bytes);
              if(bytes != null)
                contenidoTran.setSize((long) bytes.length);
              contenidoTran.setContentType(contentType);
              contenidoTran.setName(name);
              // The extension is what follows the last dot, so "informe.final.pdf" gives "pdf"; a
              // name without a dot keeps whatever extension the JSON set.
              if (name.contains(".")) {
                contenidoTran.setExtension(name.substring(name.lastIndexOf(".") + 1));
              }
            }

          }

        } catch (IOException ex) {
          // I/O errors keep the IOException type for the JAX-RS runtime; upload and reflection
          // errors are logged and reported as an Ex with a generic message.
          throw new IOException(ex);
        } catch (FileUploadException | IllegalArgumentException | IllegalAccessException ex) {
          Logger.getLogger(ContenidoTranReader.class.getName()).log(Level.SEVERE, null, ex);
          Ex.sneakyThrow(new Ex("No se pudo leer el contenido enviado", ex));
        }
      }
    }
    return tran;
  }

}
